package com.brirenex.ji.adhoc_engine;

import com.brirenex.ji.adhoc_engine.model.Identifiable;
import com.brirenex.ji.adhoc_engine.query.AppQueryAware;

/**
 * Base interface for fields that can be used in query
 */
public interface AppField extends AppQueryAware, Identifiable<String> {

    /**
     * Returns a data type of the field values
     * @return the field value data type
     */
    String getType();

    /**
     * DataSourceMetadata and ShallowDataSourceMetadata look fields up by this name.
     */
    String getName();

    /**
     * @return returns true if a filed contains measures, otherwise false
     */
    boolean isMeasure();
}
