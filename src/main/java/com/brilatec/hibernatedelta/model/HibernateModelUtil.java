/*
 * Validation and naming helpers for mapping entity classes to Oracle objects: identifier checks on
 * length, characters and keywords; a parser that strips the small set of supported functions from
 * function index columns before checking the bare column; and inheritance-aware lookups of an
 * entity's table class, table name and sequence name, all based on the table root class that
 * HibernateTableRootFinder computes.
 */
package com.brilatec.hibernatedelta.model;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import javax.persistence.GeneratedValue;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;
import javax.persistence.Table;

import org.apache.commons.lang3.StringUtils;

public class HibernateModelUtil {

    /**
     * Identifier limit in characters; a name of exactly 30 passes.
     */
    public static final int MAX_IDENTIFIER_LENGTH = 30;

    private HibernateModelUtil() {
    }

    public static void checkColumnOrTableName(String entityName, String physicalName, String context) {
        checkColumnName("entity " + entityName, physicalName, context);

        // Keyword membership is an exact lookup in OracleKeywords.KEYWORDS, run after the length
        // and character checks.
        if (OracleKeywords.KEYWORDS.contains(physicalName)) {
            throw new IllegalStateException("physical name '" + physicalName + "' of entity " + entityName + " is a keyword: " + context);
        }
    }

    public static void checkColumnName(String origin, String columnName, String context) {
        if (columnName.length() > MAX_IDENTIFIER_LENGTH) {
            throw new IllegalStateException("physical column name '" + columnName + "' of " + origin + " too long: " + context);
        }

        // The pattern uses *, so an empty name passes; parentheses, dots or spaces fail.
        if (!columnName.matches("[a-zA-Z_0-9]*")) {
            throw new IllegalStateException("physical column name '" + columnName + "' of " + origin + " contains illegal characters: " + context);
        }
    }

    public static void checkColumnNames(String origin, String[] columnNames, String context) {
        for (String columnName : columnNames) {
            checkColumnName(origin, columnName, context);
        }
    }

    public static void checkFunctionalIndexColumnNames(String origin, String[] columnNames) {
        for (String columnName : columnNames) {
            checkFunctionalIndexColumnName(origin, columnName);
        }
    }

    private static void checkFunctionalIndexColumnName(String origin, String columnName) {
        // Function index entries carry no context, so the error message ends with an empty
        // context.
        checkColumnName(origin, removeFunctions(columnName, origin), "");
    }

    private static String removeFunctions(String columnName, String origin) {
        String realColumnName = removeFunction(columnName, origin);

        // At most two function layers are stripped: "LOWER(TRIM(NAME))" becomes "TRIM(NAME)" and
        // then "NAME". A third layer or an unsupported function such as UPPER(X) is left in place
        // and then fails the character check.
        return columnName.equals(realColumnName) ? realColumnName : removeFunction(realColumnName, origin);
    }

    /**
     * only a limited set of functions are supported.
     * 
     * @see EntityValidator
     * @throws java.lang.IllegalStateException if the syntax is wrong
     */
    private static String removeFunction(String columnName, String origin) {
        // LOWER and TRIM drop the prefix case-insensitively plus one trailing parenthesis,
        // returning whatever is inside.
        if (StringUtils.startsWithIgnoreCase(columnName, "LOWER(") && StringUtils.endsWith(columnName, ")")) {
            return StringUtils.removeEnd(StringUtils.removeStartIgnoreCase(columnName, "LOWER("), ")");
        } else
            if (StringUtils.startsWithIgnoreCase(columnName, "TRIM(") && StringUtils.endsWith(columnName, ")")) {
                return StringUtils.removeEnd(StringUtils.removeStartIgnoreCase(columnName, "TRIM("), ")");
            } else
                if (StringUtils.startsWithIgnoreCase(columnName, "SYS.DBMS_LOB.SUBSTR(") && StringUtils.endsWith(columnName, ")")) {
                    // Arguments are split on every comma, so a nested call with its own commas
                    // changes the count and fails; "SYS.DBMS_LOB.SUBSTR(TEXT, 512)" yields TEXT.
                    List<String> arguments =
                        extractArguments(StringUtils.substringBeforeLast(StringUtils.removeStartIgnoreCase(columnName, "SYS.DBMS_LOB.SUBSTR("), ")"));

                    if (arguments.size() != 2) {
                        throw new IllegalStateException("SYS.DBMS_LOB.SUBSTR must have 2 parameters: " + columnName + " of " + origin);
                    }

                    if (!"512".equals(arguments.get(1))) {
                        throw new IllegalStateException("SYS.DBMS_LOB.SUBSTR length parameter must be 512: " + columnName + " of " + origin);
                    }

                    return arguments.get(0);
                } else
                    if (StringUtils.startsWithIgnoreCase(columnName, "SUBSTR(") && StringUtils.endsWith(columnName, ")")) {
                        // Needs exactly start 1 and length 512: "SUBSTR(CODE, 1, 512)" yields
                        // CODE, while "SUBSTR(CODE, 2, 512)" throws.
                        List<String> arguments =
                            extractArguments(StringUtils.substringBeforeLast(StringUtils.removeStartIgnoreCase(columnName, "SUBSTR("), ")"));

                        if (arguments.size() != 3) {
                            throw new IllegalStateException("SUBSTR must have 3 parameters: " + columnName + " of " + origin);
                        }

                        if (!"1".equals(arguments.get(1))) {
                            throw new IllegalStateException("SUBSTR start parameter must be 1: " + columnName + " of " + origin);
                        }

                        if (!"512".equals(arguments.get(2))) {
                            throw new IllegalStateException("SUBSTR end parameter must be 512: " + columnName + " of " + origin);
                        }

                        return arguments.get(0);
                    }
        // Unrecognized input is returned unchanged, which tells removeFunctions to stop.
        return columnName;
    }

