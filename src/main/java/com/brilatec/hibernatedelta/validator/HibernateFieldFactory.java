/*
 * Validates the JPA association, fetch, cascade, cache and column annotations of a reflected
 * entity field, then turns it into a HibernateField. createHibernateField runs its checks in a
 * fixed order: association nullable/unique and cache rules, mappedBy or join table, lazy fetching,
 * the virtual-column exit, then cascades. After that it derives the column name, nullability,
 * uniqueness, key kind and data type, the last through HibernateDataTypeFactory. Rule violations
 * throw IllegalStateException, and type problems surface as IllegalArgumentException from the type
 * factory.
 */
package com.brilatec.hibernatedelta.validator;

import static com.brilatec.hibernatedelta.validator.HibernateValidator.getFullName;

import com.google.common.base.Objects;
import com.google.common.collect.ImmutableSet;
import com.brilatec.hibernatedelta.model.HibernateColumn;
import com.brilatec.hibernatedelta.model.HibernateModelUtil;
import com.brilatec.hibernatedelta.model.HibernatePrimaryKeyType;

import java.lang.reflect.Field;
import java.lang.reflect.ParameterizedType;
import java.util.Arrays;
import java.util.Collection;
import java.util.Map;
import java.util.Set;

import javax.persistence.AttributeOverride;
import javax.persistence.AttributeOverrides;
import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.JoinTable;
import javax.persistence.ManyToMany;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.OneToOne;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.hibernate.annotations.Cache;

public class HibernateFieldFactory {
    /**
     * A OneToOne cascade must be empty or exactly {REMOVE}. A OneToMany cascade must be exactly
     * {REMOVE}.
     */
    private static final CascadeType[] ALLOWED_CASCADE_TYPES = new CascadeType[] {CascadeType.REMOVE};
    /**
     * Keys are the declaring class name, a dot and the field name. Matching fields skip every
     * cascade check.
     */
    private static final Set<String> CASCADE_OVERRIDES = ImmutableSet.of("com.bookpac.server.archive.storage.metastorages.notification.CatalogDocumentWatch.source");

    private HibernateFieldFactory() {
    }

    /**
     * Returns null for fields that own no column. foreignKeyTargetTablePrimaryKey supplies the
     * foreign key column's name suffix and its type. target decides whether NOT NULL is allowed at
     * all, and attributeOverrides can rename the column.
     */
    public static HibernateField createHibernateField(Field field, HibernateColumn foreignKeyTargetTablePrimaryKey, Class<?> target, AttributeOverrides attributeOverrides) {
    	if (isAssociation(field)) {
    	    // The declared values are non-null only for unique = true or nullable = false, so
    	    // plain @Column or @JoinColumn defaults pass.
    	    if ((getDeclaredUnique(field) != null) || (getDeclaredNullable(field) != null)) {
        		throw new IllegalStateException("nullable and unique may not be defined on associations: " + getFullName(field));
        	}
            assertCacheConsistency(field);
    	}

    	if (isMissingMappedBy(field)) {
            throw new IllegalStateException("OneToMany without mappedBy: " + getFullName(field));
    	}

        if (isNotLazy(field)) {
            throw new IllegalStateException("field is not fetched lazy: " + getFullName(field));
        }

        // ManyToMany, OneToMany and mappedBy OneToOne fields have no column in this entity's
        // table. They return null here and may not name a join column.
        if (isVirtualColumn(field)) {
        	if (field.getAnnotation(JoinColumn.class) != null && StringUtils.isNotBlank(field.getAnnotation(JoinColumn.class).name())) {
        		throw new IllegalStateException("mapped field attempting to set join column name: " + getFullName(field));
        	}
        	return null;
        }

        if (hasIllegalCascade(field)) {
            throw new IllegalStateException("illegal cascade: " + field);
        }

        return new HibernateField(getPhysicalName(field, foreignKeyTargetTablePrimaryKey, attributeOverrides), isNullable(field, target), isUnique(field), isForeignKey(field), getPrimaryKeyType(field), HibernateDataTypeFactory.create(field, foreignKeyTargetTablePrimaryKey));
    }

    private static void assertCacheConsistency(Field field) {
        boolean associationIsCached = field.getAnnotation(Cache.class) != null;
        // Maps count as collections here, so they may be cached.
        boolean isCollection = Collection.class.isAssignableFrom(field.getType()) || Map.class.isAssignableFrom(field.getType());
        if (isCollection) {
            boolean entityIsCached = field.getDeclaringClass().getAnnotation(Cache.class) != null;
            if (associationIsCached && !entityIsCached) {
                throw new IllegalStateException("collection is cached but entity is not: " + getFullName(field));
            }
            // For collections this is the element type; for maps it is the value type.
            boolean targetIsCached = getTargetType(field).getAnnotation(Cache.class) != null;
            if (associationIsCached != targetIsCached) {
                throw new IllegalStateException("association must be cached exactly when the target is cached: " + getFullName(field));
            }
        } else {
            if (associationIsCached) {
                throw new IllegalStateException("only collections may be cached: " + getFullName(field));
            }
        }
    }

