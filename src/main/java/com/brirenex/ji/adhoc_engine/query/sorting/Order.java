/*
 * Sort order contract: a source-field reference and query awareness, plus a direction flag.
 */
package com.brirenex.ji.adhoc_engine.query.sorting;

import com.brirenex.ji.adhoc_engine.query.AppQueryAware;
import com.brirenex.ji.adhoc_engine.query.field.SourceFieldRef;

/**
 * Interface for sorting orders.
 */
public interface Order extends SourceFieldRef, AppQueryAware {
    boolean isAscending();
}
