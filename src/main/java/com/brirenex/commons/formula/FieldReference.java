package com.brirenex.commons.formula;

/**
 * Something bound to one field.
 */
public interface FieldReference {
    Field getField();
}
