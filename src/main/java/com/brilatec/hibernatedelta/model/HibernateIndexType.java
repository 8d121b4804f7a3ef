/*
 * Each constant fixes four flags, given in constructor order: unique, foreign key, primary key and
 * constraint.
 */
package com.brilatec.hibernatedelta.model;

/**
 * all possible index types for a hibernate based database including the constraint indexes
 */
public enum HibernateIndexType {

    NON_UNIQUE(false, false, false, true),
    UNIQUE(true, false, false, true),
    /**
     * The only type whose constraint flag is false; it is unique but not a constraint.
     */
    FUNCTIONAL_UNIQUE(true, false, false, false),
    FOREIGN_KEY(false, true, false, true),
    UNIQUE_FOREIGN_KEY(true, true, false, true),
    PRIMARY_KEY(true, false, true, true),
    /**
     * A single primary key column that is also a foreign key; HibernateIndexUtil picks this
     * instead of PRIMARY_KEY so one index covers both.
     */
    JOINED_PRIMARY_KEY(true, true, true, true);

    private final boolean unique;

    private final boolean foreignKey;

    private final boolean primaryKey;

    private final boolean constraint;

    private HibernateIndexType(boolean unique, boolean foreignKey, boolean primaryKey, boolean constraint) {
        this.unique = unique;
        this.foreignKey = foreignKey;
        this.primaryKey = primaryKey;
        this.constraint = constraint;
    }

    public boolean isForeignKey() {
        return foreignKey;
    }

    public boolean isUnique() {
        return unique;
    }

    public boolean isPrimaryKey() {
        return primaryKey;
    }

    public boolean isConstraint() {
        return constraint;
    }

}
