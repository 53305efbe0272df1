/*
 * Builds a component tree for a table view from column and group components that callers make with
 * the static column() and group() helpers and pass to columns() and groups(). build() puts them
 * under a TableComponent and adds it to a new RootComponent, followed by a "filters" collection
 * filled from getFilters() of the base builder.
 */
package com.brirenex.ji.adhoc_engine.view;

import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.brirenex.ji.adhoc_engine.view.field.GroupComponent;
import com.brirenex.ji.adhoc_engine.view.table.ColumnComponent;
import com.brirenex.ji.adhoc_engine.view.table.TableComponent;

import java.util.List;

public class TableComponentBuilder extends ComponentBuilder<TableComponentBuilder, RootComponent> {

    /**
     * Stays null until columns() is called, so build() needs that call first.
     */
    private List<ColumnComponent> columns;
    private List<GroupComponent> groups;

    public TableComponentBuilder() {
    }

    public  RootComponent build() {
        // Columns come first, then groups, in one child list. Both columns() and groups() must be
        // called first, since Iterables.concat rejects null.
        TableComponent tableComponent = new TableComponent().setComponents(Lists.newArrayList(Iterables.concat(columns, groups)));
        // The root gets the table first, then the filters collection.
        return new RootComponent()
                .addSubComponent(tableComponent)
                .addSubComponent(new CollectionComponent("filters").setComponents(getFilters()));
    }

    public TableComponentBuilder columns(ColumnComponent... columns) {
        // Each call replaces the earlier list rather than appending to it.
        this.columns = Lists.newArrayList(columns);
        return this;
    }

    public TableComponentBuilder groups(GroupComponent... groups) {
        this.groups = Lists.newArrayList(groups);
        return this;
    }
    
    public static ColumnComponent column(String reference) {
        return new ColumnComponent().setReference(reference);
    }
    
    public static GroupComponent group(String reference) {
        return (GroupComponent) new GroupComponent().setReference(reference);
    }    
}
