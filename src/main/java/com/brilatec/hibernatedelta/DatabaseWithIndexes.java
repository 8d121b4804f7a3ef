package com.brilatec.hibernatedelta;

import com.brilatec.hibernatedelta.model.HibernateDatabase;
import com.brilatec.hibernatedelta.model.HibernateIndexNames;

/**
 * datastructure for the new committed target database.
 */
public class DatabaseWithIndexes {

    private final HibernateDatabase database;

    private final HibernateIndexNames indexNames;

    public DatabaseWithIndexes(HibernateDatabase database, HibernateIndexNames indexNames) {
        this.database = database;
        this.indexNames = indexNames;

        // Constructing this object also hands the pair to IndexIdFactory.setIndexNames, so each
        // new instance registers its own database and index names there.
        IndexIdFactory.setIndexNames(database, indexNames);
    }

    public HibernateDatabase getDatabase() {
        return database;
    }

    /**
     * indexNames for the new committed target database, maintained for getting the right index name on new indexes
     */
    public HibernateIndexNames getIndexNames() {
        return indexNames;
    }
}