    /**
     * Expects collection and map fields to have a generic type with concrete class arguments. The
     * value type, argument 1, is taken for maps and the element type, argument 0, for collections;
     * other fields return their own type.
     */
    static Class<?> getTargetType(Field field) {
        Class<?> type = field.getType();
        if (Map.class.isAssignableFrom(type)) {
            ParameterizedType genericType = (ParameterizedType) field.getGenericType();
            return (Class<?>) genericType.getActualTypeArguments()[1];
        } else if (Collection.class.isAssignableFrom(type)) {
            ParameterizedType genericType = (ParameterizedType) field.getGenericType();
            return (Class<?>) genericType.getActualTypeArguments()[0];
        } else {
            return field.getType();
        }
    }

    private static boolean hasIllegalCascade(Field field) {
        // An exempt field is accepted even when it has no association annotation.
        if (CASCADE_OVERRIDES.contains(field.getDeclaringClass().getName() + "." + field.getName())) {
            return false;
        } else if (field.getAnnotation(OneToOne.class) != null) {
            OneToOne oneToOne = field.getAnnotation(OneToOne.class);
            return ArrayUtils.isNotEmpty(oneToOne.cascade()) && !Arrays.equals(ALLOWED_CASCADE_TYPES, oneToOne.cascade());
        } else if (field.getAnnotation(ManyToOne.class) != null) {
            ManyToOne manyToOne = field.getAnnotation(ManyToOne.class);
            return ArrayUtils.isNotEmpty(manyToOne.cascade());
        } else if (field.getAnnotation(ManyToMany.class) != null) {
            ManyToMany manyToMany = field.getAnnotation(ManyToMany.class);
            return ArrayUtils.isNotEmpty(manyToMany.cascade());
        } else if (field.getAnnotation(OneToMany.class) != null) {
            OneToMany oneToMany = field.getAnnotation(OneToMany.class);
            // An empty cascade fails this check, so every OneToMany must cascade REMOVE and
            // nothing else.
            return !Arrays.equals(ALLOWED_CASCADE_TYPES, oneToMany.cascade());
        }
        return false;
    }

    private static boolean isAssociation(Field field) {
        return field.getAnnotation(OneToOne.class) != null || field.getAnnotation(ManyToMany.class) != null || field.getAnnotation(OneToMany.class) != null || field.getAnnotation(ManyToOne.class) != null;
    }

    private static boolean isVirtualColumn(Field field) {
    	OneToOne oneToOne = field.getAnnotation(OneToOne.class);
        return field.getAnnotation(ManyToMany.class) != null || field.getAnnotation(OneToMany.class) != null || (oneToOne != null && StringUtils.isNotBlank(oneToOne.mappedBy()));
    }

    private static String getPhysicalName(Field field, HibernateColumn foreignKeyTargetTablePrimaryKey, AttributeOverrides attributeOverrides) {
        String declaredColumnName = getDeclaredName(field, attributeOverrides);
        if (StringUtils.isNotBlank(declaredColumnName)) {
            return declaredColumnName;
        }

        if (isForeignKey(field)) {
            Class<?> rootClass = HibernateModelUtil.getTableRootClass(field.getType());
            if (rootClass == null) {
                throw new IllegalStateException("non AbstractEntity class used in associations " + getFullName(field));
            }
            return field.getName() + "_" + foreignKeyTargetTablePrimaryKey.getName();
        } else {
            return field.getName();
        }
    }

    private static String getDeclaredName(Field field, AttributeOverrides attributeOverrides) {
        if (attributeOverrides != null) {
            for (AttributeOverride attributeOverride : attributeOverrides.value()) {
                // The match ignores case, and an override wins over the field's own @Column name.
                if (field.getName().equalsIgnoreCase(attributeOverride.name())) {
                    return attributeOverride.column().name();
                }
            }
        }

        // An empty @Column name is returned as is; the caller's isNotBlank check then falls back
        // to the derived name.
        Column column = field.getAnnotation(Column.class);
        if (column != null) {
            return column.name();
        }
        if (field.getAnnotation(JoinColumn.class) != null) {
            return field.getAnnotation(JoinColumn.class).name();
        }

        return null;
    }


    static boolean isForeignKey(Field field) {
        return field.getAnnotation(ManyToOne.class) != null || field.getAnnotation(OneToOne.class) != null;
    }

