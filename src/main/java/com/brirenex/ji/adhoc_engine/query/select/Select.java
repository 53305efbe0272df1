package com.brirenex.ji.adhoc_engine.query.select;

import com.google.common.base.Optional;
import com.brirenex.ji.adhoc_engine.AppField;
import com.brirenex.ji.adhoc_engine.query.AppQueryAware;
import com.brirenex.ji.adhoc_engine.query.ast.QueryVisitor;

import java.util.List;

/**
 * Represents a select clause.
 *
 * @param <F> type of the selected fields
 */
public interface Select<F extends AppField> extends AppQueryAware {
    /**
     * Get a field given its position.
     */
    F getField(int index);
    /**
     * Get a field given its id
     */
    Optional<F> getField(String id);
    /**
     * Get all fields
     */
    List<F> getFields();

    /**
     * Accept a visitor
     */
    void accept(QueryVisitor visitor);

    /**
     * FlatSelect starts as REGULAR. Only the four-argument constructor or setType changes it, and
     * null is stored as given.
     */
    enum SelectType {
        REGULAR,
        DISTINCT
    }
}
