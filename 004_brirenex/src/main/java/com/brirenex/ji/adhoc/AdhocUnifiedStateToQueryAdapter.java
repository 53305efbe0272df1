/*
 * Turns an AdhocUnifiedState into a query in three stages: toAppQuery prepares the state through
 * the strategy and runs the migration converter with a converter that a subclass supplies.
 * toAdhocQuery links that AppQuery against data source metadata built from the state's field
 * manager and attaches any stored parameters. compile validates and compiles the prepared query
 * through the strategy. setParameters must be called before toAdhocQuery or compile for its values
 * to reach the query. Every conversion also changes the shared state, because normalization and
 * effective filters are applied on each call.
 */
package com.brirenex.ji.adhoc;

import com.google.common.base.MoreObjects;
import com.brirenex.commons.query.Query;
import com.brirenex.commons.query.QueryValidationException;
import com.brirenex.ji.adhoc.query.CompiledQuery;
import com.brirenex.ji.adhoc.strategy.AdhocDataStrategy;
import com.brirenex.ji.adhoc_engine.datasource.DataSourceLinker;
import com.brirenex.ji.adhoc_engine.migration.converter.AdHocViewMigrationConverter;
import com.brirenex.ji.adhoc_engine.model.datasource.DataSourceMetadata;
import com.brirenex.ji.adhoc_engine.query.AppQuery;
import com.brirenex.ji.adhoc_engine.query.LinkedQuery;

import java.util.Collections;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.core.convert.converter.Converter;

public abstract class AdhocUnifiedStateToQueryAdapter {

    private static final Logger log = LogManager.getLogger(AdhocUnifiedStateToQueryAdapter.class);

    protected AdhocUnifiedState state;

    private AdhocDataStrategy strategy;
    protected AdHocViewMigrationConverter migrationConverter;
    private DataSourceLinker dataSourceLinker;
    /**
     * Never null once constructed or set; an empty map means toAdhocQuery attaches no parameters
     * to the prepared query.
     */
    protected Map<String, Object> parameters;
    protected Locale locale;
    protected TimeZone timeZone;

    public AdhocUnifiedStateToQueryAdapter(AdHocViewMigrationConverter migrationConverter, DataSourceLinker dataSourceLinker,
                                           AdhocUnifiedState state, AdhocDataStrategy strategy,
                                           Locale locale, TimeZone timeZone) {
        this.migrationConverter = migrationConverter;
        this.state = state;
        this.strategy = strategy;
        this.parameters = Collections.emptyMap();
        this.dataSourceLinker = dataSourceLinker;
        this.timeZone = timeZone;
        this.locale = locale;
    }

    public void setParameters(Map<String, Object> parameters) {
        // A null argument falls back to an empty map, so the isEmpty check in toAdhocQuery needs
        // no null guard.
        this.parameters = MoreObjects.firstNonNull(parameters, Collections.EMPTY_MAP);
    }

    /**
     * Converts to AppQuery.
     */
    public AppQuery toAppQuery(boolean parameterizedFilters) throws Exception {

        // Normalization and effective filters must be applied before the converter reads the
        // state, and they are applied again on every call.
        state.normalizeState(strategy);
        state.setEffectiveFilters(strategy);

        // Parameterized filters are requested only for non-OLAP field managers; for example, true
        // with an OLAP state becomes createConverter(false).
        final Converter<AdhocUnifiedState, ? extends AppQuery> converter =
                createConverter(parameterizedFilters && !state.getFieldManager().isOLAP());
        return migrationConverter.convertToAdHocView(state, converter).getQuery();
    }

    /**
     * Converts to Adhoc Query but not compiled yet.
     */
    public Query toAdhocQuery(boolean parameterizedFilters) throws Exception {
        AppQuery appQuery = toAppQuery(parameterizedFilters);
        DataSourceMetadata dataSourceMetadata = new DataSourceMetadata(state.getFieldManager());
        // Linking uses the timeZone given to the constructor.
        LinkedQuery linkedQuery = dataSourceLinker.getLinkedQuery(appQuery, dataSourceMetadata, timeZone, false);
        Query preparedQuery = linkedQuery.getPreparedQuery();
        if (log.isDebugEnabled()) {
            log.debug(preparedQuery);
        }
        // The stored parameters are set on the query only when there are some, which leaves the
        // query's own parameters untouched otherwise.
        if (!this.parameters.isEmpty()) {
            preparedQuery.setParameters(this.parameters);
        }
        return preparedQuery;
    }

    public Query toAdhocQuery() throws Exception {
        return toAdhocQuery(false);
    }

    /**
     * Compiles prepared Adhoc Query.
     *
     * @param parameterizedFilters use parameters if supported.
     * @param reportParameters     runtime report parameter values
     * @return the compiled query, or null if the query is not valid
     */
    public CompiledQuery compile(boolean parameterizedFilters, Map<String, Object> reportParameters) throws Exception {
        Query query = toAdhocQuery(parameterizedFilters);

        try {
            // Validation failure arrives as a QueryValidationException, which the catch below
            // turns into a null result; the call's return value is not used.
            strategy.isValidQuery(query);
            // A null map selects the one-argument compile, so passing no report parameters differs
            // from passing an empty map.
            if (reportParameters == null) {
                return strategy.compile(query);
            } else {
                return strategy.compile(query, reportParameters);
            }
        } catch (QueryValidationException e) {
            // an invalid query is marked on the state and not compiled
            state.setQueryValid(false);
            return null;
        }
    }

    public CompiledQuery compile(boolean parameterizedFilters) throws Exception {
        return compile(parameterizedFilters, null);
    }

    public CompiledQuery compile(Map<String, Object> reportParameters) throws Exception {
        return compile(false, reportParameters);
    }

    public CompiledQuery compile() throws Exception {
        return compile(false, null);
    }


    /**
     * Package-private hook: the subclass picks the converter, and the flag tells it whether
     * filters are emitted as query parameters.
     */
    abstract Converter<AdhocUnifiedState, ? extends AppQuery> createConverter(boolean parameterizedFilters);



}
