package com.brirenex.commons.formula;

import java.util.Set;

/**
 * Something that uses fields, by name.
 */
public interface FieldUser {
    Set<String> getFieldNamesUsed();
}
