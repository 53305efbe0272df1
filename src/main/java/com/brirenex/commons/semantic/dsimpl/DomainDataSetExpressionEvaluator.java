package com.brirenex.commons.semantic.dsimpl;

import com.brirenex.commons.datarator.DataSetExpressionEvaluator;
import com.brirenex.commons.dataset.expr.ParameterVariable;
import com.brirenex.commons.dataset.expr.Variable;
import com.brirenex.commons.formula.Field;

import java.util.Iterator;
import java.util.Map;

/**
 * Hands out resource variables bound to the evaluator's current data set, which must be an
 * AbstractSemanticLayerDataSet.
 */
public class DomainDataSetExpressionEvaluator extends DataSetExpressionEvaluator {


	@Override
	public Variable getVariable(String name) {
		Variable v = getExistingVariable(name);
		// Parameter variables are returned as found. They are never rebound to a data set.
		if (v instanceof ParameterVariable){
			return v;
		}
		ResourceVariable rv = null; 
		if (v instanceof ResourceVariable ){
			rv = (ResourceVariable)v;
			if (rv.getDataSet() == null || !rv.getDataSet().equals(getDataSet())){
				//catch initialization case where dataSet is set after
				//the expression evaluator is initialized... in which case
				//the dataset is no longer the same as when the var was created...
				//clearly the most efficient approach but a better solution
				//is to keep map for each dset but need to update setter on dataset
				//to set the map of its expression evaluator when setDataSet() is called...
				//probably just needs to move to domain-level
				rv = null;
			}
		}
		// Replaces any missing or stale variable in the evaluator's map, so later lookups reuse
		// it.
		if (rv == null){
			rv = new ResourceVariable((AbstractSemanticLayerDataSet)getDataSet(), name);
			setVariable(rv);
		}
		return rv;
	}

	protected Variable createVariable(String name) {
		return new ResourceVariable((AbstractSemanticLayerDataSet)getDataSet(), name);
	}

	/**
	 * Always builds a new variable and never registers it in the evaluator.
	 */
	public Variable getResourceVariable(String name){
		return new ResourceVariable((AbstractSemanticLayerDataSet)getDataSet(), name);
	}
	
	/** helper method that forces evaluation of variables for resources defined in the dataset
	 * in order to force it into the evaluator for other parts of the architecture
	 */
    @Override
    public Map getVariables(){
    	// Registers a variable for every column before the map is returned.
    	Iterator fi = getDataSet().getColumnInfoList().iterator();
    	while (fi.hasNext()){
    		Field f = (Field)fi.next();
    		getVariable(f.getName());
    	}
    	return super.getVariables();
    }
	
}
