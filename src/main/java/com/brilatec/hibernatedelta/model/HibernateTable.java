/*
 * The table is mapped by JAXB through its fields: name and sequenceName as attributes, columns and
 * indexes as wrapped lists. The lists start empty, and the getters return them live.
 * EntityValidator fills a new table by adding to them, and IndexIdFactory later sets names on
 * their entries.
 */
package com.brilatec.hibernatedelta.model;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlType;

/**
 * A table of the XML data model with its columns and the indexes declared on its entity.
 */
@XmlType(propOrder = { "name", "sequenceName", "columns", "explicitIndexes" })
@XmlAccessorType(XmlAccessType.FIELD)
public class HibernateTable {

    @XmlAttribute
    private String name;

    // Null when the id of the table is not generated.
    @XmlAttribute
    private String sequenceName;

    // getColumns returns this list itself, so adding through the getter changes the table.
    @XmlElementWrapper(name = "columns")
    @XmlElement(name = "column")
    private List<HibernateColumn> columns = new ArrayList<>();

    @XmlElementWrapper(name = "indexes")
    @XmlElement(name = "index")
    private List<ExplicitHibernateIndex> explicitIndexes = new ArrayList<>();

    // JAXB needs this constructor when it reads the model.
    public HibernateTable() {
    }

    public HibernateTable(String name, String sequenceName) {
        this.name = name;
        this.sequenceName = sequenceName;
    }

    public String getName() {
        return name;
    }

    public String getSequenceName() {
        return sequenceName;
    }

    public List<HibernateColumn> getColumns() {
        return columns;
    }

    /**
     * Case-insensitive; a miss throws IllegalArgumentException, like HibernateDatabase.getTable.
     */
    public HibernateColumn getColumn(String name) {
        // When two column names differ only in case, the first one in the list wins.
        for (HibernateColumn column : columns) {
            if (column.getName().equalsIgnoreCase(name)) {
                return column;
            }
        }
        throw new IllegalArgumentException("column not found: " + name + " in table " + this.name);
    }

    public List<ExplicitHibernateIndex> getExplicitIndexes() {
        return explicitIndexes;
    }

    /**
     * E.g. table BOOK gives BOOK_, so its primary key index is BOOK_0.
     */
    public String getIndexPrefix() {
        // The name must not be null. For example, table book also gives BOOK_.
        return name.toUpperCase() + "_";
    }
}
