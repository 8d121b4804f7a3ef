/*
 * Test entity for table BOOK that packs many mapping cases into one class: a generated id, a
 * unique column, a lazy required many-to-one, a scaled decimal, a primitive boolean and a
 * functional unique index on LOWER(title).
 */
package com.brilatec.hibernatedelta.entities;

import com.brilatec.hibernatedelta.model.FunctionIndex;
import com.brilatec.hibernatedelta.model.FunctionIndexes;

import java.math.BigDecimal;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.persistence.Transient;

@Entity
@Table(name = "BOOK")
@FunctionIndexes(@FunctionIndex(name = "BOOK_TITLE_LOWER", unique = true, columnNames = "LOWER(title)"))
public class Book {

    @Id
    @GeneratedValue
    private Long id;

    @Column(unique = true)
    private String isbn;

    private String title;

    @ManyToOne(fetch = FetchType.LAZY, optional = false)
    private Author author;

    @Column(precision = 10, scale = 2)
    private BigDecimal price;

    private boolean available;

    /**
     * The tests expect no column for this transient field or for the static count below.
     */
    @Transient
    private String note;

    private static int count;
}
