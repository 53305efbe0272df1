package com.brirenex.commons.query;

import com.brirenex.commons.adhoc.AdhocMetadata;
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

    /**
     * The fields of the query, resolved against the metadata; sort fields included.
     */
    List<Field> getFieldList(AdhocMetadata adhocMetadata);

    List<Field> getFieldList(AdhocMetadata adhocMetadata, boolean includeSortFields);

    /**
     * Brings the query in line with the metadata (drops what the metadata no longer has).
     */
    void normalize(AdhocMetadata metadata) throws Exception;

    boolean isDetailsIncluded();

    /**
     * Merges the entries into the query parameters.
     */
    void addParameters(Map<String, Object> parameters);
}
