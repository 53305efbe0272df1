package com.brirenex.ji.adhoc.action.filters;

import com.brirenex.commons.adhoc.AdhocDimension;
import com.brirenex.commons.adhoc.AdhocLevel;
import com.brirenex.commons.dataset.expr.Expression;
import com.brirenex.commons.dataset.expr.MDXVariable;
import com.brirenex.commons.dataset.expr.Variable;
import com.brirenex.jasperserver.dto.reports.inputcontrols.InputControlOption;
import com.brirenex.ji.adhoc.AdhocUnifiedState;
import com.brirenex.ji.adhoc.strategy.AdhocDataStrategy;
import com.brirenex.ji.adhoc.strategy.SubFilter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

/**
 * OLAP specific implementation that will produce a list 
 * of filter values.
 *
 */
public class OlapAdhocFilterValuesProviderImpl extends BaseAdhocManualFilterValuesProvider { 
    
    private AdhocDataStrategy adhocStrategy;
    private AdhocUnifiedState state;
    private Integer size;
    
    public OlapAdhocFilterValuesProviderImpl(AdhocDataStrategy adhocStrategy, AdhocUnifiedState state) {
        this.adhocStrategy = adhocStrategy;
        this.state = state;
    }
    
    @Override
    protected AdhocDataStrategy getStrategy() throws Exception {
        return adhocStrategy;
    }   
 
    @Override
    protected List<InputControlOption> filterListByCriteria(String filterColumn, List<? extends Object>fieldValueObjList, String criteria) 
    throws Exception {	    	    	   
        if (fieldValueObjList == null || fieldValueObjList.size() == 0) 
        	return Collections.emptyList();
        
        // Determine if the first level of the hierarchy dimension is "All" (i.e. /All Products etc)
        // If so, we need to skip it when building the string used for the filter display text
        AdhocDimension dimension = getAdhocLevel(filterColumn).getDimension();
        // A leading "All" level is excluded from the display label so that every label does not
        // begin with it.
        int firstLevelInDisplayString = (dimension.getLevels().get(0).isAll() ? 1 : 0);
        
        List<InputControlOption> options = new ArrayList<InputControlOption>();
        
        // Lowercase everything so comparisons are case insensitive 
        boolean hasCriteria = (criteria != null && !criteria.isEmpty());
        criteria = (hasCriteria ? criteria.toLowerCase() : criteria);
        
        for (Object obj : fieldValueObjList) {
            Expression expr = (Expression)obj;
            String value = expr.toString();
            
            // The member's display label is built from its ancestors and matched against the criteria.
            String label = getDisplayValueForMember(expr, firstLevelInDisplayString); 
            
            if (hasCriteria) {
                // If criteria is not specified, we will return all values
                if (!label.toLowerCase().contains(criteria)) continue;
            }
            
            // The option holds the internal mdx value and the display label.
            InputControlOption option = new InputControlOption(value, label, false);
            options.add(option);
        }
        
        return options;         
    }
    
    @Override
    protected Expression createFieldValuesExpression(String fieldName)
            throws Exception {
    	// The cascade source is a parent filter that limits the members. Null means no restriction
    	// and all members of the level.
    	AdhocLevel level = getAdhocLevel(fieldName);
        SubFilter cascadeSource = state.getCascadeSource(level, getStrategy().getExpressionEvaluator());
		return (cascadeSource != null
                        ? cascadeSource.getExpression(getStrategy().getExpressionEvaluator())
                        : null);
    }
    
    @Override
    protected String mapFieldName(String fieldName) throws Exception {
        // MDX names are used as they stand.
        return fieldName;
    }
    
    private AdhocLevel getAdhocLevel(String fieldName) 
    throws Exception {
    	// The field name must parse to an MDX variable whose field is an AdhocLevel; otherwise the
    	// cast throws.
    	return (AdhocLevel) ((MDXVariable)getStrategy().getExpressionEvaluator().parseExpression(fieldName)).getField();
    }
        
    private String getDisplayValueForMember(Expression expr, int firstLevelInDisplayString) {
        MDXVariable member = (MDXVariable)expr;
        LinkedList<Variable> ancestors = member.getAncestors(true);
        StringBuilder label = new StringBuilder();
        // Join the ancestor names with " - ", skipping the leading entries and the "All" level if present
        for (int i = firstLevelInDisplayString + 1; i < ancestors.size(); i++) {        	
        	if (label.length() > 0) label.append(" - ");
        	label.append(ancestors.get(i).getName());
        }  
        return label.toString();
    }
    
}
