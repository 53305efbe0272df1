package com.brirenex.ji.adhoc_engine.query;

import com.brirenex.commons.query.Query;
import com.brirenex.ji.adhoc_engine.model.datasource.DataSourceMetadata;

/**
 * AppQuery that is linked to a View (either OLAP View or ADHOC View or any WYSIWYG view). Contains link to View object and prepared (post-processed) query
 */
public interface LinkedQuery extends AppQuery {

    public DataSourceMetadata getDataSource();

    /**
     * Post-processed form of the query, as distinct from the AppQuery returned by getAppQuery.
     */
    public Query getPreparedQuery();

    public AppQuery getAppQuery();

}
