/*
 * Turns an ad hoc unified state into an executable query in three stages that build on each other.
 * toAppQuery prepares the state through the strategy and converts it with a converter chosen by
 * the subclass. toAdhocQuery links that result against data-source metadata and attaches any
 * stored parameters. compile validates and compiles the linked query through the strategy. The
 * shared state object is changed along the way: it is normalized, given its effective filters, and
 * marked invalid when validation fails.
 */
package com.brirenex.ji.adhoc;

import com.google.common.base.MoreObjects;
import com.brirenex.commons.query.Query;
import com.brirenex.commons.query.QueryValidationException;
import com.brirenex.jasperserver.api.common.domain.impl.ValidationErrorImpl;
import com.brirenex.jasperserver.dto.executions.QueryExecutionsErrorCode;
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
    protected AdhocUnifiedState state;
    private AdhocDataStrategy strategy;
    protected AdHocViewMigrationConverter migrationConverter;
    private DataSourceLinker dataSourceLinker;
    protected Map<String, Object> parameters;
    protected Locale locale;
    protected TimeZone timeZone;

    private static final Logger log = LogManager.getLogger();

    public AdhocUnifiedStateToQueryAdapter(
            AdHocViewMigrationConverter migrationConverter,
            DataSourceLinker dataSourceLinker,
            AdhocUnifiedState state,
            AdhocDataStrategy strategy,
            Locale locale,
            TimeZone timeZone
    ) {
        this.migrationConverter = migrationConverter;
        this.state = state;
        this.strategy = strategy;
        // Starts as an empty map so that toAdhocQuery can test isEmpty without a null check.
        this.parameters = Collections.emptyMap();
        this.dataSourceLinker = dataSourceLinker;
        this.timeZone = timeZone;
        this.locale = locale;
    }

    public void setParameters(Map<String, Object> parameters) {
        // A null argument becomes an empty map, so parameters is never null.
        this.parameters = MoreObjects.firstNonNull(parameters, Collections.emptyMap());
    }

    public AppQuery toAppQuery(boolean parameterizedFilters) throws Exception {
        // Both calls change the shared state before the converter is built from it, and they run
        // again on each conversion.
        state.normalizeState(strategy);
        state.setEffectiveFilters(strategy);

        Converter<AdhocUnifiedState, ? extends AppQuery> converter = createConverter(
                parameterizedFilters && !state.getFieldManager().isOLAP());

        return migrationConverter.convertToAdHocView(state, converter).getQuery();
    }

    public Query toAdhocQuery(boolean parameterizedFilters) throws Exception {
        AppQuery appQuery = toAppQuery(parameterizedFilters);

        // The metadata comes from the same field manager the converter used, so linking sees the
        // fields the query refers to.
        DataSourceMetadata metadata = new DataSourceMetadata(state.getFieldManager());
        LinkedQuery linkedQuery = dataSourceLinker.getLinkedQuery(appQuery, metadata, timeZone, false);
        Query query = linkedQuery.getPreparedQuery();

        if (log.isDebugEnabled()) {
            log.debug(query);
        }

        // Parameters are attached only when some were set, which leaves the prepared query's own
        // parameters untouched otherwise.
        if (!parameters.isEmpty()) {
            query.setParameters(parameters);
        }

        return query;
    }

    public Query toAdhocQuery() throws Exception {
        return toAdhocQuery(false);
    }

    public CompiledQuery compile(boolean parameterizedFilters, Map<String, Object> reportParameters) throws Exception {
        Query query = toAdhocQuery(parameterizedFilters);

        // A QueryValidationException from either validation or compilation is handled by the catch
        // below.
        try {
            strategy.isValidQuery(query);

            // A null reportParameters selects the strategy's single-argument compile.
            if (reportParameters == null) {
                return strategy.compile(query);
            } else {
                return strategy.compile(query, reportParameters);
            }
        } catch (QueryValidationException e) {
            // Only the first error's code is checked. When it is QUERY_METADATA_FIELDS_NOT_FOUND,
            // the exception propagates; any other code, or an empty error list, falls through to
            // the invalid-query path. The cast requires that first error to be a
            // ValidationErrorImpl.
            if (e.getErrors() != null && !e.getErrors().getErrors().isEmpty()) {
                ValidationErrorImpl v = (ValidationErrorImpl) e.getErrors().getErrors().get(0);
                if (v.getErrorCode().equals(QueryExecutionsErrorCode.QUERY_METADATA_FIELDS_NOT_FOUND.getCode())) {
                    throw e;
                }
            }

            // mark this query as invalid and return null
            state.setQueryValid(false);
            // Callers of every compile overload must therefore handle a null result.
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
     * Package-private here; the subclasses may widen its visibility when they override it.
     */
    abstract Converter<AdhocUnifiedState, ? extends AppQuery> createConverter(boolean parameterizedFilters);
}
