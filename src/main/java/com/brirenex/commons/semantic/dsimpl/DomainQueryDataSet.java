package com.brirenex.commons.semantic.dsimpl;

import com.brirenex.commons.dataset.DataSetIterator;
import com.brirenex.commons.dataset.expr.DomELParsingException;
import com.brirenex.commons.dataset.expr.Variable;
import com.brirenex.commons.formula.DataSetElement;
import com.brirenex.commons.semantic.ResourceObject;

/**
 * DataSet subclass that handles JRQuery-based data that 
 * is stored inside the domain metadata definition
 *
 */
public class DomainQueryDataSet extends AbstractSemanticLayerDataSet {

	public static final String DATA_SET_TYPE = "domainQuery";

	@Override
	public DataSetIterator getIterator() {
		//the underlying SemanticLayerDataService needs to 
		//handle iteration, probably never need to get here
		return null;
	}

	@Override
	public String getDataSetType() {
		return DATA_SET_TYPE;
	}


	/** returns a field based on id, otherwise returns a variable's value
	 */
	@Override
	public ResourceObject getResourceObjectById(String id){
		// Fields take precedence. Only ids that are not fields are parsed as expressions.
		SemanticLayerField f = (SemanticLayerField)super.getResourceObjectById(id);
		if (f != null){
			return f;
		}
		
		Variable v;
		try {
			v = (Variable)getExpressionEvaluator().parseExpression(id);
		} catch (DomELParsingException e){
			throw new IllegalArgumentException("exception parsing variable id '" + id + "'", e);
		}
    	// Walks the ancestor chain down from this data set. If any step is missing, the result is
    	// null, not an error.
    	Object o = this;
    	for (Variable ancestor: v.getAncestors(true)){
    		o = ((DataSetElement)o).getElement(ancestor.getName());
    		if (o == null){
    			return null;
    		}
    	}
    	return (ResourceObject)o;
    }  

}
