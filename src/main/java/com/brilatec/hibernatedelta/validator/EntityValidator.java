/*
 * Builds the XML data model by reflection over the entity classes. verify reads the committed
 * index names and adds a HibernateTable for each table class that is not a virtual root; the index
 * names are returned as read. For each table, addTable gathers inherited and single-table subclass
 * fields into columns, and adds a key column to a JOINED parent, function indexes and unique
 * constraints. Join tables are added as tables of their own. The database field collects every
 * table across calls, so one instance serves one verify run.
 */
package com.brilatec.hibernatedelta.validator;

import static com.brilatec.hibernatedelta.validator.HibernateValidator.getFullName;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.brilatec.hibernatedelta.DatabaseWithIndexes;
import com.brilatec.hibernatedelta.SqlType;
import com.brilatec.hibernatedelta.model.ExplicitHibernateIndex;
import com.brilatec.hibernatedelta.model.FunctionIndex;
import com.brilatec.hibernatedelta.model.FunctionIndexes;
import com.brilatec.hibernatedelta.model.HibernateColumn;
import com.brilatec.hibernatedelta.model.HibernateDatabase;
import com.brilatec.hibernatedelta.model.HibernateIndexNames;
import com.brilatec.hibernatedelta.model.HibernateModelUtil;
import com.brilatec.hibernatedelta.model.HibernateTable;
import com.brilatec.hibernatedelta.model.VirtualRootTable;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.persistence.AttributeOverrides;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.InheritanceType;
import javax.persistence.JoinColumn;
import javax.persistence.JoinTable;
import javax.persistence.Table;
import javax.persistence.Transient;
import javax.persistence.UniqueConstraint;
import javax.xml.bind.JAXB;

import org.apache.commons.lang3.StringUtils;

/**
 * Builds the data model from the entity classes. Each mapping passes the checks of
 * HibernateFieldFactory, HibernateDataTypeFactory and HibernateModelUtil, whose exceptions end the
 * run.
 */
public class EntityValidator {

    private final HibernateDatabase database = new HibernateDatabase();

    public DatabaseWithIndexes verify(ImmutableList<Class<?>> entityClasses, URL indexNames) {
        // The index names are only read here and passed on unchanged.
        final HibernateIndexNames hibernateIndexNames = JAXB.unmarshal(indexNames, HibernateIndexNames.class);

        for (Class<?> entityClass : entityClasses) {
            // A root carrying VirtualRootTable only lends its name to the sequence of its subclasses.
            if (HibernateModelUtil.isTableClass(entityClass) && entityClass.getAnnotation(VirtualRootTable.class) == null) {
                // Tables are added in the order of entityClasses. A join table follows the table
                // that owns it.
                addTable(entityClass, entityClasses);
            }
        }

        return new DatabaseWithIndexes(database, hibernateIndexNames);
    }

