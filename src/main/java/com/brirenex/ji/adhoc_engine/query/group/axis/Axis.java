/*
 * Contract for one grouping axis: a named, ordered list of fields that can be looked up by name or
 * position and walked by a visitor.
 */
package com.brirenex.ji.adhoc_engine.query.group.axis;

import com.brirenex.ji.adhoc_engine.AppField;
import com.brirenex.ji.adhoc_engine.query.ast.QueryVisitor;

import java.util.List;

/**
 *
 * @param <T> - field type.
 */
public interface Axis<T extends AppField>{

    GroupAxisName getAxisName();

    T get(String id);

    T get(int index);

    List<T> getItems();

    boolean hasItems();

    void accept(QueryVisitor visitor);

}
