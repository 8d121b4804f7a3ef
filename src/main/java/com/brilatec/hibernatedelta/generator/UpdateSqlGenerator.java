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

    /**
     * args[0] writeChanges (true or false), args[1] the schema file, args[2] the index names file,
     * the rest the entity class names. The SQL goes to stdout.
     */
    public static void main(String[] args) throws Exception {
        ImmutableList.Builder<Class<?>> entityClasses = ImmutableList.builder();
        for (int i = 3; i < args.length; i++) {
            entityClasses.add(Class.forName(args[i]));
        }
        String sql = generateChanges(Boolean.parseBoolean(args[0]), entityClasses.build(), new File(args[1]), new File(args[2]));
        System.out.println(sql);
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
