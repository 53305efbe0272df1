/*
 * Exposes a readable and writable identifier of generic type T.
 */
package com.brirenex.ji.adhoc_engine.model;

public interface Identifiable<T> {
    T getId();
    void setId(T id);
}
