/*
 * Test entity for table AUTHOR: a generated Long id and a required name, which the tests expect as
 * VARCHAR(100) NOT NULL.
 */
package com.brilatec.hibernatedelta.entities;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Table;

@Entity
@Table(name = "AUTHOR")
public class Author {

    @Id
    @GeneratedValue
    private Long id;

    @Column(nullable = false, length = 100)
    private String name;
}
