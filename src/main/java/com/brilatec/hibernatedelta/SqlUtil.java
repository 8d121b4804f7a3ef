/*
 * Holds shared sequence settings and the name filters that exclude certain tables and indexes; the
 * table check matches one fixed "QRTZ_" prefix plus exact names, all case-sensitive, so a
 * lower-case variant is not ignored.
 */
package com.brilatec.hibernatedelta;

public class SqlUtil {

    public static final int SEQUENCE_START = 1;

    public static final int SEQUENCE_INCREMENT = 10;

    public static final String ITEST_DB_MARKER_TABLE = "AAA_ITEST_DB";

    private SqlUtil() {
    }

    public static boolean isIgnoredTable(String tableName) {
        return tableName.startsWith("QRTZ_") || tableName.equals("EJB__TIMER__TBL") || tableName.equals("PLAN_TABLE")
                   || tableName.equals(ITEST_DB_MARKER_TABLE) || tableName.equals("TMP_SONY_ISBN")
                   || tableName.equals("TR_RECEIPTINDENTIFIER_TMP") || tableName.equals("USERDATA_OLD");
    }

    public static boolean isIgnoredIndex(String indexName) {
        return indexName.equals("TR_RECEIPTINDENTIFIER_TMP");
    }
}
