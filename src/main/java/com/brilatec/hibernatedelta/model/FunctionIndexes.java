package com.brilatec.hibernatedelta.model;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Declaration for the function indexes of one entity class. Only needed as Enclosing annotation no
 * usage since nested annotations are not supported.
 */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface FunctionIndexes {

    /**
     * all function indexes for one entity
     */
    FunctionIndex[] value();

}
