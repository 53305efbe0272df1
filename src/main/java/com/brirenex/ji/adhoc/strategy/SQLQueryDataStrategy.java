package com.brirenex.ji.adhoc.strategy;

import com.brirenex.commons.adhoc.AdhocField;
import com.brirenex.commons.formula.Field;
import com.brirenex.commons.semantic.datasource.SemanticLayerFactory;
import com.brirenex.commons.semantic.dsimpl.AbstractSemanticLayerDataSet;
import com.brirenex.commons.semantic.dsimpl.JdbcQueryDataSet;
import com.brirenex.commons.semantic.dsimpl.SemanticLayerField;
import com.brirenex.ji.adhoc.AdhocState;
import com.brirenex.ji.adhoc.metadata.AdhocTopicMetadata;
import com.brirenex.ji.adhoc.query.CompiledQuery;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

// this strategy is used for topics backed by a SQL query; filters are always pushed down
// to the query.
public class SQLQueryDataStrategy extends CommonDomainDataStrategy {
    private SemanticLayerFactory semanticLayerFactory;

    public SemanticLayerFactory getSemanticLayerFactory() {
        return semanticLayerFactory;
    }

    public void setSemanticLayerFactory(SemanticLayerFactory semanticLayerFactory) {
        this.semanticLayerFactory = semanticLayerFactory;
    }

    /**
     * Valid only for topic metadata whose query language is "sql", matched in any case. A null
     * language is not valid.
     */
    public boolean isValid() {
        if (!(this.getAdhocData() instanceof AdhocTopicMetadata))
            return false;
        String language = getAdhocTopicData().getQueryLanguage();
        return (language == null ? false : language.equalsIgnoreCase("sql"));
    }

    /**
     * Callers get null here, not an empty map.
     */
    public Map<String, List<SubFilter>> getFiltersByDimension(AdhocState adhocState) throws Exception {
        return null;
    }

    @SuppressWarnings("unchecked")
    protected AbstractSemanticLayerDataSet getBaseQueryDataSet(final CompiledQuery cq) throws Exception {
        // cq must be a CompiledDomainQuery, because the casts below fail otherwise.
        JdbcQueryDataSet queryDS = (JdbcQueryDataSet) getSchema().createDataSet("jdbcQuery");
        queryDS.setQuery(getAdhocTopicData().getQueryText());
        queryDS.setParameterValues(((CompiledDomainQuery) cq).getAllReportParameters());

        /* determine the fields used in the query.
        Asking about nothing is just always a null data set, as SQL doesn't support
        SELECT with an empty field list
        */
        Set<String> usedFields = new LinkedHashSet<>();
        // LinkedHashSet keeps the order in which names are first seen and drops duplicate names.
        for (Field f : cq.getExecutionQuery().getFieldList(getAdhocData()))
            usedFields.add(f.getName());  //note f.getName(), not f.getId()

        // Returns the null data set before any column info is added.
        if (usedFields.isEmpty()) return getSchema().createDataSet("null");
        SemanticLayerField slField;
        for (AdhocField f : getAdhocData().getFieldList()) {
            // Calculated fields are never registered as query columns.
            if (f.isCalculated()) continue;
            slField= new SemanticLayerField();
            slField.setName(f.getName());
            slField.setType(f.getType());
            // Every non-calculated field gets column info, but only the fields the query uses are
            // added to the compiled query.
            if (usedFields.contains(f.getName())) {
		        ((CompiledDomainQuery) cq).addQueryField(f.getName(), f.getType());
	       }
            // otherwise don't add it: the query only returns what we ask it for.
            slField.setInResultSet(false);
            queryDS.addColumnInfo(slField);
        }
        return queryDS;
    }

    protected void addFilterCalculations(AbstractSemanticLayerDataSet queryDS, boolean includeParams, CompiledQuery cq) throws Exception {
        // filters must be added before doGroupQuery is tested
        if (((CompiledDomainQuery) cq).isDoGroupQueryTested())
            throw new RuntimeException("make sure you call addFilterCalculations() before testing doGroupQuery()");
        super.addFilterCalculations(queryDS, includeParams, cq);
    }

    public boolean canPushDownFilter(SubFilter.Source source) {
        return true;
    }

}
