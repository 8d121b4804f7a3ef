/*
 * Turns two states of a schema into SQL text. The XML data model is read with JAXB. Each side
 * becomes a Liquibase DatabaseSnapshot, either built by hand from the model or read from a live
 * JDBC connection and filtered. createUpdate diffs the desired snapshot against the current one
 * and turns each difference into a Liquibase statement. toSql renders those statements in the
 * dialect of the Database they were made for. The class holds no state, and every public method
 * that opens a connection closes it in a finally block.
 */
package com.brilatec.hibernatedelta.generator;

import com.brilatec.hibernatedelta.DatabaseWithIndexes;
import com.brilatec.hibernatedelta.SqlType;
import com.brilatec.hibernatedelta.SqlUtil;
import com.brilatec.hibernatedelta.model.HibernateColumn;
import com.brilatec.hibernatedelta.model.HibernateDatabase;
import com.brilatec.hibernatedelta.model.HibernateIndex;
import com.brilatec.hibernatedelta.model.HibernateIndexNames;
import com.brilatec.hibernatedelta.model.HibernateIndexUtil;
import com.brilatec.hibernatedelta.model.HibernateTable;

import java.io.File;
import java.math.BigInteger;
import java.net.URL;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

import javax.xml.bind.JAXB;

import liquibase.database.Database;
import liquibase.database.DatabaseFactory;
import liquibase.database.core.OracleDatabase;
import liquibase.database.jvm.JdbcConnection;
import liquibase.database.structure.Column;
import liquibase.database.structure.ForeignKey;
import liquibase.database.structure.Index;
import liquibase.database.structure.PrimaryKey;
import liquibase.database.structure.Sequence;
import liquibase.database.structure.Table;
import liquibase.database.structure.UniqueConstraint;
import liquibase.database.structure.type.DataType;
import liquibase.database.typeconversion.TypeConverter;
import liquibase.database.typeconversion.TypeConverterFactory;
import liquibase.diff.Diff;
import liquibase.diff.DiffResult;
import liquibase.exception.DatabaseException;
import liquibase.snapshot.DatabaseSnapshot;
import liquibase.snapshot.DatabaseSnapshotGeneratorFactory;
import liquibase.sql.Sql;
import liquibase.sqlgenerator.SqlGeneratorFactory;
import liquibase.statement.NotNullConstraint;
import liquibase.statement.SqlStatement;
import liquibase.statement.core.AddColumnStatement;
import liquibase.statement.core.AddForeignKeyConstraintStatement;
import liquibase.statement.core.AddPrimaryKeyStatement;
import liquibase.statement.core.AddUniqueConstraintStatement;
import liquibase.statement.core.CreateIndexStatement;
import liquibase.statement.core.CreateSequenceStatement;
import liquibase.statement.core.CreateTableStatement;
import liquibase.statement.core.DropColumnStatement;
import liquibase.statement.core.DropForeignKeyConstraintStatement;
import liquibase.statement.core.DropIndexStatement;
import liquibase.statement.core.DropPrimaryKeyStatement;
import liquibase.statement.core.DropSequenceStatement;
import liquibase.statement.core.DropTableStatement;
import liquibase.statement.core.DropUniqueConstraintStatement;
import liquibase.statement.core.ModifyDataTypeStatement;
import liquibase.statement.core.SetNullableStatement;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Writes the SQL that takes a database to the data model. The model and the database each become a
 * Liquibase snapshot; their differences become statements, in the order that the class comments of
 * UpdateSqlGenerator and DeltaSqlGenerator give: the drops first, then sequences, tables, columns
 * and types, and the constraints as a second step.
 */
public class BackendSqlGenerator {

    static {
        // Runs once when the class loads, before any method here can ask the factory for a
        // converter. This way findTypeConverter in createUpdate can choose this converter.
        TypeConverterFactory.getInstance().register(LiquibaseTypeConverter.class);
    }

    /**
     * The update from the committed data model to the new one, for Oracle.
     */
    public String createUpdateAgainstCommittedSchema(URL schema, DatabaseWithIndexes newDatabase, URL indexNames) throws DatabaseException {
        final DatabaseWithIndexes committedDatabase = readDataModel(schema, indexNames);
        // A bare OracleDatabase, with no connection, fixes the dialect of both snapshots and of
        // the rendered SQL.
        final Database database = new OracleDatabase();

        // The new model is the desired side and the committed model the current one, so the SQL
        // leads from the committed model to the new one.
        return createUpdate(createSnapshot(database, newDatabase.getDatabase()), createSnapshot(database, committedDatabase.getDatabase()));
    }

