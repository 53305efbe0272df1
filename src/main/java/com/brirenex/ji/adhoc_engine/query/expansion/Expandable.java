/*
 * Describes a query element that can be switched between expanded and collapsed and that hands
 * back its target through get.
 */
package com.brirenex.ji.adhoc_engine.query.expansion;

import com.brirenex.ji.adhoc_engine.query.AppQueryAware;
import com.brirenex.ji.adhoc_engine.query.field.SourceFieldRef;

public interface Expandable<T> extends SourceFieldRef, AppQueryAware {
    boolean isExpanded();

    void setExpanded(boolean expanded);

    T get();
}
