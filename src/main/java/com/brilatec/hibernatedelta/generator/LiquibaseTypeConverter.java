/*
 * Extends Liquibase's Oracle type conversion: the parent's type string is reused and every
 * "DECIMAL" in it becomes "NUMBER", e.g. "DECIMAL(10,2)" turns into "NUMBER(10,2)".
 */
package com.brilatec.hibernatedelta.generator;

import liquibase.database.Database;
import liquibase.database.structure.Column;
import liquibase.database.typeconversion.core.OracleTypeConverter;

import org.apache.commons.lang3.StringUtils;

/**
 * maps the oracle decimal datatype to oracle number
 */
public class LiquibaseTypeConverter extends OracleTypeConverter {
    @Override
    public int getPriority() {
        // A higher priority makes Liquibase prefer this converter over lower-priority ones.
        return 10;
    }

    @Override
    public String convertToDatabaseTypeString(Column referenceColumn, Database database) {
        return StringUtils.replace(super.convertToDatabaseTypeString(referenceColumn, database), "DECIMAL", "NUMBER");
    }
}
