/*
 * Exposes the data source field that an object maps to, along with that field's name.
 */
package com.brirenex.ji.adhoc_engine.query.field;

import com.brirenex.ji.adhoc_engine.model.datasource.DataSourceField;

public interface DataSourceFieldRef {
    String getFieldName();

    DataSourceField getDataSourceField();
}
