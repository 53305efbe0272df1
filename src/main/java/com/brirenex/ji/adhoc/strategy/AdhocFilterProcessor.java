package com.brirenex.ji.adhoc.strategy;

import com.brirenex.commons.adhoc.AdhocMetadata;
import com.brirenex.commons.dataset.expr.ExpressionEvaluator;
import com.brirenex.commons.formula.Field;
import com.brirenex.ji.adhoc.AdhocState;
import com.brirenex.ji.semantic.service.SemanticDataService;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Used to process out Ad Hoc custom expressions to
 * query expressions.
 * 
 *
 */
public class AdhocFilterProcessor {
	/**
	 * Parameter names handed out by getNewParameterName since the last clearNewParameters.
	 */
	private Map<String, Object> topicParameters = new HashMap<String, Object>();
	private Set<String> newParams = new HashSet<String>();
	private AdhocMetadata metaData;
	private AdhocDataStrategy strategy;
	
	/**
	 * The state must not be null; its report parameter map is stored as given, not copied.
	 */
	public AdhocFilterProcessor(AdhocMetadata metaData, AdhocDataStrategy strategy, AdhocState state){
		this.metaData = metaData;
		this.strategy = strategy;
		setTopicParameters(state.getReportParameterValues());
	}
	
	/**
	 * Get the next parameter name for the 
	 * given base name.
	 * 
	 * @param baseName -base name to append to
	 */
	public String getNewParameterName(String baseName){
		//Remove namespace
		int lastDot = baseName.lastIndexOf('.');
		// Only a dot after the first character strips a prefix: "a.b.c" becomes "c", while ".x" is
		// kept.
		if(lastDot > 0){
			baseName = baseName.substring(lastDot + 1);
		}
		baseName = SemanticDataService.formatParameterName(baseName);
		// Numbering starts at 1 and skips names already handed out or found as metadata fields,
		// e.g. x_1, then x_2.
		int i = 1;
		String newParamName = baseName + "_" + i;
		while((newParams.contains(newParamName) || metaData.findField(newParamName) != null) ){
			newParamName = baseName + "_" + ++i;
		}		
		newParams.add(newParamName);		
		return newParamName;
	}

	/**
	 * Clear out the temporary parameters
	 * such that another query can be processed.
	 */
	public void clearNewParameters(){
		// After this, names handed out earlier can be handed out again.
		newParams = new HashSet<String>();
	}


	public Field findField(String fullName) {
		return metaData.findField(fullName);
	}

	public AdhocMetadata getMetaData() {
		return metaData;
	}

	public AdhocDataStrategy getStrategy() {
		return strategy;
	}
	public Map<String, Object> getTopicParameters() {
		return topicParameters;
	}

	public void setTopicParameters(Map<String, Object> topicParameters) {
		this.topicParameters = topicParameters;
	}
	
	/**
	 * Get the next parameter name for the given base name that is neither handed out already nor
	 * the name of a field variable of the given evaluator.
	 *
	 * @param baseName -base name to append to
	 * @param eval -evaluator of the filter expression
	 */
	public String getNewParameterName(String baseName, ExpressionEvaluator eval){
		Set<String> variableNames = eval.getExistingFieldVariableNames();
		String newParamName = getNewParameterName(baseName);
		while(variableNames.contains(newParamName)){
			newParamName = getNewParameterName(baseName);
		}
		return newParamName;
	}
}
