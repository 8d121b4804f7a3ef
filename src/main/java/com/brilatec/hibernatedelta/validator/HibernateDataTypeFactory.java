/*
 * Maps one reflected entity field to a SQL data type, made of a JDBC type code, a length and a
 * decimal-digit count. create first rejects annotations that do not fit the field's Java type. If
 * a foreign key target primary key column is given, create copies that column's type. Otherwise it
 * picks a type from the Java type. Helpers read length, precision and scale from @Column and
 * return null when a value is the annotation default, so defaults count as undeclared.
 */
package com.brilatec.hibernatedelta.validator;

import static com.brilatec.hibernatedelta.validator.HibernateValidator.getFullName;

import com.google.common.base.Objects;
import com.brilatec.hibernatedelta.SqlType;
import com.brilatec.hibernatedelta.model.HibernateColumn;

import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.sql.Types;
import java.util.Date;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.Lob;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

public class HibernateDataTypeFactory {

    public static final int DEFAULT_LENGTH = 255;


    private HibernateDataTypeFactory() {
    }

    public static HibernateDataType create(Field field, HibernateColumn foreignKeyTargetTablePrimaryKey) {
        if (field.getAnnotation(Basic.class) != null) {
            throw new IllegalArgumentException("Basic found " + getFullName(field));
        }

        Class<?> type = field.getType();

        if (!type.equals(Date.class) && field.getAnnotation(Temporal.class) != null) {
            throw new IllegalArgumentException("temporal type found " + getFullName(field));
        }

        if (!type.isEnum() && field.getAnnotation(Enumerated.class) != null) {
            throw new IllegalArgumentException("enumerated type found " + getFullName(field));
        }

        // Scale and precision count as declared only when they are greater than zero, so the
        // @Column default of 0 passes here.
        if (!type.equals(BigDecimal.class)) {
            if (getScale(field) != null) {
                throw new IllegalArgumentException("length not supported " + getFullName(field));
            }
            if (getPrecision(field) != null) {
                throw new IllegalArgumentException("length not supported " + getFullName(field));
            }
        }

        if (!type.equals(String.class) && !isByteArray(type) && field.getAnnotation(Lob.class) != null) {
            throw new IllegalArgumentException("Lob found " + getFullName(field));
        }

        // Only String, byte[] and enum fields may carry a length. An explicit length of 255 still
        // passes, because getLength reports it as null.
        if (!mayHaveLength(type)) {
            assertNoLength(field);
        }

        // The foreign key column takes the referenced primary key's SQL type, converted through
        // SqlType, along with its length and decimal digits, so the two columns match.
        if (foreignKeyTargetTablePrimaryKey != null) {
            return new HibernateDataType(new SqlType(foreignKeyTargetTablePrimaryKey.getSqlType()).getValue(), foreignKeyTargetTablePrimaryKey.getLength(), foreignKeyTargetTablePrimaryKey.getDecimalDigits());
        }

        // Any enum that lacks @Enumerated(EnumType.STRING) fails here, before the type switch
        // runs.
        if (!isValidEnum(field)) {
            throw new IllegalStateException("enum is not persisted as string: " + getFullName(field));
        }

        if (type.isEnum()) {
            if (isPersistedAsString(field)) {
                // The width is the declared @Column length, else DEFAULT_LENGTH.
                return new HibernateDataType(Types.VARCHAR, Objects.firstNonNull(getLength(field), DEFAULT_LENGTH), null);
            } else {
                return HibernateDataType.INT_TYPE;
            }
        } else if (type.equals(Date.class)) {
            return getDateType(field);
        } else if (type.equals(BigDecimal.class)) {
            Integer scale = getScale(field);
            Integer precision = getPrecision(field);
            if (scale == null || precision == null) {
                throw new IllegalArgumentException("big decimal needs scale and precision " + getFullName(field));
            }
            // Both values must be positive. For example, @Column(precision = 10, scale = 2) gives
            // DECIMAL with length 10 and 2 decimal digits.
            return new HibernateDataType(Types.DECIMAL, precision, scale);
        } else if (type.equals(Long.class) || type.equals(long.class)) {
            return HibernateDataType.LONG_TYPE;
        } else if (type.equals(Integer.class) || type.equals(int.class)) {
            return HibernateDataType.INT_TYPE;
        } else if (type.equals(String.class)) {
            if (field.getAnnotation(Lob.class) != null) {
                assertNoLength(field);
                return new HibernateDataType(Types.CLOB, null, null);
            }
            return new HibernateDataType(Types.VARCHAR, Objects.firstNonNull(getLength(field), DEFAULT_LENGTH), null);
        } else if (type.equals(boolean.class)) {
            // Only primitive boolean is handled, stored as a one-digit DECIMAL with no fraction. A
            // boxed Boolean falls through to the unsupported-type error.
            return new HibernateDataType(Types.DECIMAL, 1, 0);
        } else if (isByteArray(type)) {
            if (field.getAnnotation(Lob.class) != null) {
                assertNoLength(field);
                return new HibernateDataType(Types.BLOB, null, null);
            } else {
                // Unlike getLength, this reads the raw @Column length. A present @Column therefore
                // yields 255 even when no length was set, and a missing @Column yields a null
                // length.
                Column column = field.getAnnotation(Column.class);
                Integer length = null;
                if (column != null) {
                    length = column.length();
                }
                return new HibernateDataType(Types.VARBINARY, length, null);
            }
        } else {
            throw new IllegalArgumentException("unsupported type in field " + getFullName(field));
        }
    }

    private static boolean mayHaveLength(Class<?> type) {
        return String.class.equals(type) || isByteArray(type) || type.isEnum();
    }

    private static boolean isByteArray(Class<?> type) {
        return type.isArray() && type.getComponentType().equals(byte.class);
    }

    private static void assertNoLength(Field field) {
        if (getLength(field) != null) {
            throw new IllegalArgumentException("length not supported " + getFullName(field));
        }
    }

    private static HibernateDataType getDateType(Field field) {
        Temporal temporal = field.getAnnotation(Temporal.class);
        if (temporal == null) {
            throw new IllegalArgumentException("temporal type missing " + getFullName(field));
        }
        if (temporal.value() == TemporalType.TIMESTAMP) {
            return new HibernateDataType(Types.TIMESTAMP, 11, 6);
        } else {
            throw new IllegalArgumentException("unsupported temporal type " + getFullName(field));
        }

    }


    public static boolean isValidEnum(Field field) {
        return !field.getType().isEnum() || isPersistedAsString(field);
    }

    public static boolean isPersistedAsString(Field field) {
        return field.getAnnotation(Enumerated.class) != null && field.getAnnotation(Enumerated.class).value().equals(EnumType.STRING);
    }

    private static Integer getScale(Field field) {
        Column column = field.getAnnotation(Column.class);
        if (column == null) {
            return null;
        }
        int scale = column.scale();
        if (scale > 0) {
            return scale;
        } else {
            return null;
        }
    }


    private static Integer getLength(Field field) {
        Column column = field.getAnnotation(Column.class);
        if (column == null) {
            return null;
        }
        int length = column.length();
        if (length != DEFAULT_LENGTH) {
            return length;
        } else {
            return null;
        }
    }


    private static Integer getPrecision(Field field) {
        Column column = field.getAnnotation(Column.class);
        if (column == null) {
            return null;
        }
        int precision = column.precision();
        if (precision > 0) {
            return precision;
        } else {
            return null;
        }
    }


}
