package com.brirenex.commons.formula;

/**
 * Finds fields by name, optionally of a kind.
 */
public interface FieldResolver extends GenericFieldResolver<Field> {
    Field findField(String name, Field.Kind kind);
}
