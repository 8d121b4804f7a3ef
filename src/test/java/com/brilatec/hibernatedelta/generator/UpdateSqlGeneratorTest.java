/*
 * Exercises UpdateSqlGenerator, which compares entity classes with a model kept in two XML files,
 * schema and index names, and produces the SQL that turns the stored model into the new one. With
 * writeChanges true it also writes the new model back to the files. Each test starts from empty
 * files, so a first generate call records a baseline and a second call shows only the difference.
 */
package com.brilatec.hibernatedelta.generator;

import static org.junit.Assert.assertEquals;

import com.google.common.collect.ImmutableList;
import com.brilatec.hibernatedelta.entities.Author;
import com.brilatec.hibernatedelta.entities.Book;
import com.brilatec.hibernatedelta.model.HibernateDatabase;
import com.brilatec.hibernatedelta.model.HibernateIndexNames;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Table;
import javax.xml.bind.JAXB;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.function.ThrowingRunnable;
import org.junit.rules.TemporaryFolder;

public class UpdateSqlGeneratorTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private File schema;

    private File indexNames;

    @Before
    public void writeStartingFiles() throws Exception {
        // Fresh files for every test, each holding just an empty root element, so the first run
        // sees no tables and no committed index names.
        schema = folder.newFile("schema.xml");
        indexNames = folder.newFile("indexNames.xml");
        Files.write(schema.toPath(), "<database/>".getBytes());
        Files.write(indexNames.toPath(), "<indexNames/>".getBytes());
    }

    @Test
    public void createsTheModelFromTheStartingFiles() throws Throwable {
        // main takes the writeChanges flag, the two file paths, then the entity class names.
        String sql = printed(() -> UpdateSqlGenerator.main(new String[] { "true", schema.getPath(), indexNames.getPath(), Author.class.getName(),
            Book.class.getName() }));

        // From an empty model, everything is created in this order: sequences, tables, primary
        // keys, unique constraints and indexes, then foreign keys after every table they refer to.
        assertEquals("CREATE SEQUENCE AUTHOR_ START WITH 1 INCREMENT BY 10;\n"
            + "CREATE SEQUENCE BOOK_ START WITH 1 INCREMENT BY 10;\n"
            + "CREATE TABLE AUTHOR (ID NUMBER(19,0) NOT NULL, NAME VARCHAR2(100) NOT NULL);\n"
            + "CREATE TABLE BOOK (ID NUMBER(19,0) NOT NULL, ISBN VARCHAR2(255), TITLE VARCHAR2(255), AUTHOR_ID NUMBER(19,0) NOT NULL, PRICE NUMBER(10,2), "
            + "AVAILABLE NUMBER(1,0) NOT NULL);\n"
            + "ALTER TABLE AUTHOR ADD CONSTRAINT AUTHOR_0 PRIMARY KEY (ID);\n"
            + "ALTER TABLE BOOK ADD CONSTRAINT BOOK_0 PRIMARY KEY (ID);\n"
            + "ALTER TABLE BOOK ADD CONSTRAINT BOOK_2 UNIQUE (ISBN);\n"
            + "CREATE INDEX BOOK_1 ON BOOK(AUTHOR_ID);\n"
            + "CREATE UNIQUE INDEX BOOK_TITLE_LOWER ON BOOK(LOWER(TITLE));\n"
            + "ALTER TABLE BOOK ADD CONSTRAINT BOOK_1_FK FOREIGN KEY (AUTHOR_ID) REFERENCES AUTHOR (ID);\n\n", sql);

        // With the flag true, the files now hold both tables and the BOOK_2 name. A second run
        // with the same classes and flag false therefore yields an empty string.
        assertEquals(2, JAXB.unmarshal(schema, HibernateDatabase.class).getTables().size());
        assertEquals("BOOK_2", JAXB.unmarshal(indexNames, HibernateIndexNames.class).findByName("BOOK_2").getName());
        assertEquals("", generate(false, Author.class, Book.class));
    }

    @Test
    public void addsAColumnNullableThenSetsNotNull() throws Exception {
        // Baseline with the plain Author mapping.
        generate(true, Author.class);

        // GrownAuthor maps the same AUTHOR table with a longer name and a new primitive born. The
        // expected SQL adds born as nullable, widens name, and only then sets born NOT NULL.
        assertEquals("ALTER TABLE AUTHOR ADD BORN NUMBER(10,0);\n"
            + "ALTER TABLE AUTHOR MODIFY NAME VARCHAR2(200);\n"
            + "ALTER TABLE AUTHOR MODIFY BORN NOT NULL;\n", generate(false, GrownAuthor.class));
    }

    @Test
    public void dropsTheForeignKeysBeforeTheTableAndItsSequence() throws Exception {
        // Baseline with both tables, so leaving Book out next must remove BOOK's foreign key, then
        // the table, then the BOOK_ sequence.
        generate(true, Author.class, Book.class);

        assertEquals("ALTER TABLE BOOK DROP CONSTRAINT BOOK_1_FK;\n"
            + "DROP TABLE BOOK;\n"
            + "DROP SEQUENCE BOOK_;\n", generate(false, Author.class));
    }

    /**
     * What a program prints to stdout.
     */
    static String printed(ThrowingRunnable program) throws Throwable {
        // Keeps the real stdout so the finally block can restore it even when the program throws;
        // otherwise later output would go into this buffer.
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // Autoflush pushes each println into the buffer at once, so nothing is still pending when
        // toString runs.
        System.setOut(new PrintStream(printed, true));
        try {
            program.run();
        } finally {
            System.setOut(out);
        }
        // Decodes with the platform default charset, the same one this PrintStream used to encode.
        return printed.toString();
    }

    private String generate(boolean writeChanges, Class<?>... entityClasses) throws Exception {
        // Returns the SQL instead of printing it; with writeChanges true the files take the new
        // model, as createsTheModelFromTheStartingFiles checks.
        return UpdateSqlGenerator.generateChanges(writeChanges, ImmutableList.copyOf(entityClasses), schema, indexNames);
    }

    @Entity
    @Table(name = "AUTHOR")
    static class GrownAuthor {
        @Id
        @GeneratedValue
        private Long id;

        @Column(nullable = false, length = 200)
        private String name;

        private int born;
    }
}
