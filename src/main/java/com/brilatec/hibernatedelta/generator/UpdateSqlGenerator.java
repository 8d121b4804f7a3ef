package com.brilatec.hibernatedelta.generator;

import com.google.common.collect.ImmutableList;
import com.brilatec.hibernatedelta.DatabaseWithIndexes;
import com.brilatec.hibernatedelta.validator.EntityValidator;

import java.io.File;

/**
 * Generates smart updates of the database.
 * <li>turns add columns into nullable columns</li>
 * <li>creates creating the sequences and rows for not nullable columns</li>
 * <li>constraints will be added afterwards in second step</li>
 * <li>generates update statements for id_ and idx_ otherwise unnecessary deployments would occur
 * since Hibernate has no way of guessing the highest id at runtime</li>
 */
public class UpdateSqlGenerator {

    private UpdateSqlGenerator() {
    }

    public static void main(String[] args) throws Exception {
    }

    public static String generateChanges(boolean writeChanges, ImmutableList<Class<?>> entityClasses, File schema, File indexNames) throws Exception {
        // The new model is built from the entities, with index names resolved against the
        // committed index names file.
        final DatabaseWithIndexes newDatabase = new EntityValidator().verify(entityClasses, indexNames.toURI().toURL());

        final String sql =
                new BackendSqlGenerator().createUpdateAgainstCommittedSchema(schema.toURI().toURL(), newDatabase, indexNames.toURI().toURL());

        // Written only after the SQL is built, so the delta is always taken against the files as
        // they were before this run.
        if (writeChanges) {
            new BackendSqlGenerator().writeDataModelFiles(schema, indexNames, newDatabase);
        }
        return sql;
    }

}