    /**
     * The update from what the live database holds to the committed data model, in the dialect of
     * that database.
     */
    public String createUpdateAgainstExistingSchema(URL schema, String url, String user, String password, URL indexNames) throws DatabaseException,
        SQLException {
        final DatabaseWithIndexes committedDatabase = readDataModel(schema, indexNames);
        final Database database = connect(url, user, password);
        try {
            // The committed model is the desired side and the live snapshot the current one, so
            // the SQL brings the database up to the committed model.
            return createUpdate(createSnapshot(database, committedDatabase.getDatabase()), createSnapshot(database));
        } finally {
            // The connection is closed even when reading the snapshot or rendering the SQL throws.
            database.close();
        }
    }

    /**
     * Drops the foreign keys, the tables and the sequences of the live database.
     */
    public String createDropAgainstExistingSchema(String url, String user, String password) throws DatabaseException, SQLException {
        final Database database = connect(url, user, password);
        try {
            DatabaseSnapshot snapshot = createSnapshot(database);
            List<SqlStatement> statements = new ArrayList<>();

            // Foreign keys are dropped before the tables they join. Each TreeSet sorts one kind of
            // object, so statements come out in the same order from run to run.
            for (ForeignKey foreignKey : new TreeSet<>(snapshot.getForeignKeys())) {
                statements.add(new DropForeignKeyConstraintStatement(null, foreignKey.getForeignKeyTable().getName(), foreignKey.getName()));
            }
            for (Table table : new TreeSet<>(snapshot.getTables())) {
                // The drop is written without cascade, so it depends on the foreign keys dropped
                // above.
                statements.add(new DropTableStatement(null, table.getName(), false));
            }
            for (Sequence sequence : new TreeSet<>(snapshot.getSequences())) {
                statements.add(new DropSequenceStatement(null, sequence.getName()));
            }
            return toSql(statements, database);
        } finally {
            database.close();
        }
    }

    /**
     * Writes the two files that readDataModel reads back: the model to schema and the index names
     * to indexNames.
     */
    public void writeDataModelFiles(File schema, File indexNames, DatabaseWithIndexes database) {
        // JAXB.marshal writes formatted XML.
        JAXB.marshal(database.getDatabase(), schema);
        JAXB.marshal(database.getIndexNames(), indexNames);
    }

    private static DatabaseWithIndexes readDataModel(URL schema, URL indexNames) {
        // Both files are read in full before any snapshot is built. If either cannot be read, JAXB
        // throws and no SQL is made.
        return new DatabaseWithIndexes(JAXB.unmarshal(schema, HibernateDatabase.class), JAXB.unmarshal(indexNames, HibernateIndexNames.class));
    }

    private static Database connect(String url, String user, String password) throws DatabaseException, SQLException {
        // DriverManager picks the JDBC driver from the url. Liquibase then picks the Database
        // implementation, and with it the SQL dialect, from the open connection. The caller must
        // close the returned Database.
        return DatabaseFactory.getInstance().findCorrectDatabaseImplementation(new JdbcConnection(DriverManager.getConnection(url, user, password)));
    }

    /**
     * What the live database holds, less the ignored tables and indexes.
     */
    private static DatabaseSnapshot createSnapshot(Database database) throws DatabaseException {
        // No schema is named and no listeners are given to the snapshot generator.
        DatabaseSnapshot snapshot = DatabaseSnapshotGeneratorFactory.getInstance().createSnapshot(database, null, null);

        // The snapshot keeps keys, constraints and indexes in sets of their own. Ignored tables
        // must be removed from each set, not only from the tables. Otherwise the diff would treat
        // their keys and indexes as unexpected and drop them.
        snapshot.getTables().removeIf(table -> SqlUtil.isIgnoredTable(table.getName()));
        snapshot.getForeignKeys().removeIf(foreignKey -> SqlUtil.isIgnoredTable(foreignKey.getForeignKeyTable().getName()));
        snapshot.getPrimaryKeys().removeIf(primaryKey -> SqlUtil.isIgnoredTable(primaryKey.getTable().getName()));
        snapshot.getUniqueConstraints().removeIf(constraint -> SqlUtil.isIgnoredTable(constraint.getTable().getName()));
        // An index is also dropped from the snapshot when its own name is ignored, even on a table
        // that is kept.
        snapshot.getIndexes().removeIf(index -> SqlUtil.isIgnoredTable(index.getTable().getName()) || SqlUtil.isIgnoredIndex(index.getName()));
        return snapshot;
    }

