/*
 * Builds the base query for topics whose query language is SQL, running the topic's own SQL text
 * through a JDBC query dataset created from the schema. getBaseQueryDataSet declares one column
 * per non-calculated topic field and registers only the fields the state uses as query fields.
 * addFilterCalculations turns the state's filters into DomainFilter hybrid calculations on that
 * dataset. It must run before the inherited doGroupQueryTested flag is set, or it throws.
 */
package com.brirenex.ji.adhoc.strategy;

import com.brirenex.commons.adhoc.AdhocField;
import com.brirenex.commons.dataset.expr.Expression;
import com.brirenex.commons.dataset.expr.ExpressionEvaluator;
import com.brirenex.commons.semantic.datasource.SemanticLayerFactory;
import com.brirenex.commons.semantic.dsimpl.AbstractSemanticLayerDataSet;
import com.brirenex.commons.semantic.dsimpl.JdbcQueryDataSet;
import com.brirenex.commons.semantic.dsimpl.SemanticLayerField;
import com.brirenex.ji.adhoc.metadata.AdhocTopicMetadata;
import com.brirenex.ji.adhoc.strategy.calc.DomainFilter;

import java.util.Set;

/**
 * DomainQueryDataStrategy that embeds
 * an SQL for constructing the base query
 */
public class SQLQueryDataStrategy extends CommonDomainDataStrategy {

    /**
     * Supplied through the setter below and returned by the overridden getter; it stays null until
     * the setter is called.
     */
    private SemanticLayerFactory semanticLayerFactory;

    @Override
    public SemanticLayerFactory getSemanticLayerFactory() {
        return semanticLayerFactory;
    }

    public void setSemanticLayerFactory(SemanticLayerFactory semanticLayerFactory) {
        this.semanticLayerFactory = semanticLayerFactory;
    }

    //============================================================
    // vv DataStrategy
    //============================================================

    @Override
    public boolean isValid() {
        // The metadata type is checked first, so the topic-specific accessor below is only reached
        // for topic metadata.
        if (!(getAdhocData() instanceof AdhocTopicMetadata)) {
            return false;
        }
        String language = getAdhocTopicData().getQueryLanguage();
        // The comparison ignores case, so "SQL" and "Sql" both qualify; a null language makes the
        // strategy invalid.
        return (language != null && language.equalsIgnoreCase("sql"));
    }

    //============================================================
    // vv DomainQueryDataStrategy
    //============================================================

    /**
     * creates a JdbcQueryDataSet from the Adhoc fields and sets it to use the topic's query.
     */
    @Override
    protected AbstractSemanticLayerDataSet getBaseQueryDataSet() throws Exception{
        // The schema is expected to return a JdbcQueryDataSet for the "jdbcQuery" type; any other
        // class fails this cast.
        JdbcQueryDataSet queryDS = (JdbcQueryDataSet)getSchema().createDataSet("jdbcQuery");
        queryDS.setQuery(getAdhocTopicData().getQueryText());
        Set<String> usedFields = getState().getFieldNamesUsed();
        // When the state uses no fields, the caller gets null and the dataset built above is
        // discarded.
        if (usedFields.isEmpty()) {
            //no fields are used, so there is nothing to query
            return null;
        }
        // Example: field A is used, B is unused and C is calculated. A becomes a query field and a
        // result column, B is declared but flagged out of the result set, and C is skipped
        // entirely.
        for (AdhocField f : getAdhocData().getFieldList()) {
            if (f.isCalculated()) {
                continue;
            }
            SemanticLayerField slField = new SemanticLayerField();
            slField.setName(f.getName());
            slField.setType(f.getType());
            if (usedFields.contains(f.getName())) {
                addQueryField(f.getName(), f.getType());
            } else {
                // The unused column is still added as column info, but it is marked so that it is
                // not returned in the result set.
                slField.setInResultSet(false);
            }
            queryDS.addColumnInfo(slField);
        }
        return queryDS;
    }

    /**
     * adds filters to the queryDS by adding calculation DomainFilters
     * @param queryDS
     * @throws Exception
     */
    @Override
    protected void addFilterCalculations(AbstractSemanticLayerDataSet queryDS, boolean withParams) throws Exception {
        if (this.doGroupQueryTested) {
            throw new RuntimeException("make sure you call addFilterCalculations() before testing doGroupQuery()");
        }
        //use the complex filter as a whole if present, otherwise
        // add a DomainFilter calculation for each subfilter
        ExpressionEvaluator eval = getAdhocData().getFieldExpressionEvaluator();
        // A complex filter replaces the per-subfilter path, so the whole effective filter becomes
        // a single DomainFilter and the subfilter list is not read.
        if (getState().getComplexFilter()!=null) {
            Expression filter = getState().getEffectiveFilter(eval, withParams);
            addHybridCalculation(new DomainFilter(this, eval, queryDS, filter, false));
        } else {
            for (SubFilter subfilter : getState().getSubFilterList()) {
                String filterString;
                // The parameterized text is used only when parameters are requested and that text
                // exists; otherwise the plain expression string is parsed.
                if (withParams && subfilter.getParameterizedExpressionString()!=null) {
                    filterString = subfilter.getParameterizedExpressionString();
                } else {
                    filterString = subfilter.getExpressionString();
                }
                Expression filterExpr = eval.parseExpression(filterString);
                addHybridCalculation(new DomainFilter(this,eval,queryDS,filterExpr,false));
            }
        }
    }

}