    private static List<String> extractArguments(String value) {
        List<String> result = new ArrayList<>();
        // StringUtils.split treats adjacent commas as one separator, so empty arguments vanish
        // instead of counting.
        for (String arg : StringUtils.split(value, ",")) {
            result.add(arg.trim());
        }
        return result;
    }

    public static Class<?> getTableRootClass(Class<?> entityClass) {
        HibernateTableRootFinder finder = new HibernateTableRootFinder();
        finder.getTableRootClass(entityClass);

        return finder.getResult();
    }

    /**
     * Sometimes subclasses are one database table, in a single-table inheritance scenario. Those
     * subclasses only have one useful entity class. The others are just needed to differentiate.
     * This method sorts out those classes. In any other case this will return the original entity
     * class.
     */
    public static Class<?> getTableClass(Class<?> entity) {
        // Returns the root itself for single-table subclasses so they map to one table; only
        // non-root entities reach getInheritance, so a root without @Inheritance still works here.
        Class<?> tableRootClass = getTableRootClass(entity);
        if (entity.equals(tableRootClass)) {
            return entity;
        }

        if (getInheritance(tableRootClass) == InheritanceType.SINGLE_TABLE) {
            return tableRootClass;
        }

        return entity;
    }

    public static boolean isTableRoot(Class<?> entity) {
        return entity.equals(getTableRootClass(entity));
    }

    /**
     * checks if this entity can be skipped
     */
    public static boolean isTableClass(Class<?> entity) {
        // True for each root and for each subclass whose root uses a strategy other than
        // SINGLE_TABLE.
        return entity.equals(getTableClass(entity));
    }

    public static InheritanceType getInheritance(Class<?> entity) {
        Class<?> tableRootClass = getTableRootClass(entity);
        // The annotation is read from the root class, not from the entity itself; a missing one
        // throws.
        Inheritance inheritance = tableRootClass.getAnnotation(Inheritance.class);
        if (inheritance == null) {
            throw new IllegalStateException("inheritance type not found: " + entity);
        }

        return inheritance.strategy();
    }

    public static String getTableName(Class<?> entity) {
        Table table = entity.getAnnotation(Table.class);
        VirtualRootTable virtualRootTable = entity.getAnnotation(VirtualRootTable.class);

        // @Table wins when both annotations are present; neither present throws
        // IllegalArgumentException.
        if (table != null) {
            return table.name();
        }

        if (virtualRootTable != null) {
            return virtualRootTable.value();
        }

        throw new IllegalArgumentException("not a table annotated class: " + entity);
    }

    public static String getSequenceName(Class<?> entity) {
        Class<?> tableRootClass = getTableRootClass(entity);

        // Null when no root is found or no field in the entity's class chain carries
        // @GeneratedValue; otherwise the name comes from the root's table, e.g. table Orders gives
        // "ORDERS_".
        if (tableRootClass != null && hasAutoGeneratedId(entity)) {
            return buildSequenceName(getTableName(tableRootClass));
        }

        return null;
    }

    private static boolean hasAutoGeneratedId(Class<?> entity) {
        // getDeclaredFields includes private fields but not inherited ones, hence the recursion up
        // to the class whose superclass is null.
        for (Field field : entity.getDeclaredFields()) {
            if (field.getAnnotation(GeneratedValue.class) != null) {
                return true;
            }
        }

        return entity.getSuperclass() != null && hasAutoGeneratedId(entity.getSuperclass());
    }

    public static String buildSequenceName(String tableName) {
        // Appends an underscore and upper-cases with the default locale.
        return (tableName + "_").toUpperCase();
    }

}
