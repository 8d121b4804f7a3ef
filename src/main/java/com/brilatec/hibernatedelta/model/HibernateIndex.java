/*
 * Index description built from a name, a type and an ordered column list; only getters are
 * exposed.
 */
package com.brilatec.hibernatedelta.model;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class HibernateIndex {

    private String name;

    private HibernateIndexType type;

    private List<String> columns;

    public HibernateIndex(String name, HibernateIndexType type, List<String> columns) {
        // StringUtils.upperCase leaves a null name null, so an index without a name can still be
        // built.
        this.name = StringUtils.upperCase(name);
        this.type = type;
        this.columns = columns;
    }

    /**
     * name is always upper case
     */
    public String getName() {
        return name;
    }

    public HibernateIndexType getType() {
        return type;
    }

    public List<String> getColumns() {
        return columns;
    }
}