    /**
     * The data model as Liquibase structure. Names are upper-cased, as the database stores them.
     */
    private static DatabaseSnapshot createSnapshot(Database database, HibernateDatabase hibernateDatabase) {
        // Starts empty, with nothing read from a connection. The loop below fills it from the
        // model.
        DatabaseSnapshot snapshot = new DatabaseSnapshot(database, null);

        for (HibernateTable hibernateTable : hibernateDatabase.getTables()) {
            Table table = new Table(StringUtils.upperCase(hibernateTable.getName()));
            for (HibernateColumn hibernateColumn : hibernateTable.getColumns()) {
                // setDataType takes the value of SqlType and setTypeName takes the type string as
                // the model holds it. A missing length or scale becomes 0, so a model column
                // without one compares as 0.
                table.getColumns().add(new Column().setTable(table).setName(StringUtils.upperCase(hibernateColumn.getName()))
                    .setDataType(new SqlType(hibernateColumn.getSqlType()).getValue()).setTypeName(hibernateColumn.getSqlType())
                    .setColumnSize(ObjectUtils.defaultIfNull(hibernateColumn.getLength(), 0)).setDecimalDigits(ObjectUtils.defaultIfNull(hibernateColumn.getDecimalDigits(), 0))
                    .setNullable(hibernateColumn.isNullable()).setPrimaryKey(hibernateColumn.isPrimaryKey()));
            }
            snapshot.getTables().add(table);

            for (HibernateIndex index : HibernateIndexUtil.getIndexes(hibernateTable)) {
                addIndex(snapshot, hibernateDatabase, hibernateTable, table, index);
            }

            // Only a table with a sequence name adds a sequence. That name, like index names, is
            // used as it stands, without upper-casing.
            if (hibernateTable.getSequenceName() != null) {
                Sequence sequence = new Sequence();
                sequence.setName(hibernateTable.getSequenceName());
                snapshot.getSequences().add(sequence);
            }
        }
        return snapshot;
    }

    /**
     * A primary key, a unique constraint or an index, and for the foreign key types a foreign key
     * to the primary key of the target table, named after the index plus _FK.
     */
    private static void addIndex(DatabaseSnapshot snapshot, HibernateDatabase hibernateDatabase, HibernateTable hibernateTable, Table table, HibernateIndex index) {
        // These are upper-cased copies that match the table's column names. index.getColumns()
        // itself is left unchanged.
        List<String> columns = new ArrayList<>();
        for (String column : index.getColumns()) {
            columns.add(StringUtils.upperCase(column));
        }

        // The three branches exclude each other. The foreign key check below them is separate, so
        // a foreign key index also gets a primary key, constraint or index here.
        if (index.getType().isPrimaryKey()) {
            PrimaryKey primaryKey = new PrimaryKey();
            primaryKey.setTable(table);
            primaryKey.setName(index.getName());
            for (int i = 0; i < columns.size(); i++) {
                // Giving each column its position keeps the column order of the model index in the
                // key.
                primaryKey.addColumnName(i, columns.get(i));
            }
            snapshot.getPrimaryKeys().add(primaryKey);
        } else if (index.getType().isUnique() && index.getType().isConstraint()) {
            UniqueConstraint uniqueConstraint = new UniqueConstraint();
            uniqueConstraint.setTable(table);
            uniqueConstraint.setName(index.getName());
            uniqueConstraint.getColumns().addAll(columns);
            snapshot.getUniqueConstraints().add(uniqueConstraint);
        } else {
            Index databaseIndex = new Index();
            databaseIndex.setTable(table);
            databaseIndex.setName(index.getName());
            databaseIndex.setUnique(index.getType().isUnique());
            databaseIndex.getColumns().addAll(columns);
            snapshot.getIndexes().add(databaseIndex);
        }

        if (index.getType().isForeignKey()) {
            // The target table comes from the model column of the first index column. getColumn
            // matches that name ignoring case and throws IllegalArgumentException when there is no
            // such column.
            HibernateTable targetTable = hibernateDatabase.getTable(hibernateTable.getColumn(index.getColumns().get(0)).getTargetTable());
            ForeignKey foreignKey = new ForeignKey();
            // For example, index BOOK_1 on AUTHOR_ID of table BOOK, with target table AUTHOR,
            // gives BOOK_1_FK. It runs from BOOK (AUTHOR_ID) to AUTHOR.
            foreignKey.setName(index.getName() + "_FK");
            foreignKey.setForeignKeyTable(table);
            foreignKey.addForeignKeyColumn(columns.get(0));
            foreignKey.setPrimaryKeyTable(new Table(StringUtils.upperCase(targetTable.getName())));
            // Only the first primary key column of the target is used, to match the single foreign
            // key column. A target with no primary key column adds no column.
            for (HibernateColumn column : targetTable.getColumns()) {
                if (column.isPrimaryKey()) {
                    foreignKey.addPrimaryKeyColumn(StringUtils.upperCase(column.getName()));
                    break;
                }
            }
            snapshot.getForeignKeys().add(foreignKey);
        }
    }

