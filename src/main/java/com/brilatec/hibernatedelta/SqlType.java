/*
 * Wraps a JDBC type code from java.sql.Types and converts between a constant's name and its int
 * value by reflecting over the fields of Types, so a type can be built from either form and read
 * back as both.
 */
package com.brilatec.hibernatedelta;

import java.lang.reflect.Field;
import java.sql.Types;

public class SqlType {

    private int value;

    /**
     * Resolves the name against the fields of Types, e.g. "VARCHAR" gives the value of
     * Types.VARCHAR; an unknown name throws IllegalArgumentException.
     */
    public SqlType(String name) {
        this(getValue(getField(name)));
    }

    public SqlType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    public String getName() {
        return getField(value).getName();
    }

    private static int getValue(Field field) {
        try {
            return (Integer) field.get(null);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    private static Field getField(String name) {
        for (Field field : Types.class.getDeclaredFields()) {
            if (field.getName().equals(name)) {
                return field;
            }
        }
        throw new IllegalArgumentException("field not found: " + name);
    }

    /**
     * Returns the first field, in getDeclaredFields order, whose value matches; an unmatched code
     * throws IllegalArgumentException, which getName passes on.
     */
    private static Field getField(int value) {
        for (Field field : Types.class.getDeclaredFields()) {
            if (getValue(field) == value) {
                return field;
            }
        }
        throw new IllegalArgumentException("field not found: " + value);
    }
}
