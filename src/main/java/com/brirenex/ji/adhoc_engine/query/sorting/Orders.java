/*
 * Static factories for sort orders. The field overloads wrap the field in a generic order with the
 * chosen direction. The string overloads parse a full measure path into a sort-by-measure order.
 */
package com.brirenex.ji.adhoc_engine.query.sorting;

import com.brirenex.ji.adhoc_engine.model.datasource.DataSourceField;
import com.brirenex.ji.adhoc_engine.query.field.QueryField;
import com.brirenex.ji.adhoc_engine.query.field.QueryGroupField;

public class Orders {

    public static Order asc(DataSourceField field) {
        return new GenericOrder(field, true);
    }

    public static Order asc(QueryField field) {
        return new GenericOrder(field, true);
    }

    public static Order asc(QueryGroupField field) {
        return new GenericOrder(field, true);
    }

    /**
     * A null path leaves the path elements unset, because setPathElements returns before parsing.
     */
    public static SortByMeasureOrder asc(String path) { //full path
        return new SortByMeasureOrder().setAscending(true).setPathElements(path);
    }

    public static Order desc(DataSourceField field) {
        return new GenericOrder(field, false);
    }

    public static Order desc(QueryField field) {
        return new GenericOrder(field, false);
    }

    public static Order desc(QueryGroupField field) {
        return new GenericOrder(field, false);
    }

    public static SortByMeasureOrder desc(String path) {
        return new SortByMeasureOrder().setAscending(false).setPathElements(path);
    }
}
