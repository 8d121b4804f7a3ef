/*
 * Column model read from and written to the schema XML through JAXB field access; every field
 * except the foreign key index name is an XML attribute. The index name is set later, for example
 * by HibernateIndexUtil, so a freshly unmarshalled column reports no foreign key index name until
 * setIndexName is called.
 */
package com.brilatec.hibernatedelta.model;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.XmlType;

@XmlType(propOrder = { "name", "targetTable", "nullable", "primaryKeyType", "sqlType", "length", "decimalDigits" })
@XmlAccessorType(XmlAccessType.FIELD)
public class HibernateColumn implements IHibernateDatabaseObject {

    @XmlAttribute
    private String name;

    @XmlAttribute
    private String targetTable;

    // Transient, so it never reaches the XML; it only lives in memory after setIndexName.
    @XmlTransient
    private HibernateIndexName indexName;

    @XmlAttribute
    private boolean nullable;

    // Written as the attribute "primaryKey"; null means the column is not part of the primary key,
    // which is all isPrimaryKey checks.
    @XmlAttribute(name = "primaryKey")
    private HibernatePrimaryKeyType primaryKeyType;

    @XmlAttribute
    private String sqlType;

    // Wrapper types so an absent attribute stays null instead of turning into 0.
    @XmlAttribute
    private Integer length;

    @XmlAttribute
    private Integer decimalDigits;

    // No-argument constructor used by JAXB when unmarshalling.
    public HibernateColumn() {
    }

    public HibernateColumn(String name, String targetTable, boolean nullable, HibernatePrimaryKeyType primaryKeyType, String sqlType, Integer length,
        Integer decimalDigits) {
        this.name = name;
        this.targetTable = targetTable;
        this.nullable = nullable;
        this.primaryKeyType = primaryKeyType;
        this.sqlType = sqlType;
        this.length = length;
        this.decimalDigits = decimalDigits;
    }

    @Override
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getTargetTable() {
        return targetTable;
    }

    public boolean isNullable() {
        return nullable;
    }

    public boolean isPrimaryKey() {
        return primaryKeyType != null;
    }

    public HibernatePrimaryKeyType getPrimaryKeyType() {
        return primaryKeyType;
    }

    public void setPrimaryKeyType(HibernatePrimaryKeyType primaryKeyType) {
        this.primaryKeyType = primaryKeyType;
    }

    public Integer getLength() {
        return length;
    }

    public Integer getDecimalDigits() {
        return decimalDigits;
    }

    public String getSqlType() {
        return sqlType;
    }

    // Returns null while no index name has been set.
    public String getForeignKeyIndexName() {
        if (indexName != null) {
            return indexName.getName();
        }
        return null;
    }

    public void setIndexName(HibernateIndexName indexName) {
        this.indexName = indexName;
    }
}
