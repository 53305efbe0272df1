/*
 * Finds and resolves the parameters of filter queries written as semantic-layer query XML, and
 * hands every other query to FilterCore. A query counts as such XML only if it contains a "<query
 * " or "<query>" tag and the factory parses it against the schema found under "slSchema" in the
 * provided parameters. Its parameter names are the variables referenced in the query's filter
 * string that are neither query fields (without a schema) nor schema items (with one), plus the
 * names in its source SQL query. resolveParameters maps each name to its provided value and fills
 * gaps with built-in parameters.
 */
package com.brirenex.ji.war.action.cascade;

import com.brirenex.commons.dataset.expr.ExpressionEvaluator;
import com.brirenex.commons.semantic.Query;
import com.brirenex.commons.semantic.QueryField;
import com.brirenex.commons.semantic.datasource.SemanticLayerDataSource;
import com.brirenex.commons.semantic.datasource.SemanticLayerFactory;
import com.brirenex.commons.semantic.impl.QueryImpl;
import com.brirenex.commons.semantic.impl.SchemaImpl;
import com.brirenex.jasperserver.api.metadata.jasperreports.domain.ReportDataSource;
import com.brirenex.jasperserver.inputcontrols.cascade.token.FilterCore;

import java.io.Serializable;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class DomainFilterResolver extends FilterCore implements Serializable {

    private SemanticLayerFactory semanticLayerFactory;
    private static Logger log = LogManager.getLogger(DomainFilterResolver.class);
    /**
     * Never modified here; each call copies it into a new set, so results of separate calls share
     * no state.
     */
    private static Set<String> emptySet = new LinkedHashSet<String>();
    /**
     * True only for semantic layer data sources, whose data source must be initialized before
     * parameters are tested.
     */
    public boolean paramTestNeedsDataSourceInit(ReportDataSource ds) {
        if(ds instanceof SemanticLayerDataSource)
            return true;
        else
            return false;
    }

    @Override
    public boolean hasParameters(String queryString, Map providedParameters) {   	
        SchemaImpl schema = getSchema(providedParameters);
    	if (! this.isDomainQuery(queryString,schema)) {
            return super.hasParameters(queryString, providedParameters);
        }
        // Names taken from the source SQL query count as well.
        return this.getParameterNames(queryString, providedParameters).size() > 0;
    }

    private SchemaImpl getSchema(Map providedParameters) {
    	// Returns null when no map is given or when it has no "slSchema" entry; a value of another
    	// type under that key fails the cast.
    	return providedParameters == null ? null : (SchemaImpl) providedParameters.get("slSchema");
    }

    @Override
    public Set<String> getParameterNames(String queryString, Map<String,Object> providedParameters) {
    	SchemaImpl schema = getSchema(providedParameters);
        // Checked before isDomainQuery, which would otherwise dereference the string.
        if (queryString == null || queryString.isEmpty()) {
        	return java.util.Collections.EMPTY_SET;
        }
        if (! this.isDomainQuery(queryString,schema)) {
            return super.getParameterNames(queryString, providedParameters);
        }
        
        try {
        	// Insertion order keeps names in the order they are found, and that order carries
        	// through to the map that resolveParameters builds.
        	Set<String> refs = new LinkedHashSet<String>(emptySet);
            Query q;
            if (schema == null) {
                // A temporary schema cannot translate item ids, so the query's own field ids are
                // the only way to tell fields from parameters: if the filter references a and b
                // and a is a query field, only b remains.
                schema = semanticLayerFactory.newSchema();
                //create a temp schema to figure out the parameters with. A temp schema cannot resolve filters to full text 
                q = semanticLayerFactory.getQueryFromXML(queryString, schema);
                if (q.getQueryFilterString() != null) {
                    refs = ExpressionEvaluator.getVariableReferences(q.getQueryFilterString());
                    if (log.isDebugEnabled()) {
                        log.debug("query refs: "+refs);
                    }
                    // prune query fields
                    for (QueryField qf: q.getQueryFields()) {
                        refs.remove(qf.getId());
                    }
                }
            	
            } else {
                q = semanticLayerFactory.getQueryFromXML(queryString, schema);
                String qfstring = q.getQueryFilterString();
                if (qfstring != null) {
                    // get unresolved params from the ExpressionEvaluator, as is done above for the temp schema
                    refs = ExpressionEvaluator.getVariableReferences(q.getQueryFilterString());                   
                    if (log.isDebugEnabled()) {
                        log.debug("query refs: "+refs);
                    }
                    // An explicit iterator is needed because removing from refs inside a for-each
                    // loop would throw ConcurrentModificationException; any reference the schema
                    // translates to a full resource id is a schema item, not a parameter.
                    for (Iterator<String> ri = refs.iterator(); ri.hasNext();) {                        
                        if (schema.translateItemToFullResourceId(ri.next()) != null) {
                            ri.remove();
                        }
                    } 
                }
            } 
            if (log.isDebugEnabled()) {
                log.debug("params found: "+refs);
            }
            // Runs in both branches; the source SQL names are appended after the filter names, and
            // duplicates collapse.
            refs.addAll(getParameterNamesFromSourceSqlQuery(q));
            return refs;
        } catch (Exception e) { 
            // Any parse or lookup failure is rethrown unchecked, with the original exception kept
            // as the cause.
            throw new RuntimeException("encountered exception parsing query XML", e); 
        }
    }

    /**
     * Resolve parameters for the query from the provided set and return them in a map;
     * return null if a required parameter cannot be found
     * @param queryString the query text
     * @param providedParameters the parameter values available
     * @return the resolved parameters, or null
     */
    @Override
    public Map<String,Object> resolveParameters(String queryString, Map<String, Object> providedParameters) {
    	SchemaImpl schema = getSchema(providedParameters);
    	if (! this.isDomainQuery(queryString,schema)) {
            return super.resolveParameters(queryString, providedParameters);
        }
    	
        // A name that is mapped to null in providedParameters also counts as missing.
        Set<String> missingQueryParameterNames = new HashSet<String>();
        Map<String,Object> resolvedParams = new LinkedHashMap<String, Object>();
        Set<String> paramNames = this.getParameterNames(queryString, providedParameters);
        for (String pname: paramNames) {
            Object value = providedParameters.get(pname);
            if (value == null) {
                missingQueryParameterNames.add(pname);
            } else {
                resolvedParams.put(pname, value);
            }
        }
        if (log.isDebugEnabled()) {
            log.debug("provided params: "+providedParameters);
            log.debug("resolved params: "+ resolvedParams);
            log.debug("missing params: "+missingQueryParameterNames);
        }
           
        // resolve built-in params
        if (missingQueryParameterNames.size() > 0) {
            Map builtInParams = this.resolveBuiltInParameters(missingQueryParameterNames);
            if (builtInParams == null) {
                // A null result from the built-in lookup makes the whole method return null, even
                // though some names were resolved.
                resolvedParams = null;
            } else {
                resolvedParams.putAll(builtInParams); 
            }
        }
        
        // The final map is logged only when built-in parameters were consulted.
        if (log.isDebugEnabled() && missingQueryParameterNames.size() > 0) {
            log.debug(
                    "final resolved params: "+resolvedParams
            );
        }
        return resolvedParams;
    }
    
    private Set<String> getParameterNamesFromSourceSqlQuery (Query q){
    	Set<String> parameterNames = new LinkedHashSet<String>();
    	
    	// Only QueryImpl exposes a source query; other Query implementations contribute no names.
    	if (q != null && QueryImpl.class.isAssignableFrom(q.getClass())){
			String query = ((com.brirenex.commons.semantic.impl.QueryImpl) q).getSourceQuery();
			// Passing null parameters means no schema is used, so unless the source text itself
			// parses as query XML, it goes through FilterCore's own parameter parsing.
			if (query != null) parameterNames.addAll(this.getParameterNames(query, null));
		}
    	return parameterNames;
    }

    private boolean isDomainQuery(String query,SchemaImpl schema) {
        // A cheap substring test skips parsing for plain text. After that, a full parse decides,
        // and any exception means the query is not query XML. getParameterNames parses the XML
        // again after this check.
        if (query.indexOf("<query ") < 0 && query.indexOf("<query>") < 0) return false;
        try {
            semanticLayerFactory.getQueryFromXML(query, schema);
            return true;
        } catch (Exception x) {
            return false;
        }
    }
    
	public void setSemanticLayerFactory(SemanticLayerFactory semanticLayerFactory) {
        this.semanticLayerFactory = semanticLayerFactory;
    }

    public SemanticLayerFactory getSemanticLayerFactory() {
        return semanticLayerFactory;
    }
}
