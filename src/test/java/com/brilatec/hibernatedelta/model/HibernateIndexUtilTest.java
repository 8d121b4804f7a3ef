/*
 * Builds HibernateTable objects by hand and checks the list that HibernateIndexUtil.getIndexes
 * derives from them; describe reduces that list to name and type strings. In the expected lists,
 * explicit indexes come first in the order added, then the primary key and foreign key indexes,
 * all with upper-cased names. A primary key that is also a foreign key shares one index, and an
 * index whose columns begin another index is left out.
 */
package com.brilatec.hibernatedelta.model;

import static org.junit.Assert.assertEquals;

import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class HibernateIndexUtilTest {

    @Test
    public void typesTheIndexesOfATable() {
        HibernateTable table = new HibernateTable("book", null);
        // As the expected results read them, the arguments are column name, target table or null,
        // nullable, primary key type or null, SQL type name, length and decimal digits.
        table.getColumns().add(new HibernateColumn("id", null, false, HibernatePrimaryKeyType.GENERATED, "DECIMAL", 19, 0));
        table.getColumns().add(new HibernateColumn("author_id", "AUTHOR", false, null, "DECIMAL", 19, 0));
        table.getColumns().add(new HibernateColumn("shelf_id", "SHELF", true, null, "DECIMAL", 19, 0));
        table.getColumns().add(new HibernateColumn("title", null, true, null, "VARCHAR", 255, null));
        // The expected FOREIGN_KEY entry carries this committed name BOOK_1.
        table.getColumn("author_id").setIndexName(new HibernateIndexName("BOOK_1", "book", ImmutableList.of("author_id")));
        // The arguments here are name, unique, functional and columns. book_shelf is unique and
        // starts with the foreign key column shelf_id, so it is expected as UNIQUE_FOREIGN_KEY,
        // and shelf_id gets no FOREIGN_KEY index of its own.
        table.getExplicitIndexes().add(new ExplicitHibernateIndex("book_shelf", true, false, ImmutableList.of("shelf_id", "title")));
        table.getExplicitIndexes().add(new ExplicitHibernateIndex("book_title", false, false, ImmutableList.of("title")));
        // Of the functional ones, the unique book_lower is typed FUNCTIONAL_UNIQUE, while the
        // non-unique book_trim is typed plain NON_UNIQUE.
        table.getExplicitIndexes().add(new ExplicitHibernateIndex("book_lower", true, true, ImmutableList.of("LOWER(title)")));
        table.getExplicitIndexes().add(new ExplicitHibernateIndex("book_trim", false, true, ImmutableList.of("TRIM(title)")));

        assertEquals(ImmutableList.of("BOOK_SHELF UNIQUE_FOREIGN_KEY", "BOOK_TITLE NON_UNIQUE", "BOOK_LOWER FUNCTIONAL_UNIQUE", "BOOK_TRIM NON_UNIQUE",
            "BOOK_0 PRIMARY_KEY", "BOOK_1 FOREIGN_KEY"), describe(HibernateIndexUtil.getIndexes(table)));
    }

    @Test
    public void sharesTheIndexOfAPrimaryKeyThatIsAForeignKey() {
        HibernateTable table = new HibernateTable("video", null);
        // id is both the generated primary key and a foreign key to MEDIA. One index, VIDEO_0, is
        // expected, and the column's foreign key index name is set to it.
        table.getColumns().add(new HibernateColumn("id", "MEDIA", false, HibernatePrimaryKeyType.GENERATED, "DECIMAL", 19, 0));

        assertEquals(ImmutableList.of("VIDEO_0 JOINED_PRIMARY_KEY"), describe(HibernateIndexUtil.getIndexes(table)));
        assertEquals("VIDEO_0", table.getColumn("id").getForeignKeyIndexName());
    }

    @Test
    public void dropsIndexesWhoseColumnsPrefixAnother() {
        HibernateTable table = new HibernateTable("book", null);
        table.getColumns().add(new HibernateColumn("title", null, true, null, "VARCHAR", 255, null));
        table.getColumns().add(new HibernateColumn("isbn", null, true, null, "VARCHAR", 255, null));
        // Upper-case TITLE still matches title, so book_title counts as a prefix of
        // book_title_isbn and is expected to be gone despite being unique.
        table.getExplicitIndexes().add(new ExplicitHibernateIndex("book_title", true, false, ImmutableList.of("TITLE")));
        table.getExplicitIndexes().add(new ExplicitHibernateIndex("book_title_isbn", false, false, ImmutableList.of("title", "isbn")));
        table.getExplicitIndexes().add(new ExplicitHibernateIndex("book_isbn", false, false, ImmutableList.of("isbn")));
        // book_isbn and book_isbn_again list the same single column and both stay, so identical
        // column lists alone remove neither.
        table.getExplicitIndexes().add(new ExplicitHibernateIndex("book_isbn_again", false, false, ImmutableList.of("isbn")));

        assertEquals(ImmutableList.of("BOOK_TITLE_ISBN NON_UNIQUE", "BOOK_ISBN NON_UNIQUE", "BOOK_ISBN_AGAIN NON_UNIQUE"),
            describe(HibernateIndexUtil.getIndexes(table)));
    }

    private static List<String> describe(List<HibernateIndex> indexes) {
        List<String> result = new ArrayList<>();
        for (HibernateIndex index : indexes) {
            result.add(index.getName() + " " + index.getType());
        }
        return result;
    }
}