    /**
     * When target is not a table class, every column is forced nullable, whatever was declared.
     */
    private static boolean isNullable(Field field, Class<?> target) {
        boolean nullable = shouldBeNullable(field, target);
        if (!canBeNotNull(target)) {
            nullable = true;
        }
        return nullable;
    }

    private static boolean shouldBeNullable(Field field, Class<?> target) {
        Boolean declaredNullable = getDeclaredNullable(field);
        if (isPrimitiveNonNull(field, target) || getPrimaryKeyType(field) != null) {
            assertDeclaredNullable(field, declaredNullable);
            return false;
        }
        OneToOne oneToOne = field.getAnnotation(OneToOne.class);
        if (oneToOne != null) {
            assertDeclaredNullable(field, declaredNullable);
            return oneToOne.optional();
        }

        ManyToOne manyToOne = field.getAnnotation(ManyToOne.class);
        if (manyToOne != null) {
            assertDeclaredNullable(field, declaredNullable);
            return manyToOne.optional();
        }

        return Objects.firstNonNull(declaredNullable, true);
    }

    private static boolean isPrimitiveNonNull(Field field, Class<?> target) {
        return field.getType().isPrimitive() && canBeNotNull(target);
    }

    private static boolean canBeNotNull(Class<?> target) {
        return HibernateModelUtil.isTableClass(target);
    }

    private static void assertDeclaredNullable(Field field, Boolean declaredNullable) {
        if (declaredNullable != null) {
            throw new IllegalStateException("not null not allowed: " + getFullName(field));
        }
    }

    private static Boolean getDeclaredNullable(Field field) {
        Column column = field.getAnnotation(Column.class);
        if (column != null) {
            return column.nullable()?null:false;
        }

        JoinColumn joinColumn = field.getAnnotation(JoinColumn.class);
        if (joinColumn != null) {
            return joinColumn.nullable()?null:false;
        }

        return null;
    }

    /**
     * A OneToOne column is always unique, so declaring unique = true on it is an error.
     */
    private static boolean isUnique(Field field) {
    	Boolean declaredUnique = getDeclaredUnique(field);
        if (field.getAnnotation(OneToOne.class) != null) {
        	if (declaredUnique != null) {
                throw new IllegalStateException("unique not allowed: " + getFullName(field));
            }
            return true;
        }
        return Objects.firstNonNull(declaredUnique, false);
    }

	private static Boolean getDeclaredUnique(Field field) {
		Column column = field.getAnnotation(Column.class);
        if (column != null) {
            // Returns true only when unique = true is declared, and null otherwise, so callers can
            // tell an explicit declaration from the default.
            return column.unique()?true:null;
        }

        JoinColumn joinColumn = field.getAnnotation(JoinColumn.class);
        if (joinColumn != null) {
            return joinColumn.unique()?true:null;
        }

        return null;
	}

    static HibernatePrimaryKeyType getPrimaryKeyType(Field field) {
        Id id = field.getAnnotation(Id.class);
        if (id != null) {
            return field.getAnnotation(GeneratedValue.class) != null ?HibernatePrimaryKeyType.GENERATED:HibernatePrimaryKeyType.ASSIGNED;
        }
        return null;
    }

    private static boolean isMissingMappedBy(Field field) {
		OneToMany oneToMany = field.getAnnotation(OneToMany.class);
		if (oneToMany != null) {
			return field.getAnnotation(JoinTable.class) == null && StringUtils.isBlank(oneToMany.mappedBy());
		}
		
		ManyToMany manyToMany = field.getAnnotation(ManyToMany.class);
		if (manyToMany != null) {
			return field.getAnnotation(JoinTable.class) == null && StringUtils.isBlank(manyToMany.mappedBy());
		}
		
		return false;
	}

    /**
     * Every association must fetch LAZY. ManyToOne and OneToOne default to EAGER in JPA, so they
     * must set fetch explicitly.
     */
    private static boolean isNotLazy(Field field) {
        ManyToOne manyToOne = field.getAnnotation(ManyToOne.class);
        if (manyToOne != null) {
            return !FetchType.LAZY.equals(manyToOne.fetch());
        }
        OneToMany oneToMany = field.getAnnotation(OneToMany.class);
        if (oneToMany != null) {
            return !FetchType.LAZY.equals(oneToMany.fetch());
        }
        ManyToMany manyToMany = field.getAnnotation(ManyToMany.class);
        if (manyToMany != null) {
            return !FetchType.LAZY.equals(manyToMany.fetch());
        }
        OneToOne oneToOne = field.getAnnotation(OneToOne.class);
        if (oneToOne != null) {
            return !FetchType.LAZY.equals(oneToOne.fetch());
        }
        return false;
    }
}
