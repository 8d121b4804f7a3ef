package com.brilatec.hibernatedelta.model;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a root entity that has no table of its own. Its subclasses share the sequence named after
 * this table name.
 */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface VirtualRootTable {

    /**
     * table name lent to the sequence of the root
     */
    String value();
}
