// Stands in for the Firebase components Dependency (required, setOf).
package com.google.firebase.components;

/**
 * Unlike Firebase's Dependency, this stub keeps only the type and a set flag, with no optional
 * kind or injection kind.
 */
public final class Dependency {
    final Class<?> type;
    final boolean set;

    private Dependency(Class<?> type, boolean set) {
        this.type = type;
        this.set = set;
    }

    public static Dependency required(Class<?> type) {
        return new Dependency(type, false);
    }

    public static Dependency setOf(Class<?> type) {
        return new Dependency(type, true);
    }
}
