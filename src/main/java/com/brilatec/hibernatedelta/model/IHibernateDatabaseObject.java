/*
 * A single-method interface that gives a model object's name.
 */
package com.brilatec.hibernatedelta.model;

/**
 * A named object of the XML data model.
 */
public interface IHibernateDatabaseObject {

    String getName();
}
