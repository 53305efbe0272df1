/*
 * Gives access to a referenced field and lets callers read or rename its reference id.
 */
package com.brirenex.ji.adhoc_engine.query.field;

import com.brirenex.ji.adhoc_engine.AppField;

public interface SourceFieldRef {
    AppField getField();

    void setReferenceId(String newRefName);

    String getReferenceId();
}
