/*
 * Builds field ids for an AppQuery that don't clash with fields the query already has. The field's
 * name gets a suffix chosen by its kind, and a counter is appended until the query's findField
 * lookup returns null. The query given at construction is consulted on every call.
 */
package com.brirenex.ji.adhoc_engine.query.util;

import com.brirenex.ji.adhoc_engine.AppField;
import com.brirenex.ji.adhoc_engine.query.AppQuery;
import com.brirenex.ji.adhoc_engine.query.field.QueryAggregatedField;
import com.brirenex.ji.adhoc_engine.query.field.QueryField;
import com.brirenex.ji.adhoc_engine.query.field.QueryGroupField;

public class AppFieldIdGenerationFactory {

    public static final String QUERY_FIELD_ID_SUFFIX = "_JRS_Detail";
    public static final String QUERY_AGG_FIELD_ID_SUFFIX = "_JRS_Aggregation";
    public static final String QUERY_GROUP_ID_SUFFIX = "_JRS_Group";

    private AppQuery query;

    public AppFieldIdGenerationFactory(AppQuery query) {
        this.query = query;
    }

    public String generateId(AppField field) {
        // Aggregated fields are tested before plain QueryField, so they get the aggregation suffix
        // rather than the detail one.
        if (field instanceof QueryAggregatedField) {
            return generateId(((QueryField) field).getFieldName(), QUERY_AGG_FIELD_ID_SUFFIX);
        } else if (field instanceof QueryField) {
            return generateId(((QueryField) field).getFieldName(), QUERY_FIELD_ID_SUFFIX);
        } else if (field instanceof QueryGroupField) {
            return generateId(((QueryGroupField) field).getFieldName(), QUERY_GROUP_ID_SUFFIX);
        }

        throw new IllegalArgumentException("Unsupported field of type " + field.getClass());
    }

    public String generateId(String fieldName, String suffix) {
        int fieldCounter = 0;
        String newAlias;

        // For name "sales" and the detail suffix, this tries "sales_JRS_Detail", then
        // "sales_JRS_Detail_1", then "sales_JRS_Detail_2", and so on.
        do {
            newAlias = fieldName + suffix + (fieldCounter == 0 ? "" : ("_" + fieldCounter));
            fieldCounter++;
        } while (query.findField(newAlias) != null);

        return newAlias;

    }
}
