/*
 * A two-valued enum that HibernateColumn carries, as EntityValidator passes it.
 */
package com.brilatec.hibernatedelta.model;

/**
 * How the value of a primary key column comes to be: GENERATED from the table's sequence, or
 * ASSIGNED by the application.
 */
public enum HibernatePrimaryKeyType {

    GENERATED,
    ASSIGNED;
}
