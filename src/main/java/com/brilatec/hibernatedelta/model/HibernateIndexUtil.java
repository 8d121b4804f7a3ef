/*
 * Derives one table's index list: explicit indexes, then the primary key, then one index per
 * remaining foreign key column, finally dropping any index whose columns are a strict prefix of
 * another's. The foreign key column list is shared state; each step removes the columns it covers,
 * so step order decides which index a foreign key lands in.
 */
package com.brilatec.hibernatedelta.model;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.List;

public class HibernateIndexUtil {

    private HibernateIndexUtil() {
    }

    public static List<HibernateIndex> getIndexes(HibernateTable table) {
        List<HibernateIndex> result = new ArrayList<>();

        List<String> pkColumns = new ArrayList<>();
        List<String> fkColumns = new ArrayList<>();

        for (HibernateColumn column : table.getColumns()) {
            if (column.getTargetTable() != null) {
                fkColumns.add(column.getName());
            }
            if (column.isPrimaryKey()) {
                pkColumns.add(column.getName());
            }
        }

        //
        // the explicit indexes first
        //

        for (ExplicitHibernateIndex index : table.getExplicitIndexes()) {
            //
            // In hibernate you cannot define a composite Index that contains a foreign key just add
            // the FK to the index. It will be used for queries by the optimizer as expected by the
            // DBA
            //
            result.add(new HibernateIndex(index.getName(), getIndexType(fkColumns, index), index.getColumns()));
        }

        //
        // prepare primary key
        //
        if (!pkColumns.isEmpty()) {
            // The primary key index is always named by the table prefix plus "0".
            String firstColumn = pkColumns.get(0);
            String pkIndexName = table.getIndexPrefix() + "0";

            // Only a one-column primary key that is still listed as a foreign key merges; if an
            // explicit index already took that column out of fkColumns, PRIMARY_KEY is used.
            if (pkColumns.size() == 1 && fkColumns.contains(firstColumn)) {
                fkColumns.remove(firstColumn);
                table.getColumn(firstColumn).setIndexName(new HibernateIndexName(pkIndexName, table.getName(), ImmutableList.of(firstColumn)));
                result.add(new HibernateIndex(pkIndexName, HibernateIndexType.JOINED_PRIMARY_KEY, pkColumns));
            } else {
                result.add(new HibernateIndex(pkIndexName, HibernateIndexType.PRIMARY_KEY, pkColumns));
            }
        }

        //
        // remaining fks
        //
        for (String fkColumn : fkColumns) {
            // The name comes from the column and is null unless an index name was set on it
            // earlier.
            HibernateColumn hibernateColumn = table.getColumn(fkColumn);

            result.add(new HibernateIndex(hibernateColumn.getForeignKeyIndexName(), HibernateIndexType.FOREIGN_KEY, ImmutableList.of(fkColumn)));
        }

        // Example: a primary key [ID] is dropped when an explicit index [ID, NAME] exists; lists
        // of equal length never dominate each other, so duplicates both remain.
        filterDominatedIndexes(result);

        return result;
    }

    private static void filterDominatedIndexes(List<HibernateIndex> indexes) {
        // Iterates a copy so removal is safe; each index is also compared with itself, which never
        // matches because the sizes are equal.
        for (HibernateIndex index : Lists.newArrayList(indexes)) {
            if (isDominated(indexes, index)) {
                indexes.remove(index);
            }
        }
    }

    private static boolean isDominated(List<HibernateIndex> indexes, HibernateIndex index) {
        for (HibernateIndex longer : indexes) {
            if (isDominated(index.getColumns(), longer.getColumns())) {
                return true;
            }
        }
        return false;
    }

    private static boolean isDominated(List<String> loser, List<String> winner) {
        if (loser.size() >= winner.size()) {
            return false;
        }

        for (int i = 0; i < loser.size(); i++) {
            if (!loser.get(i).equalsIgnoreCase(winner.get(i))) {
                return false;
            }
        }

        return true;
    }

    private static HibernateIndexType getIndexType(List<String> fkColumns, ExplicitHibernateIndex index) {
        // Requires at least one column; a first column that is a foreign key is removed from
        // fkColumns so it gets no separate index later.
        if (fkColumns.contains(index.getColumns().get(0))) {
            fkColumns.remove(index.getColumns().get(0));
            return index.isUnique() ? HibernateIndexType.UNIQUE_FOREIGN_KEY : HibernateIndexType.FOREIGN_KEY;
        }

        if (!index.isUnique()) {
            return HibernateIndexType.NON_UNIQUE;
        }

        return index.isFunctional() ? HibernateIndexType.FUNCTIONAL_UNIQUE : HibernateIndexType.UNIQUE;
    }

}
