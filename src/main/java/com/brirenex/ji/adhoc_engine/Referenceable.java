package com.brirenex.ji.adhoc_engine;

import com.brirenex.ji.adhoc_engine.query.field.SourceFieldRef;

import java.util.List;

/**
 * Common interface for elements that can reference source fields
 */
public interface Referenceable {
    /**
     * Lists the source fields this element refers to.
     */
    List<SourceFieldRef> getReferences();
}
