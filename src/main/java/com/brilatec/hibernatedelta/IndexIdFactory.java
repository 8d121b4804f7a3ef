/*
 * Gives each foreign key column and each unnamed explicit index of the model a HibernateIndexName.
 * Tables are walked in model order, so the order of tables and columns decides which numbers new
 * names get. Every name that is created is added to the index names. Later lookups in the same
 * run, and the index names file written afterwards, therefore see it.
 */
package com.brilatec.hibernatedelta;

import com.google.common.collect.ImmutableList;
import com.brilatec.hibernatedelta.model.ExplicitHibernateIndex;
import com.brilatec.hibernatedelta.model.HibernateColumn;
import com.brilatec.hibernatedelta.model.HibernateDatabase;
import com.brilatec.hibernatedelta.model.HibernateIndexName;
import com.brilatec.hibernatedelta.model.HibernateIndexNames;
import com.brilatec.hibernatedelta.model.HibernateTable;

import java.util.List;

/**
 * Names the foreign key indexes and the unnamed explicit indexes of a database. The same table and
 * columns keep the name that the index names hold for them, so names stay stable from run to run.
 */
public class IndexIdFactory {

    private IndexIdFactory() {
    }

    /**
     * Both arguments are changed in place. A column counts as a foreign key when it has a target
     * table. Such a column is named by its single column. An explicit index that already has a
     * name is left alone.
     */
    public static void setIndexNames(HibernateDatabase database, HibernateIndexNames indexNames) {
        for (HibernateTable table : database.getTables()) {
            for (HibernateColumn column : table.getColumns()) {
                if (column.getTargetTable() != null) {
                    // ImmutableList.of gives a one-column list. That list is stored in a new
                    // HibernateIndexName and cannot be changed later.
                    column.setIndexName(getIndexName(table, ImmutableList.of(column.getName()), indexNames));
                }
            }

            for (ExplicitHibernateIndex index : table.getExplicitIndexes()) {
                if (index.getName() == null) {
                    index.setIndexName(getIndexName(table, index.getColumns(), indexNames));
                }
            }
        }
    }

    /**
     * A new name is the index prefix of the table plus the lowest number from 1 up that is not
     * taken, e.g. BOOK_1; it is added to the index names.
     */
    private static HibernateIndexName getIndexName(HibernateTable table, List<String> columns, HibernateIndexNames indexNames) {
        // A committed name for the same table and columns is reused unchanged. This keeps an
        // existing index from being renamed between runs.
        HibernateIndexName indexName = indexNames.find(table.getName(), columns);
        if (indexName != null) {
            return indexName;
        }

        int number = 1;
        // The counter starts at 1, not 0. For example, with BOOK_1 and BOOK_2 taken, the loop
        // stops at 3.
        while (indexNames.findByName(table.getIndexPrefix() + number) != null) {
            number++;
        }

        indexName = new HibernateIndexName(table.getIndexPrefix() + number, table.getName(), columns);
        // Adding the name makes the next call for this table skip this number. A second call with
        // the same table and columns then finds this name.
        indexNames.getIndexNames().add(indexName);
        return indexName;
    }
}
