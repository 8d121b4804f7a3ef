/*
 * SINGLE_TABLE inheritance root: subclasses such as Circle share table SHAPE and its SHAPE_
 * sequence. The many-to-many authors field yields join table SHAPE_AUTHOR, whose shape_id and
 * author_id columns the tests expect to target SHAPE and AUTHOR.
 */
package com.brilatec.hibernatedelta.entities;

import java.util.Set;

import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;
import javax.persistence.JoinColumn;
import javax.persistence.JoinTable;
import javax.persistence.ManyToMany;
import javax.persistence.Table;

@Entity
@Table(name = "SHAPE")
@Inheritance(strategy = InheritanceType.SINGLE_TABLE)
public class Shape {

    @Id
    @GeneratedValue
    private Long id;

    @ManyToMany(fetch = FetchType.LAZY)
    @JoinTable(name = "SHAPE_AUTHOR", joinColumns = @JoinColumn(name = "shape_id"), inverseJoinColumns = @JoinColumn(name = "author_id"))
    private Set<Author> authors;
}
