/*
 * Holds one committed index name with its table and column names. JAXB reads and writes it through
 * its fields. IndexIdFactory creates new instances and looks existing ones up by table and columns
 * or by name.
 */
package com.brilatec.hibernatedelta.model;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * The committed name of an index, kept for its table and its columns so that the index keeps its
 * name from run to run.
 */
@XmlType(propOrder = { "name", "tableName", "columns" })
@XmlAccessorType(XmlAccessType.FIELD)
public class HibernateIndexName {

    @XmlAttribute
    private String name;

    @XmlAttribute
    private String tableName;

    // Each column is written as a repeated column element after the two attributes.
    @XmlElement(name = "column")
    private List<String> columns;

    // JAXB needs this constructor when it reads the index names.
    public HibernateIndexName() {
    }

    public HibernateIndexName(String name, String tableName, List<String> columns) {
        this.name = name;
        this.tableName = tableName;
        this.columns = columns;
    }

    public String getName() {
        return name;
    }

    public String getTableName() {
        return tableName;
    }

    public List<String> getColumns() {
        return columns;
    }
}
