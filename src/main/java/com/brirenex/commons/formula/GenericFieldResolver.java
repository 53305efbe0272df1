package com.brirenex.commons.formula;

/**
 * Finds fields by name; null when there is none.
 */
public interface GenericFieldResolver<T> {
    T findField(String name);
}