    /**
     * Reference is the desired state and target the current one. Liquibase reports what only
     * reference has as missing, and what only target has as unexpected. Statements are collected
     * in a fixed order and rendered for the target's Database.
     */
    private static String createUpdate(DatabaseSnapshot reference, DatabaseSnapshot target) throws DatabaseException {
        final DiffResult diff = new Diff(reference, target).compare();
        final Database database = target.getDatabase();
        final List<SqlStatement> statements = new ArrayList<>();

        //
        // drop what the model no longer has; constraints of dropped tables go with their table
        //
        for (ForeignKey foreignKey : diff.getUnexpectedForeignKeys()) {
            // Foreign keys are dropped first. The keys, indexes and tables they rely on can only
            // be dropped once nothing refers to them.
            statements.add(new DropForeignKeyConstraintStatement(null, foreignKey.getForeignKeyTable().getName(), foreignKey.getName()));
        }
        for (UniqueConstraint uniqueConstraint : diff.getUnexpectedUniqueConstraints()) {
            // A constraint, index or primary key of a table that is dropped below is skipped,
            // because dropping the table removes it.
            if (!diff.getUnexpectedTables().contains(uniqueConstraint.getTable())) {
                statements.add(new DropUniqueConstraintStatement(null, uniqueConstraint.getTable().getName(), uniqueConstraint.getName()));
            }
        }
        for (Index index : diff.getUnexpectedIndexes()) {
            // An index that the database made to back a constraint is no difference.
            if (index.getAssociatedWith().isEmpty() && !diff.getUnexpectedTables().contains(index.getTable())) {
                statements.add(new DropIndexStatement(index.getName(), null, index.getTable().getName(), null));
            }
        }
        for (PrimaryKey primaryKey : diff.getUnexpectedPrimaryKeys()) {
            if (!diff.getUnexpectedTables().contains(primaryKey.getTable())) {
                statements.add(new DropPrimaryKeyStatement(null, primaryKey.getTable().getName(), primaryKey.getName()));
            }
        }
        for (Column column : diff.getUnexpectedColumns()) {
            statements.add(new DropColumnStatement(null, column.getTable().getName(), column.getName()));
        }
        // Tables are dropped after their foreign keys, constraints and columns.
        for (Table table : diff.getUnexpectedTables()) {
            statements.add(new DropTableStatement(null, table.getName(), false));
        }
        for (Sequence sequence : diff.getUnexpectedSequences()) {
            statements.add(new DropSequenceStatement(null, sequence.getName()));
        }

        //
        // new sequences, tables and columns; added columns are nullable until the second step
        //
        for (Sequence sequence : diff.getMissingSequences()) {
            // Start value and increment come from SqlUtil, so every new sequence is created the
            // same way.
            statements.add(new CreateSequenceStatement(null, sequence.getName()).setStartValue(BigInteger.valueOf(SqlUtil.SEQUENCE_START))
                .setIncrementBy(BigInteger.valueOf(SqlUtil.SEQUENCE_INCREMENT)));
        }
        // This converter turns every column type below into the type string of this database.
        final TypeConverter typeConverter = TypeConverterFactory.getInstance().findTypeConverter(database);
        for (Table table : diff.getMissingTables()) {
            CreateTableStatement createTable = new CreateTableStatement(null, table.getName());
            for (Column column : table.getColumns()) {
                // The type is made into this database's type string and then into a DataType. A
                // NOT NULL column gets its constraint right in CREATE TABLE, because a new table
                // has no rows yet.
                DataType dataType = typeConverter.getDataType(typeConverter.convertToDatabaseTypeString(column, database), false);
                if (column.isNullable()) {
                    createTable.addColumn(column.getName(), dataType);
                } else {
                    createTable.addColumn(column.getName(), dataType, new NotNullConstraint());
                }
            }
            statements.add(createTable);
        }
        for (Column column : diff.getMissingColumns()) {
            // No constraints are passed, so the column is added as nullable. A NOT NULL
            // constraint, if needed, follows in the second step.
            statements.add(new AddColumnStatement(null, column.getTable().getName(), column.getName(), typeConverter.convertToDatabaseTypeString(column, database), null));
        }
        for (Column column : diff.getChangedColumns()) {
            // The reference column holds the desired type. A statement is written only when the
            // data type differs; changes in nullability are handled in the second step.
            Column referenceColumn = reference.getColumn(column.getTable().getName(), column.getName());
            if (referenceColumn.isDataTypeDifferent(column)) {
                statements.add(new ModifyDataTypeStatement(null, column.getTable().getName(), column.getName(),
                    typeConverter.convertToDatabaseTypeString(referenceColumn, database)));
            }
        }

        //
        // second step: the constraints, foreign keys last
        //
        for (Column column : diff.getMissingColumns()) {
            // Only an added column that the model makes NOT NULL gets a statement. A nullable one
            // was already added as nullable.
            if (!column.isNullable()) {
                statements.add(new SetNullableStatement(null, column.getTable().getName(), column.getName(), typeConverter.convertToDatabaseTypeString(column, database),
                    false));
            }
        }
        for (Column column : diff.getChangedColumns()) {
            Column referenceColumn = reference.getColumn(column.getTable().getName(), column.getName());
            // The nullability of the reference column is the one set, so the change can go either
            // way, to NULL or to NOT NULL.
            if (referenceColumn.isNullabilityDifferent(column)) {
                statements.add(new SetNullableStatement(null, column.getTable().getName(), column.getName(), typeConverter.convertToDatabaseTypeString(
                    referenceColumn, database), referenceColumn.isNullable()));
            }
        }
        for (PrimaryKey primaryKey : diff.getMissingPrimaryKeys()) {
            // Primary keys and unique constraints come before the foreign keys that refer to them.
            statements.add(new AddPrimaryKeyStatement(null, primaryKey.getTable().getName(), primaryKey.getColumnNames(), primaryKey.getName()));
        }
        for (UniqueConstraint uniqueConstraint : diff.getMissingUniqueConstraints()) {
            statements.add(new AddUniqueConstraintStatement(null, uniqueConstraint.getTable().getName(), uniqueConstraint.getColumnNames(), uniqueConstraint.getName()));
        }
        for (Index index : diff.getMissingIndexes()) {
            statements.add(new CreateIndexStatement(index.getName(), null, index.getTable().getName(), index.isUnique(), null, index.getColumns().toArray(new String[0])));
        }
        // Foreign keys come last, after the primary keys of their target tables were added above.
        for (ForeignKey foreignKey : diff.getMissingForeignKeys()) {
            statements.add(new AddForeignKeyConstraintStatement(foreignKey.getName(), null, foreignKey.getForeignKeyTable().getName(), foreignKey.getForeignKeyColumns(),
                null, foreignKey.getPrimaryKeyTable().getName(), foreignKey.getPrimaryKeyColumns()));
        }

        return toSql(statements, database);
    }

    /**
     * Each statement ends with a semicolon and a line break.
     */
    private static String toSql(List<SqlStatement> statements, Database database) {
        StringBuilder sql = new StringBuilder();
        for (SqlStatement statement : statements) {
            // One statement can yield several Sql lines, and each line gets its own semicolon.
            for (Sql line : SqlGeneratorFactory.getInstance().generateSql(statement, database)) {
                sql.append(line.toSql()).append(";\n");
            }
        }
        return sql.toString();
    }
}