    private void addTable(Class<?> tableClass, List<Class<?>> entityClasses) {
        String tableName = HibernateModelUtil.getTableName(tableClass);
        HibernateModelUtil.checkColumnOrTableName(tableClass.getName(), tableName, "table name");

        HibernateTable table = new HibernateTable(tableName, HibernateModelUtil.getSequenceName(tableClass));
        // The table is added before its columns are filled, so join tables made while filling it
        // come after it.
        database.getTables().add(table);

        // The fields of the class and its superclasses, up to an entity parent with a table of its
        // own (JOINED), whose table the primary key then refers to.
        List<Class<?>> fieldOwners = new ArrayList<>();
        // do-while keeps the table class itself even when it has its own table. For example, C
        // extends B extends A, with A a JOINED entity: the owners are C and B, and type stops at
        // A.
        Class<?> type = tableClass;
        do {
            fieldOwners.add(type);
            type = type.getSuperclass();
        } while (type != null && !hasOwnTable(type));

        // A child of a JOINED parent gets the parent's id as a non-null column targeting the
        // parent's table. Its key is thus also a foreign key to the parent.
        if (type != null) {
            HibernateColumn id = getPrimaryKey(type);
            table.getColumns().add(new HibernateColumn(id.getName(), HibernateModelUtil.getTableName(type), false, id.getPrimaryKeyType(), id.getSqlType(),
                id.getLength(), id.getDecimalDigits()));
        }

        // Reversing puts superclass fields first, so columns run from the top of the hierarchy
        // down.
        for (Class<?> fieldOwner : Lists.reverse(fieldOwners)) {
            addColumns(table, tableClass, fieldOwner.getDeclaredFields(), tableClass);
        }

        // A SINGLE_TABLE root also holds the fields of its subclasses, which target the subclass
        // and so come out nullable.
        for (Class<?> entityClass : entityClasses) {
            // Every other class mapped into this table adds its own declared fields, with itself
            // as target.
            if (!entityClass.equals(tableClass) && HibernateModelUtil.getTableClass(entityClass).equals(tableClass)) {
                addColumns(table, tableClass, entityClass.getDeclaredFields(), entityClass);
            }
        }

        FunctionIndexes functionIndexes = tableClass.getAnnotation(FunctionIndexes.class);
        if (functionIndexes != null) {
            for (FunctionIndex functionIndex : functionIndexes.value()) {
                HibernateModelUtil.checkFunctionalIndexColumnNames(tableClass.getName(), functionIndex.columnNames());
                // Function index columns are checked by checkFunctionalIndexColumnNames, not by
                // checkColumnNames.
                table.getExplicitIndexes().add(new ExplicitHibernateIndex(functionIndex.name(), functionIndex.unique(), true, Arrays.asList(functionIndex.columnNames())));
            }
        }

        Table tableAnnotation = tableClass.getAnnotation(Table.class);
        if (tableAnnotation != null) {
            for (UniqueConstraint uniqueConstraint : tableAnnotation.uniqueConstraints()) {
                HibernateModelUtil.checkColumnNames(tableClass.getName(), uniqueConstraint.columnNames(), "unique constraint");
                // trimToNull turns the blank default name into null. IndexIdFactory then gives the
                // constraint a generated name.
                table.getExplicitIndexes().add(new ExplicitHibernateIndex(StringUtils.trimToNull(uniqueConstraint.name()), true, false, Arrays.asList(uniqueConstraint.columnNames())));
            }
        }
    }

    private static boolean hasOwnTable(Class<?> type) {
        // Both checks must hold: an Entity that is not JOINED shares its table.
        return type.getAnnotation(Entity.class) != null && HibernateModelUtil.getInheritance(type) == InheritanceType.JOINED;
    }

    private void addColumns(HibernateTable table, Class<?> tableClass, Field[] fields, Class<?> target) {
        for (Field field : fields) {
            // Static and transient fields, and fields annotated with Transient, never become
            // columns.
            if (Modifier.isStatic(field.getModifiers()) || Modifier.isTransient(field.getModifiers()) || field.getAnnotation(Transient.class) != null) {
                continue;
            }

            HibernateField hibernateField = createHibernateField(field, target);
            // A field without a column adds a join table only when it carries JoinTable; any other
            // such field is skipped.
            if (hibernateField == null) {
                if (field.getAnnotation(JoinTable.class) != null) {
                    addJoinTable(field, table, tableClass);
                }
                continue;
            }

            HibernateColumn column = createColumn(field, hibernateField, target);
            table.getColumns().add(column);
            if (hibernateField.isUnique()) {
                // A unique field adds an unnamed unique constraint on its one column, which
                // IndexIdFactory names later.
                table.getExplicitIndexes().add(new ExplicitHibernateIndex(null, true, false, ImmutableList.of(column.getName())));
            }
        }
    }

    /**
     * @return null for a field that owns no column
     */
    private HibernateField createHibernateField(Field field, Class<?> target) {
        // For a foreign key field, the referenced table's id column is passed along; for other
        // fields null is passed.
        return HibernateFieldFactory.createHibernateField(field, getPrimaryKeyOfReferencedTable(field), target, target.getAnnotation(AttributeOverrides.class));
    }

