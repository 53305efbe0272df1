/*
 * Presents a data source field as a resolved field whose id is the field name, so dependency lists
 * hold names.
 */
package com.brirenex.ji.remote.query.analyzer;

import com.brirenex.ji.adhoc_engine.model.datasource.DataSourceField;

import java.util.List;

public class ResolvedDataSourceFieldInfo extends ResolvedFieldInfo<DataSourceField> {
    public ResolvedDataSourceFieldInfo(DataSourceField field) {
        super(field);
    }

    public ResolvedDataSourceFieldInfo(DataSourceField field, List<String> dependencies) {
        super(field, dependencies);
    }

    @Override
    public String getId() {
        // An absent field gives an empty id.
        return field().isPresent() ? field().get().getName() : "";
    }
}
