package com.brirenex.commons.query;

import com.brirenex.commons.formula.Field;

import java.util.List;
import java.util.Map;

/**
 * A query the data engine executes: fields, parameters, row limits and paging.
 */
public interface Query {

    List<Field> getFieldList();

    Field getField(String name);

    Map<String, Object> getParameters();

    void setParameters(Map<String, Object> parameters);

    int getMaxReturnedRows();

    int getOffset();

    int getLimit();

    boolean hasMeasures();

    boolean showDetailRows();

    boolean isFlat();

    boolean containsDateTimeAggregate();

    AxisName getDateFieldAxis();

    /**
     * @return a string that identifies the query, used as a cache key
     */
    String getKey();
}
