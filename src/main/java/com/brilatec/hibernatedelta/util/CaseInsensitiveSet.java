/*
 * Stores each string upper-cased with the root locale and upper-cases each query the same way.
 * This way BOOK, book and Book all match, independent of the default locale.
 */
package com.brilatec.hibernatedelta.util;

import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * A set of strings whose contains ignores case.
 */
public class CaseInsensitiveSet {

    private final Set<String> values = new HashSet<>();

    public CaseInsensitiveSet(Set<String> values) {
        for (String value : values) {
            this.values.add(value.toUpperCase(Locale.ROOT));
        }
    }

    public boolean contains(String value) {
        return values.contains(value.toUpperCase(Locale.ROOT));
    }
}
