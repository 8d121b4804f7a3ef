/*
 * Keeps its answer in a field. Call getTableRootClass first and read getResult afterwards.
 */
package com.brilatec.hibernatedelta.model;

import javax.persistence.Entity;

/**
 * Finds the topmost entity class of a class hierarchy, the root of its table mapping.
 */
public class HibernateTableRootFinder {

    private Class<?> result;

    /**
     * Walks the class and its superclasses; the result is the last one annotated with Entity, or
     * null when there is none.
     */
    public void getTableRootClass(Class<?> entityClass) {
        // The walk goes all the way up, and each Entity class overwrites the result, so the
        // highest one wins.
        for (Class<?> type = entityClass; type != null; type = type.getSuperclass()) {
            if (type.getAnnotation(Entity.class) != null) {
                result = type;
            }
        }
    }

    public Class<?> getResult() {
        return result;
    }
}
