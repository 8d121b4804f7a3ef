/*
 * Runs EntityValidator.verify on sets of entity classes and checks the HibernateDatabase and index
 * names it returns. verify takes the classes plus a URL of committed index names, usually the
 * empty file from emptyIndexNames. It returns a DatabaseWithIndexes that holds both the tables and
 * the names assigned. The cases cover plain and JOINED mappings, SINGLE_TABLE with a join table, a
 * virtual root for TABLE_PER_CLASS, refusal of an eager relation, and reuse of committed names
 * after field order changes.
 */
package com.brilatec.hibernatedelta.validator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.google.common.collect.ImmutableList;
import com.brilatec.hibernatedelta.DatabaseWithIndexes;
import com.brilatec.hibernatedelta.entities.Author;
import com.brilatec.hibernatedelta.entities.Book;
import com.brilatec.hibernatedelta.entities.Circle;
import com.brilatec.hibernatedelta.entities.Media;
import com.brilatec.hibernatedelta.entities.Shape;
import com.brilatec.hibernatedelta.entities.Video;
import com.brilatec.hibernatedelta.model.ExplicitHibernateIndex;
import com.brilatec.hibernatedelta.model.HibernateColumn;
import com.brilatec.hibernatedelta.model.HibernateDatabase;
import com.brilatec.hibernatedelta.model.HibernatePrimaryKeyType;
import com.brilatec.hibernatedelta.model.HibernateTable;
import com.brilatec.hibernatedelta.model.VirtualRootTable;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.xml.bind.JAXB;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class EntityValidatorTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void verifyBuildsTablesColumnsAndIndexNames() throws Exception {
        // Tables come out in the order the classes are given, one per class that owns a table.
        HibernateDatabase database =
            new EntityValidator().verify(ImmutableList.of(Author.class, Book.class, Media.class, Video.class), emptyIndexNames()).getDatabase();

        assertEquals(ImmutableList.of("AUTHOR", "BOOK", "MEDIA", "VIDEO"), names(database.getTables()));
        assertColumn(database.getTable("AUTHOR").getColumn("name"), "VARCHAR", 100, null, false);

        HibernateTable book = database.getTable("BOOK");
        assertEquals("BOOK_", book.getSequenceName());
        // Field order sets column order. The lazy author relation becomes author_id, while the
        // transient note and the static count leave no column.
        assertEquals(ImmutableList.of("id", "isbn", "title", "author_id", "price", "available"), names(book.getColumns()));
        // The Long id and the foreign key to AUTHOR's Long id both map to DECIMAL(19,0).
        assertColumn(book.getColumn("id"), "DECIMAL", 19, 0, false);
        assertEquals(HibernatePrimaryKeyType.GENERATED, book.getColumn("id").getPrimaryKeyType());
        assertColumn(book.getColumn("title"), "VARCHAR", 255, null, true);
        assertColumn(book.getColumn("author_id"), "DECIMAL", 19, 0, false);
        assertEquals("AUTHOR", book.getColumn("author_id").getTargetTable());
        // The primary key takes BOOK_0, author_id BOOK_1 and the isbn index BOOK_2. isbn is
        // declared before author but is numbered after it, so foreign key indexes are numbered
        // before the unique column index.
        assertEquals("BOOK_1", book.getColumn("author_id").getForeignKeyIndexName());
        assertColumn(book.getColumn("price"), "DECIMAL", 10, 2, true);
        // The primitive boolean becomes a required DECIMAL(1,0).
        assertColumn(book.getColumn("available"), "DECIMAL", 1, 0, false);

        // The unique index from @Column comes before the class-level functional index, which keeps
        // its given name BOOK_TITLE_LOWER.
        ExplicitHibernateIndex isbn = book.getExplicitIndexes().get(0);
        assertEquals("BOOK_2", isbn.getName());
        assertTrue(isbn.isUnique());
        assertEquals(ImmutableList.of("isbn"), isbn.getColumns());
        ExplicitHibernateIndex lowerTitle = book.getExplicitIndexes().get(1);
        assertEquals("BOOK_TITLE_LOWER", lowerTitle.getName());
        assertTrue(lowerTitle.isFunctional());

        // the JOINED subclass: its primary key refers to the parent's table
        HibernateTable video = database.getTable("VIDEO");
        // VIDEO uses the root's sequence MEDIA_, and its columns are only its own id and minutes;
        // label stays in MEDIA.
        assertEquals("MEDIA_", video.getSequenceName());
        assertEquals(ImmutableList.of("id", "minutes"), names(video.getColumns()));
        assertEquals("MEDIA", video.getColumn("id").getTargetTable());
        assertTrue(video.getColumn("id").isPrimaryKey());
        // A primitive int gives a required DECIMAL(10,0) in a table of its own.
        assertColumn(video.getColumn("minutes"), "DECIMAL", 10, 0, false);
    }

    @Test
    public void verifyMapsSingleTableVirtualRootAndJoinTable() throws Exception {
        HibernateDatabase database =
            new EntityValidator().verify(ImmutableList.of(Shape.class, Circle.class, Item.class, Pen.class, Author.class), emptyIndexNames()).getDatabase();

        // Circle adds no table because it lives in SHAPE, and Item adds none because the expected
        // list has no ITEM. SHAPE_AUTHOR follows SHAPE, the class that declares the relation.
        assertEquals(ImmutableList.of("SHAPE", "SHAPE_AUTHOR", "PEN", "AUTHOR"), names(database.getTables()));
        // radius is a primitive int yet nullable, since SHAPE also stores rows of other Shape
        // types that have no radius.
        assertColumn(database.getTable("SHAPE").getColumn("radius"), "DECIMAL", 10, 0, true);

        HibernateTable joinTable = database.getTable("SHAPE_AUTHOR");
        // The join table gets no sequence.
        assertNull(joinTable.getSequenceName());
        // shape_id is a required DECIMAL(19,0), the same shape as SHAPE's Long id it points to.
        assertColumn(joinTable.getColumn("shape_id"), "DECIMAL", 19, 0, false);
        assertEquals("SHAPE", joinTable.getColumn("shape_id").getTargetTable());
        assertEquals("AUTHOR", joinTable.getColumn("author_id").getTargetTable());

        HibernateTable pen = database.getTable("PEN");
        // PEN's sequence takes its base ITEM from @VirtualRootTable, and its columns are Item's id
        // followed by Pen's color.
        assertEquals("ITEM_", pen.getSequenceName());
        assertEquals(ImmutableList.of("id", "color"), names(pen.getColumns()));
    }

    @Test
    public void verifyRefusesMappingThatBreaksARule() throws Exception {
        // EagerBook's @ManyToOne uses the JPA default eager fetch, and verify refuses it with an
        // IllegalStateException.
        IllegalStateException e =
            assertThrows(IllegalStateException.class, () -> new EntityValidator().verify(ImmutableList.of(Author.class, EagerBook.class), emptyIndexNames()));
        assertTrue(e.getMessage(), e.getMessage().startsWith("field is not fetched lazy"));
    }

    @Test
    public void verifyKeepsCommittedIndexNames() throws Exception {
        // The first run assigns BOOK_1 to author and BOOK_2 to isbn. Marshalling its index names
        // produces the file that the second run reads as committed.
        DatabaseWithIndexes first = new EntityValidator().verify(ImmutableList.of(Author.class, Book.class), emptyIndexNames());
        File indexNames = folder.newFile();
        JAXB.marshal(first.getIndexNames(), indexNames);

        // editor comes before author, so without the committed names it would take BOOK_1
        HibernateTable book =
            new EntityValidator().verify(ImmutableList.of(Author.class, EditedBook.class), indexNames.toURI().toURL()).getDatabase().getTable("BOOK");
        // Committed names win over field order: author and isbn keep BOOK_1 and BOOK_2, and the
        // new editor index takes the next free number, BOOK_3.
        assertEquals("BOOK_1", book.getColumn("author_id").getForeignKeyIndexName());
        assertEquals("BOOK_2", book.getExplicitIndexes().get(0).getName());
        assertEquals("BOOK_3", book.getColumn("editor_id").getForeignKeyIndexName());
    }

    private URL emptyIndexNames() throws Exception {
        // Each call makes a new file holding an empty indexNames root, so no names are committed
        // and verify numbers every index from scratch.
        File file = folder.newFile();
        Files.write(file.toPath(), "<indexNames/>".getBytes());
        return file.toURI().toURL();
    }

    private static List<String> names(List<?> objects) {
        List<String> names = new ArrayList<>();
        for (Object object : objects) {
            // Accepts only lists of tables or columns; any other element fails the HibernateColumn
            // cast.
            names.add(object instanceof HibernateTable ? ((HibernateTable) object).getName() : ((HibernateColumn) object).getName());
        }
        return names;
    }

    /**
     * The SQL type is compared as the name the model stores, such as DECIMAL, not as a
     * java.sql.Types code.
     */
    private static void assertColumn(HibernateColumn column, String sqlType, Integer length, Integer decimalDigits, boolean nullable) {
        assertEquals(sqlType, column.getSqlType());
        assertEquals(length, column.getLength());
        assertEquals(decimalDigits, column.getDecimalDigits());
        assertEquals(nullable, column.isNullable());
    }

    @Entity
    @Table(name = "BOOK")
    static class EagerBook {
        @Id
        private Long id;

        @ManyToOne
        private Author author;
    }

    @Entity
    @Table(name = "BOOK")
    static class EditedBook {
        @Id
        @GeneratedValue
        private Long id;

        @ManyToOne(fetch = FetchType.LAZY)
        private Author editor;

        @Column(unique = true)
        private String isbn;

        @ManyToOne(fetch = FetchType.LAZY)
        private Author author;
    }

    @Entity
    @VirtualRootTable("ITEM")
    @Inheritance(strategy = InheritanceType.TABLE_PER_CLASS)
    static class Item {
        @Id
        @GeneratedValue
        private Long id;
    }

    @Entity
    @Table(name = "PEN")
    static class Pen extends Item {
        private String color;
    }
}
