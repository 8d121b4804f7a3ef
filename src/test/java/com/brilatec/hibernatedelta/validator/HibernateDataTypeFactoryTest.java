/*
 * Checks HibernateDataTypeFactory.create on the fields of Typed, one field per case, always
 * passing null as the second argument. assertType compares the returned java.sql.Types code,
 * length and decimal digits. assertRefused expects the given exception class and a message
 * starting with the given text. Typed lists the accepted fields first and the refused ones after.
 */
package com.brilatec.hibernatedelta.validator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.sql.Types;
import java.util.Date;

import javax.persistence.Column;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.Lob;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

import org.junit.Test;

public class HibernateDataTypeFactoryTest {

    @Test
    public void mapsJavaTypesToSqlTypes() throws Exception {
        // Strings default to VARCHAR(255); a @Column length overrides it, and @Lob gives a CLOB
        // with no length.
        assertType("text", Types.VARCHAR, 255, null);
        assertType("shortText", Types.VARCHAR, 100, null);
        assertType("longText", Types.CLOB, null, null);
        // Enums stored as strings follow the same VARCHAR rule: 255 unless @Column gives a length.
        assertType("status", Types.VARCHAR, 255, null);
        assertType("shortStatus", Types.VARCHAR, 20, null);
        assertType("created", Types.TIMESTAMP, 11, 6);
        // BigDecimal takes @Column precision and scale as length and digits. Integer and long give
        // DECIMAL(10,0) and DECIMAL(19,0), and boolean gives DECIMAL(1,0).
        assertType("amount", Types.DECIMAL, 10, 2);
        assertType("count", Types.DECIMAL, 10, 0);
        assertType("total", Types.DECIMAL, 19, 0);
        assertType("flag", Types.DECIMAL, 1, 0);
        // byte[] is VARBINARY with no length, or a BLOB under @Lob.
        assertType("bytes", Types.VARBINARY, null, null);
        assertType("content", Types.BLOB, null, null);
    }

    @Test
    public void refusesAnnotationsThatDoNotFitTheType() {
        // The ordinal enum is the only case that throws IllegalStateException; every other refusal
        // throws IllegalArgumentException.
        assertRefused("ordinal", IllegalStateException.class, "enum is not persisted as string");
        // A Date needs @Temporal, and only TIMESTAMP is accepted, so DATE is refused.
        assertRefused("undated", IllegalArgumentException.class, "temporal type missing");
        assertRefused("day", IllegalArgumentException.class, "unsupported temporal type");
        // Also refused: BigDecimal without precision and scale, a length on a Long, a boxed
        // Boolean although the primitive passes, and @Lob on a number.
        assertRefused("unscaled", IllegalArgumentException.class, "big decimal needs scale and precision");
        assertRefused("sizedNumber", IllegalArgumentException.class, "length not supported");
        assertRefused("boxedFlag", IllegalArgumentException.class, "unsupported type");
        assertRefused("lobNumber", IllegalArgumentException.class, "Lob found");
    }

    private static void assertType(String name, int sqlType, Integer length, Integer decimalDigits) throws Exception {
        HibernateDataType type = HibernateDataTypeFactory.create(Typed.class.getDeclaredField(name), null);
        // The field name serves as the assertion message, so a failure names the field that
        // mismatched.
        assertEquals(name, sqlType, type.getSqlType());
        assertEquals(name, length, type.getLength());
        if (decimalDigits == null) {
            assertNull(name, type.getDecimalDigits());
        } else {
            assertEquals(name, decimalDigits, type.getDecimalDigits());
        }
    }

    private static void assertRefused(String name, Class<? extends RuntimeException> exception, String message) {
        Exception e = assertThrows(exception, () -> HibernateDataTypeFactory.create(Typed.class.getDeclaredField(name), null));
        assertTrue(e.getMessage(), e.getMessage().startsWith(message));
    }

    enum Status {
        NEW
    }

    static class Typed {
        private String text;
        @Column(length = 100)
        private String shortText;
        @Lob
        private String longText;
        @Enumerated(EnumType.STRING)
        private Status status;
        @Enumerated(EnumType.STRING)
        @Column(length = 20)
        private Status shortStatus;
        @Temporal(TemporalType.TIMESTAMP)
        private Date created;
        @Column(precision = 10, scale = 2)
        private BigDecimal amount;
        private Integer count;
        private long total;
        private boolean flag;
        private byte[] bytes;
        @Lob
        private byte[] content;

        private Status ordinal;
        private Date undated;
        @Temporal(TemporalType.DATE)
        private Date day;
        private BigDecimal unscaled;
        @Column(length = 10)
        private Long sizedNumber;
        private Boolean boxedFlag;
        @Lob
        private Long lobNumber;
    }
}
