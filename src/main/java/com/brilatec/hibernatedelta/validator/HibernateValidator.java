/*
 * Static helpers only; the private constructor blocks instances, and getFullName names a field
 * unambiguously by prefixing its declaring class.
 */
package com.brilatec.hibernatedelta.validator;

import java.lang.reflect.Field;

public class HibernateValidator {

    private HibernateValidator() {
    }

    /**
     * The declaring class name, a dot, then the field name, e.g. "com.example.Book.title".
     */
    public static String getFullName(Field field) {
        return field.getDeclaringClass().getName() + "." + field.getName();
    }
}
