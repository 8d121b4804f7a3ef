/*
 * Holds the three values in final fields set once by the constructor, so shared constants such as
 * INT_TYPE and LONG_TYPE can be handed out freely.
 */
package com.brilatec.hibernatedelta.validator;

import java.sql.Types;

/**
 * Immutable SQL type of a column: a java.sql.Types value with its length and decimal digits, each
 * null when the type has none.
 */
public class HibernateDataType {

    /**
     * Ten digits with scale 0 hold any int, since Integer.MAX_VALUE, 2147483647, has ten digits.
     */
    public static final HibernateDataType INT_TYPE = new HibernateDataType(Types.DECIMAL, 10, 0);

    /**
     * Nineteen digits hold any long, since Long.MAX_VALUE, 9223372036854775807, has nineteen
     * digits.
     */
    public static final HibernateDataType LONG_TYPE = new HibernateDataType(Types.DECIMAL, 19, 0);

    private final int sqlType;
    private final Integer length;
    private final Integer decimalDigits;

    public HibernateDataType(int sqlType, Integer length, Integer decimalDigits) {
        this.sqlType = sqlType;
        this.length = length;
        this.decimalDigits = decimalDigits;
    }

    public int getSqlType() {
        return sqlType;
    }

    public Integer getLength() {
        return length;
    }

    public Integer getDecimalDigits() {
        return decimalDigits;
    }
}
