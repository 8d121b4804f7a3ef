/*
 * Rewrites type descriptions before handing them to Liquibase's standard data type lookup.
 */
package com.brilatec.hibernatedelta.generator;

import liquibase.datatype.DataTypeFactory;
import liquibase.datatype.LiquibaseDataType;

import org.apache.commons.lang3.StringUtils;

public class LiquibaseDataTypeFactory extends DataTypeFactory {
    // Resolves DECIMAL type descriptions as NUMBER.
    @Override
    public LiquibaseDataType fromDescription(final String dataTypeDefinition) {
        // The match is case-sensitive and replaces every occurrence, so "DECIMAL(10,2)" becomes
        // "NUMBER(10,2)" but "decimal" stays unchanged.
        return super.fromDescription(StringUtils.replace(dataTypeDefinition, "DECIMAL", "NUMBER"));
    }
}
