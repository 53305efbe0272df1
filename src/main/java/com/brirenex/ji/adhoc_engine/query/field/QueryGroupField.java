package com.brirenex.ji.adhoc_engine.query.field;

import com.brirenex.ji.adhoc_engine.AppField;
import com.brirenex.ji.adhoc_engine.model.Identifiable;

/**
 * The base group element of a query.
 * <p/>
 * A query group has an id and refers to the datasource field that the group represents,
 * along with a categorizer if any.
 */
public interface QueryGroupField extends AppField, SourceFieldRef, DataSourceFieldRef, Identifiable<String>, Formattable {
    /**
     * May be null. Fields passes null when no categorizer is given.
     */
    String getCategorizer();

}
