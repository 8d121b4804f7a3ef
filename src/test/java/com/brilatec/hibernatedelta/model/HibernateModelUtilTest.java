/*
 * Checks HibernateModelUtil's static rules: legal table and column names, arguments of functional
 * index expressions, and how entity classes map to table classes and sequence names. Every refusal
 * goes through assertRefused, which expects an IllegalStateException whose message contains the
 * given text.
 */
package com.brilatec.hibernatedelta.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.brilatec.hibernatedelta.entities.Circle;
import com.brilatec.hibernatedelta.entities.Shape;

import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

import org.junit.Test;

public class HibernateModelUtilTest {

    @Test
    public void checksColumnAndTableNames() {
        HibernateModelUtil.checkColumnOrTableName("Book", "BOOK_TITLE_2", "table");
        // The refused name has 31 characters, and BOOK_TITLE_2, with 12, passes.
        assertRefused(() -> HibernateModelUtil.checkColumnOrTableName("Book", "A23456789012345678901234567890X", "t"), "too long");
        // A hyphen here, and a space in one element of the array passed to checkColumnNames below,
        // both fail the character check.
        assertRefused(() -> HibernateModelUtil.checkColumnOrTableName("Book", "book-title", "t"), "contains illegal characters");
        assertRefused(() -> HibernateModelUtil.checkColumnOrTableName("Book", "user", "t"), "is a keyword");
        assertRefused(() -> HibernateModelUtil.checkColumnNames("Book", new String[] { "isbn", "ti tle" }, "t"), "contains illegal characters");
    }

    @Test
    public void checksFunctionalIndexColumns() {
        // Accepted forms: LOWER and TRIM nested, with lower-case lower also passing; SUBSTR with
        // start 1 and length 512; SYS.DBMS_LOB.SUBSTR with length 512.
        HibernateModelUtil.checkFunctionalIndexColumnNames("Book", new String[] { "lower(TRIM(title))", "SUBSTR(title, 1, 512)", "SYS.DBMS_LOB.SUBSTR(body, 512)" });
        assertRefused(() -> check("LOWER(TRIM(UPPER(title)))"), "contains illegal characters");
        assertRefused(() -> check("SUBSTR(title, 1)"), "SUBSTR must have 3 parameters");
        assertRefused(() -> check("SUBSTR(title, 2, 512)"), "SUBSTR start parameter must be 1");
        assertRefused(() -> check("SUBSTR(title, 1, 100)"), "SUBSTR end parameter must be 512");
        assertRefused(() -> check("SYS.DBMS_LOB.SUBSTR(body)"), "SYS.DBMS_LOB.SUBSTR must have 2 parameters");
        // 0512 equals 512 as a number yet is refused, so the length is expected to match the exact
        // text 512.
        assertRefused(() -> check("SYS.DBMS_LOB.SUBSTR(body, 0512)"), "SYS.DBMS_LOB.SUBSTR length parameter must be 512");
    }

    @Test
    public void findsTableClassesAndSequences() {
        // Circle has no table of its own: its table class is the single-table root Shape, and its
        // sequence SHAPE_ is the root's table name plus an underscore.
        assertEquals(Shape.class, HibernateModelUtil.getTableClass(Circle.class));
        assertFalse(HibernateModelUtil.isTableClass(Circle.class));
        assertTrue(HibernateModelUtil.isTableRoot(Shape.class));
        // A class with no entity root gives null rather than an exception.
        assertNull(HibernateModelUtil.getTableRootClass(String.class));
        assertEquals("SHAPE_", HibernateModelUtil.getSequenceName(Circle.class));
        // Orphan's id has no @GeneratedValue, and no sequence name is expected.
        assertNull(HibernateModelUtil.getSequenceName(Orphan.class));
        // Child extends an entity that declares no @Inheritance, so finding its table class is
        // expected to fail.
        assertRefused(() -> HibernateModelUtil.getTableClass(Child.class), "inheritance type not found");
    }

    private static void check(String columnName) {
        HibernateModelUtil.checkFunctionalIndexColumnNames("Book", new String[] { columnName });
    }

    /**
     * Uses contains, so the expected text may appear anywhere in the message.
     */
    private static void assertRefused(Runnable check, String message) {
        Exception e = assertThrows(IllegalStateException.class, check::run);
        assertTrue(e.getMessage(), e.getMessage().contains(message));
    }

    @Entity
    @Table(name = "orphan")
    static class Orphan {
        @Id
        private Long id;
    }

    @Entity
    static class Child extends Orphan {
    }
}
