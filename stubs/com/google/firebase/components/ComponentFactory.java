// Stands in for the Firebase components ComponentFactory (create).
package com.google.firebase.components;

public interface ComponentFactory<T> {
    T create(ComponentContainer container);
}
