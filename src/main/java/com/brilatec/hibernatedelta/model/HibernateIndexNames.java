/*
 * Persisted list of index names from the index names XML, each entry directly under the root with
 * no wrapper element, searchable by table and columns or by name.
 */
package com.brilatec.hibernatedelta.model;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import org.apache.commons.lang3.StringUtils;

@XmlRootElement(name = "indexNames")
@XmlAccessorType(XmlAccessType.FIELD)
public class HibernateIndexNames {

    @XmlElement(name = "indexName")
    private List<HibernateIndexName> indexNames = new ArrayList<>();

    public List<HibernateIndexName> getIndexNames() {
        return indexNames;
    }

    /**
     * Columns are joined with commas and compared case-insensitively, so order matters: [A, B]
     * matches a stored A,B or a,b but not B,A; null when nothing matches.
     */
    public HibernateIndexName find(String tableName, List<String> columns) {
        final String names = StringUtils.join(columns, ',');

        for (HibernateIndexName indexName : indexNames) {
            if (indexName.getTableName().equalsIgnoreCase(tableName) && StringUtils.join(indexName.getColumns(), ',').equalsIgnoreCase(names)) {
                return indexName;
            }
        }
        return null;
    }

    /**
     * Case-insensitive; returns the first match or null.
     */
    public HibernateIndexName findByName(String name) {
        for (HibernateIndexName indexName : indexNames) {
            if (indexName.getName().equalsIgnoreCase(name)) {
                return indexName;
            }
        }
        return null;
    }

}
