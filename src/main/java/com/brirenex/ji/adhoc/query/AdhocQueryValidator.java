/*
 * Contract for a validator that checks one query type against ad hoc metadata and names the query
 * class it handles.
 */
package com.brirenex.ji.adhoc.query;

import com.brirenex.commons.adhoc.AdhocMetadata;
import com.brirenex.commons.query.Query;

public interface AdhocQueryValidator<Q extends Query> {

    public void validate(Q query, AdhocMetadata metadata);

    public String getQueryType();

}
