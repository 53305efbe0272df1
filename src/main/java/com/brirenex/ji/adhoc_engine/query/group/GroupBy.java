/*
 * Contract for a query's grouping section: it exposes the group fields, reports whether any exist,
 * and lets a visitor walk them.
 */
package com.brirenex.ji.adhoc_engine.query.group;

import com.brirenex.ji.adhoc_engine.query.AppQueryAware;
import com.brirenex.ji.adhoc_engine.query.ast.QueryVisitor;
import com.brirenex.ji.adhoc_engine.query.field.QueryGroupField;

import java.util.List;

public interface GroupBy<T extends QueryGroupField> extends AppQueryAware {

    List<T> getGroupItems();

    boolean hasGroupItems();

    void accept(QueryVisitor visitor);
}
