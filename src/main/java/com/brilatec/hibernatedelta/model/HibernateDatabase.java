/*
 * Root of the schema XML: a list of tables under a "tables" wrapper element, with a lookup by
 * table name.
 */
package com.brilatec.hibernatedelta.model;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "database")
@XmlAccessorType(XmlAccessType.FIELD)
public class HibernateDatabase {

    @XmlElementWrapper(name = "tables")
    @XmlElement(name = "table")
    private List<HibernateTable> tables = new ArrayList<>();

    public List<HibernateTable> getTables() {
        return tables;
    }

    /**
     * Case-insensitive linear search returning the first matching table; a missing name throws
     * IllegalArgumentException rather than returning null, so callers need no null check.
     */
    public HibernateTable getTable(String name) {
        for (HibernateTable table : tables) {
            if (table.getName().equalsIgnoreCase(name)) {
                return table;
            }
        }
        throw new IllegalArgumentException("table not found: " + name);
    }

}
