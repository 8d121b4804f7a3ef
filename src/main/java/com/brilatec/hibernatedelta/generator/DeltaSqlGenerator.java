package com.brilatec.hibernatedelta.generator;

import java.io.File;

/**
 * Generates smart updates of the database.
 * <li>turns add columns into nullable columns</li>
 * <li>creates creating the sequences and rows for not nullable columns</li>
 * <li>constraints will be added afterwards in second step</li>
 * <li>generates update statements for id_ and idx_ otherwise unnecessary deployments would occur
 * since Hibernate has no way of guessing the highest id at runtime</li>
 */
public class DeltaSqlGenerator {

    /**
     * Expects five arguments. args[3] and args[4] are file paths turned into URLs, and args[0] to
     * args[2] are passed on as strings. With fewer arguments this throws
     * ArrayIndexOutOfBoundsException.
     */
    public static void main(String[] args) throws Exception {
        String sql = new BackendSqlGenerator().createUpdateAgainstExistingSchema(new File(args[3]).toURI().toURL(), args[0], args[1], args[2], new File(
            args[4]).toURI().toURL());
        System.out.println(sql);
    }

}
