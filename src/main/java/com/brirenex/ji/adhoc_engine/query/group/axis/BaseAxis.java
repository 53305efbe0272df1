/*
 * Keeps an axis's ordered field list, its optional name and its owning query, and gives subclasses
 * lookup by name or index plus an emptiness check. The constructor sets the query before the first
 * setItems, so items added through setItems always receive it. Because setItems always builds a
 * fresh list, items is never null after construction.
 */
package com.brirenex.ji.adhoc_engine.query.group.axis;

import com.brirenex.ji.adhoc_engine.AppField;
import com.brirenex.ji.adhoc_engine.query.AppQuery;
import com.brirenex.ji.adhoc_engine.query.AppQueryAware;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public abstract class BaseAxis<T extends AppField> implements Axis<T>, AppQueryAware {

    private AppQuery query;
    private GroupAxisName groupAxisName;
    private List<T> items;

    protected BaseAxis(AppQuery query) {
        this.setQuery(query);
        this.setItems(new ArrayList<T>());
    }

    @Override
    public T get(String id) {
        // A null id returns null at once; otherwise a linear scan returns the first item whose
        // getName equals the id, or null if none does.
        if (id == null) {
            return null;
        }
        for (T item : items) {
            if (id.equals(item.getName())) {
                return item;
            }
        }
        return null;
    }

    @Override
    public T get(int index) {
        // An index outside the list throws IndexOutOfBoundsException.
        return items.get(index);
    }

    @Override
    public GroupAxisName getAxisName() {
        return groupAxisName;
    }

    /**
     * Returns this so calls can chain, and subclasses narrow the return type by casting.
     */
    public BaseAxis setAxisName(GroupAxisName axisEnum) {
        this.groupAxisName = axisEnum;
        return this;
    }

    public List<T> getItems() {
        return items;
    }

    public BaseAxis setItems(Collection<T> items) {
        this.items = items == null ? new ArrayList<T>() : new ArrayList<T>(items);
        // The helper receives the caller's collection, whose elements are the same objects as
        // those in the new copy.
        AppQueryAware.AppQueryAwareHelper.setQuery(items, query);
        return this;
    }

    public boolean hasItems() {
        return items != null && !items.isEmpty();
    }

    @Override
    public AppQuery getQuery() {
        return query;
    }

    @Override
    public void setQuery(AppQuery query) {
        // Replacing the query later does not update items that were already set.
        this.query = query;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("BaseAxis{");
        sb.append("groupAxisName=").append(groupAxisName);
        sb.append(", items=").append(items);
        sb.append('}');
        return sb.toString();
    }
}
