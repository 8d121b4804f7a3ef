/*
 * Single-table subclass of Shape, so radius is expected as a nullable SHAPE column.
 */
package com.brilatec.hibernatedelta.entities;

import javax.persistence.Entity;

@Entity
public class Circle extends Shape {

    private int radius;
}
