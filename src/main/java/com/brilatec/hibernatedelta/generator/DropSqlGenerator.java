package com.brilatec.hibernatedelta.generator;

/**
 * Generates Drop Queries for Sequences and Tables and Constraints
 */
public class DropSqlGenerator {

    public static void main(String[] args) throws Exception {
        // Needs three arguments, passed on unchanged. The SQL goes to stdout.
        String sql = new BackendSqlGenerator().createDropAgainstExistingSchema(args[0], args[1], args[2]);
        System.out.println(sql);
    }

}
