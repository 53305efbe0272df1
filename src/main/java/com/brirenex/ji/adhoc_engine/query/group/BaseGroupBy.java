/*
 * Holds a query's group fields in a private copied list, along with the owning query. It supplies
 * the storage and the emptiness check behind GroupBy, and subclasses supply the visitor traversal.
 */
package com.brirenex.ji.adhoc_engine.query.group;

import com.brirenex.ji.adhoc_engine.query.AppQuery;
import com.brirenex.ji.adhoc_engine.query.AppQueryAware;
import com.brirenex.ji.adhoc_engine.query.field.QueryGroupField;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public abstract class BaseGroupBy<T extends QueryGroupField> implements GroupBy<T> {

    private AppQuery query;

    private List<T> groupItems;

    public BaseGroupBy() {
    }

    /**
     * The collection is copied, so later changes to the caller's collection are not seen, and null
     * becomes an empty list.
     */
    public BaseGroupBy(Collection<T> groupItems, AppQuery query) {
        this.query = query;
        this.groupItems = groupItems != null
                ? new ArrayList<T>(groupItems) :
                new ArrayList<T>();
    }

    public AppQuery getQuery() {
        return query;
    }

    public void setQuery(AppQuery query) {
        this.query = query;
    }

    @Override
    public List<T> getGroupItems() {
        return groupItems;
    }

    @Override
    public boolean hasGroupItems() {
        // The null check covers the no-argument constructor, which leaves the list unset.
        return groupItems != null && !groupItems.isEmpty();
    }

    public void setGroupItems(Collection<T> groupItems) {
        // The copy fails on null input, and each item receives whatever query is set at the moment
        // of the call.
        this.groupItems = new ArrayList<T>(groupItems);
        AppQueryAware.AppQueryAwareHelper.setQuery(this.groupItems, query);
    }

}
