/*
 * JOINED inheritance root for MEDIA; each subclass table gets an id column that the tests expect
 * to refer back to MEDIA.
 */
package com.brilatec.hibernatedelta.entities;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;
import javax.persistence.Table;

@Entity
@Table(name = "MEDIA")
@Inheritance(strategy = InheritanceType.JOINED)
public class Media {

    @Id
    @GeneratedValue
    private Long id;

    private String label;
}
