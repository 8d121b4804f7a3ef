package com.brilatec.hibernatedelta.model;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Declaration for one function index. e.g. LOWER(FIRSTNAME)
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface FunctionIndex {

    /**
     * unique name within oracle schema (maximum 30 chars)
     */
    String name();

    /**
     * is index unique
     */
    boolean unique();

    /**
     * functional index over columns. Syntax:
     * <ul>
     * <li>columnName</li>
     * <li>TRIM(columnName)</li>
     * <li>LOWER(columnName)</li>
     * <li>SYS.DBMS_LOB.SUBSTR(columnName, 512)</li>
     * </ul>
     */
    String[] columnNames();
}
