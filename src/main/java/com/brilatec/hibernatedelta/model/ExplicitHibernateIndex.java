package com.brilatec.hibernatedelta.model;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.XmlType;

/**
 * An index declared on an entity. name is stored in XML; indexName is transient and is assigned
 * later when no name was given.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(propOrder = { "name", "unique", "columns" })
public class ExplicitHibernateIndex {

    @XmlAttribute
    private String name;

    @XmlTransient
    private HibernateIndexName indexName;

    @XmlAttribute
    private boolean unique;

    @XmlAttribute
    private boolean functional;

    @XmlElementWrapper(name = "columns")
    @XmlElement(name = "column")
    private List<String> columns;

    public ExplicitHibernateIndex() {
    }

    public ExplicitHibernateIndex(String name, boolean unique, boolean functional, List<String> columns) {
        this.name = name;
        this.unique = unique;
        this.functional = functional;
        this.columns = columns;
    }

    /**
     * user defined name of the index
     */
    public String getName() {
        // An explicit name wins over the assigned indexName. Returns null when neither is set, and
        // HibernateIndex keeps that null.
        if (name != null) {
            return name;
        }

        if (indexName != null) {
            return indexName.getName();
        }

        return null;
    }

    /**
     * @return indicates unique index
     */
    public boolean isUnique() {
        return unique;
    }

    /**
     * column names and their order
     */
    public List<String> getColumns() {
        return columns;
    }

    /**
     * If the name of the index is not set it will be calculated (at a later stage) Hibernate likes
     * that. The indexName contains this name.
     */
    public HibernateIndexName getIndexName() {
        return indexName;
    }

    // getName uses this only while name is null.
    public void setIndexName(HibernateIndexName indexName) {
        this.indexName = indexName;
    }

    /**
     * @return indicates function index, which is not valid for unique but might work for unique as
     *         a workaround
     */
    public boolean isFunctional() {
        return functional;
    }

}
