/*
 * Tests how HibernateFieldFactory.createHibernateField turns the fields of the nested Mapped
 * entity into HibernateField descriptions, and which mappings it refuses with an
 * IllegalStateException. Each case looks up one declared field by name and passes AUTHOR_ID as the
 * referenced id column, so foreign keys take that column's type.
 */
package com.brilatec.hibernatedelta.validator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.brilatec.hibernatedelta.entities.Author;
import com.brilatec.hibernatedelta.model.HibernateColumn;

import java.util.Set;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.OneToOne;
import javax.persistence.Table;

import org.junit.Test;

public class HibernateFieldFactoryTest {

    /**
     * Serves as the id column of the associated entity for every field; the partner case expects
     * its foreign key to carry this length of 19.
     */
    private static final HibernateColumn AUTHOR_ID = new HibernateColumn("id", null, false, null, "DECIMAL", 19, 0);

    @Test
    public void refusesMappingsThatBreakTheConventions() {
        assertRefused("eager", "field is not fetched lazy");
        assertRefused("unmapped", "OneToMany without mappedBy");
        assertRefused("notNullAssociation", "nullable and unique may not be defined on associations");
        assertRefused("cascaded", "illegal cascade");
        assertRefused("namedMappedBy", "mapped field attempting to set join column name");
        assertRefused("notNullId", "not null not allowed");
        assertRefused("noEntity", "non AbstractEntity class used in associations");
    }

    @Test
    public void derivesNameNullabilityAndUniqueness() throws Exception {
        HibernateField partner = create("partner");
        // With no JoinColumn name given, the column name is expected to be the field name plus
        // "_id", and a one-to-one association to be unique.
        assertEquals("partner_id", partner.getPhysicalName());
        assertTrue(partner.isUnique());
        assertTrue(partner.isForeignKey());
        assertEquals(19, (int) partner.getDataType().getLength());

        assertEquals("NICK", create("nickname").getPhysicalName());
        // A primitive int cannot hold null, so the column is expected to be not nullable even
        // without an annotation.
        assertEquals(false, create("count").isNullable());
        // The inverse side of a mappedBy association has no column on this table, so no field is
        // expected.
        assertNull(create("books"));
    }

    private static HibernateField create(String name) throws Exception {
        return HibernateFieldFactory.createHibernateField(Mapped.class.getDeclaredField(name), AUTHOR_ID, Mapped.class, null);
    }

    private static void assertRefused(String name, String message) {
        Exception e = assertThrows(IllegalStateException.class, () -> create(name));
        // Only the message prefix is checked, so any detail after it may vary; the full message is
        // shown if the assertion fails.
        assertTrue(e.getMessage(), e.getMessage().startsWith(message));
    }

    @Entity
    @Table(name = "MAPPED")
    static class Mapped {
        @Id
        @Column(nullable = false)
        private Long notNullId;

        /**
         * ManyToOne defaults to eager fetching in JPA, which is why this field trips the lazy
         * rule.
         */
        @ManyToOne
        private Author eager;

        @OneToMany(fetch = FetchType.LAZY, cascade = CascadeType.REMOVE)
        private Set<Author> unmapped;

        @ManyToOne(fetch = FetchType.LAZY)
        @JoinColumn(nullable = false)
        private Author notNullAssociation;

        @ManyToOne(fetch = FetchType.LAZY, cascade = CascadeType.PERSIST)
        private Author cascaded;

        @OneToOne(fetch = FetchType.LAZY, mappedBy = "mapped")
        @JoinColumn(name = "partner_id")
        private Author namedMappedBy;

        @ManyToOne(fetch = FetchType.LAZY)
        private String noEntity;

        @OneToOne(fetch = FetchType.LAZY)
        private Author partner;

        @Column(name = "NICK")
        private String nickname;

        private int count;

        @OneToMany(fetch = FetchType.LAZY, mappedBy = "mapped", cascade = CascadeType.REMOVE)
        private Set<Author> books;
    }
}
