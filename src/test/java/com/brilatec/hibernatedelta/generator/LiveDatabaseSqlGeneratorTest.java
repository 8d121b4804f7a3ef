/*
 * Runs DeltaSqlGenerator and DropSqlGenerator against a real H2 database in a temporary folder, so
 * both read the live schema. createDatabase seeds a sequence, an AUTHOR table with one column too
 * many, and a NOTE table whose foreign key points at AUTHOR. Each test captures stdout through
 * printed and compares the entire text, so statement order matters.
 */
package com.brilatec.hibernatedelta.generator;

import static com.brilatec.hibernatedelta.generator.UpdateSqlGeneratorTest.printed;
import static org.junit.Assert.assertEquals;

import com.google.common.collect.ImmutableList;
import com.brilatec.hibernatedelta.entities.Author;
import com.brilatec.hibernatedelta.entities.Book;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * DeltaSqlGenerator and DropSqlGenerator against an H2 database, the stand-in for Oracle.
 */
public class LiveDatabaseSqlGeneratorTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private String url;

    @Before
    public void createDatabase() throws Exception {
        // A file URL under the rule's folder gives every test its own empty database, so one
        // test's tables never leak into another.
        url = "jdbc:h2:" + new File(folder.getRoot(), "db").getPath();
        try (Connection connection = DriverManager.getConnection(url, "sa", "sa"); Statement statement = connection.createStatement()) {
            statement.execute("CREATE SEQUENCE AUTHOR_ START WITH 1 INCREMENT BY 10");
            // OLD_CODE has no matching Author field, so the delta expects it dropped.
            statement.execute("CREATE TABLE AUTHOR (ID DECIMAL(19,0) NOT NULL, NAME VARCHAR(100) NOT NULL, OLD_CODE VARCHAR(20), CONSTRAINT AUTHOR_0 PRIMARY KEY (ID))");
            statement.execute("CREATE TABLE NOTE (ID DECIMAL(19,0) NOT NULL, AUTHOR_ID DECIMAL(19,0), CONSTRAINT NOTE_1_FK FOREIGN KEY (AUTHOR_ID) REFERENCES AUTHOR (ID))");
            // QRTZ_LOCKS appears in neither expected output, so both generators are expected to
            // leave it alone.
            statement.execute("CREATE TABLE QRTZ_LOCKS (LOCK_NAME VARCHAR(40) NOT NULL)");
        }
    }

    @Test
    public void deltaGivesWhatTheDatabaseLacks() throws Throwable {
        File schema = folder.newFile("schema.xml");
        File indexNames = folder.newFile("indexNames.xml");
        Files.write(schema.toPath(), "<database/>".getBytes());
        Files.write(indexNames.toPath(), "<indexNames/>".getBytes());
        // Writes the Author and Book model into the starting files first, so the delta compares
        // the live database with that model.
        UpdateSqlGenerator.generateChanges(true, ImmutableList.of(Author.class, Book.class), schema, indexNames);

        // Foreign keys into tables about to go are dropped first, then the stale column and table.
        // Next come BOOK's sequence, table, keys and indexes, with its foreign key last. AUTHOR
        // and its sequence already match, so nothing is emitted for them.
        assertEquals("ALTER TABLE NOTE DROP CONSTRAINT NOTE_1_FK;\n"
            + "ALTER TABLE AUTHOR DROP COLUMN OLD_CODE;\n"
            + "DROP TABLE NOTE;\n"
            + "CREATE SEQUENCE BOOK_ START WITH 1 INCREMENT BY 10;\n"
            + "CREATE TABLE BOOK (ID DECIMAL(19,0) NOT NULL, ISBN VARCHAR(255), TITLE VARCHAR(255), AUTHOR_ID DECIMAL(19,0) NOT NULL, PRICE DECIMAL(10,2), "
            + "AVAILABLE DECIMAL(1,0) NOT NULL);\n"
            + "ALTER TABLE BOOK ADD CONSTRAINT BOOK_0 PRIMARY KEY (ID);\n"
            + "ALTER TABLE BOOK ADD CONSTRAINT BOOK_2 UNIQUE (ISBN);\n"
            + "CREATE INDEX BOOK_1 ON BOOK(AUTHOR_ID);\n"
            + "CREATE UNIQUE INDEX BOOK_TITLE_LOWER ON BOOK(LOWER(TITLE));\n"
            + "ALTER TABLE BOOK ADD CONSTRAINT BOOK_1_FK FOREIGN KEY (AUTHOR_ID) REFERENCES AUTHOR (ID);\n\n",
            printed(() -> DeltaSqlGenerator.main(new String[] { url, "sa", "sa", schema.getPath(), indexNames.getPath() })));
    }

    @Test
    public void dropRemovesForeignKeysThenTablesThenSequences() throws Throwable {
        // DropSqlGenerator gets only connection arguments and no entities, so it drops everything:
        // NOTE's foreign key first so AUTHOR can go, then tables, then the sequence.
        assertEquals("ALTER TABLE NOTE DROP CONSTRAINT NOTE_1_FK;\n"
            + "DROP TABLE AUTHOR;\n"
            + "DROP TABLE NOTE;\n"
            + "DROP SEQUENCE AUTHOR_;\n\n", printed(() -> DropSqlGenerator.main(new String[] { url, "sa", "sa" })));
    }
}