    private static HibernateColumn createColumn(Field field, HibernateField hibernateField, Class<?> target) {
        HibernateModelUtil.checkColumnOrTableName(target.getName(), hibernateField.getPhysicalName(), getFullName(field));

        // Only a foreign key column records a target table. That target is what IndexIdFactory
        // later checks for.
        String targetTable = hibernateField.isForeignKey() ? HibernateModelUtil.getTableName(getReferencedTableClass(field)) : null;
        HibernateDataType dataType = hibernateField.getDataType();
        return new HibernateColumn(hibernateField.getPhysicalName(), targetTable, hibernateField.isNullable(), hibernateField.getPrimaryKeyType(),
            new SqlType(dataType.getSqlType()).getName(), dataType.getLength(), dataType.getDecimalDigits());
    }

    /**
     * The table class that a ManyToOne or OneToOne field refers to; null for other fields and for
     * a type that is no entity, which HibernateFieldFactory then refuses.
     */
    private static Class<?> getReferencedTableClass(Field field) {
        // getTableRootClass is checked first so that getTableClass is only called for a type
        // inside an entity hierarchy.
        if (HibernateFieldFactory.isForeignKey(field) && HibernateModelUtil.getTableRootClass(field.getType()) != null) {
            return HibernateModelUtil.getTableClass(field.getType());
        }
        return null;
    }

    private HibernateColumn getPrimaryKeyOfReferencedTable(Field field) {
        Class<?> referencedTableClass = getReferencedTableClass(field);
        return referencedTableClass == null ? null : getPrimaryKey(referencedTableClass);
    }

    /**
     * The id column of a table class, from the first id field of the class or its superclasses.
     */
    private HibernateColumn getPrimaryKey(Class<?> tableClass) {
        // The table class is passed as target even for an inherited id field, so the table class's
        // AttributeOverrides apply. The method returns null when no class up the chain has an Id
        // field.
        for (Class<?> type = tableClass; type != null; type = type.getSuperclass()) {
            for (Field field : type.getDeclaredFields()) {
                if (field.getAnnotation(Id.class) != null) {
                    return createColumn(field, createHibernateField(field, tableClass), tableClass);
                }
            }
        }
        return null;
    }

    /**
     * The owning side of a OneToMany or ManyToMany: a table of two NOT NULL foreign keys, to the
     * owner's table and to the target's table.
     */
    private void addJoinTable(Field field, HibernateTable ownerTable, Class<?> ownerClass) {
        JoinTable joinTable = field.getAnnotation(JoinTable.class);
        HibernateModelUtil.checkColumnOrTableName(ownerClass.getName(), joinTable.name(), getFullName(field));

        Class<?> targetClass = HibernateModelUtil.getTableClass(HibernateFieldFactory.getTargetType(field));

        // A join table has no sequence.
        HibernateTable table = new HibernateTable(joinTable.name(), null);
        // Only the first join column and the first inverse join column are read.
        table.getColumns().add(createJoinColumn(field, joinTable.joinColumns()[0], ownerTable.getName(), getPrimaryKey(ownerClass)));
        table.getColumns().add(createJoinColumn(field, joinTable.inverseJoinColumns()[0], HibernateModelUtil.getTableName(targetClass), getPrimaryKey(targetClass)));
        database.getTables().add(table);
    }

    private static HibernateColumn createJoinColumn(Field field, JoinColumn joinColumn, String targetTable, HibernateColumn primaryKey) {
        HibernateModelUtil.checkColumnOrTableName(field.getDeclaringClass().getName(), joinColumn.name(), getFullName(field));
        // A join column is never nullable and has no primary key type. It copies type, length and
        // scale from the referenced id, so both sides of the key match.
        return new HibernateColumn(joinColumn.name(), targetTable, false, null, primaryKey.getSqlType(), primaryKey.getLength(), primaryKey.getDecimalDigits());
    }
}
