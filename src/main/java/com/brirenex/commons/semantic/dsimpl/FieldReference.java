package com.brirenex.commons.semantic.dsimpl;

import com.brirenex.commons.dataset.expr.Expression;
import com.brirenex.commons.dataset.expr.ObjectType;
import com.brirenex.commons.xml.EasyXML;

/**
 * Subclass of SemanticLayerField that references another node/dataset
 */
public class FieldReference extends SemanticLayerField {

	private String referenceId;
	private SemanticLayerField resolvedField;


	public FieldReference(){
	}

	public FieldReference(String fieldId, String referenceId, boolean fieldAvailableFromSecurity){
		this.setId(fieldId);
		this.setReferenceId(referenceId);
		this.setAvailableField(fieldAvailableFromSecurity);
	}

	/**
	 * doesn't expect these to be nested... for example, dset references dset2 
	 * and defines a variable based on another variable defined in dset2 --
	 * this resolution scheme would fail
	 * TODO do something like ExpressionEvaluator.Variable
	 */
	protected SemanticLayerField getResolvedField(){
		// Resolution happens once and is then cached. An id that cannot be resolved throws
		// IllegalArgumentException on every call.
		if (resolvedField == null){
			//if this field's DataSetReference isn't resolved, this field
			//will not be able to either and will be confused
			//because the resolvedField member won't be set
			DataSetReference parent = (DataSetReference)this.getDataSet();
			resolvedField = parent.resolveField(getReferenceId());
			if (resolvedField == null){
				throw new IllegalArgumentException("No resource " + getReferenceId() + " for FieldReference " + getName());
			}
		}
		return resolvedField;
	}
	
	@EasyXML.MapToAttribute
	public String getReferenceId(){
		// If no reference id is set, the field refers to the field with its own id.
		return referenceId == null ? getId() : referenceId;
	}

	public void setReferenceId(String referenceId){
		this.referenceId = referenceId;
	}

	/**
	 * Mutates the given field: its availability and in-result-set flags are overwritten with this
	 * reference's values.
	 */
	public SemanticLayerField modifyResolvedField(SemanticLayerField resolvedField){
		resolvedField.setAvailableField(isAvailableField());
		resolvedField.setInResultSet(this.isInResultSet());
		return resolvedField;
	}
	
	public Object clone(){
		FieldReference fr = (FieldReference)super.clone();
		copy(fr);
		return fr;
	}
	
	protected void copy(FieldReference field){
		super.copy(field);
		field.setId(this.getId());
		// The raw field is copied, not getReferenceId(). A clone without its own reference id
		// therefore keeps falling back to its id.
		field.setReferenceId(referenceId);
		field.setAvailableField(this.isAvailableField());
		field.setInResultSet(this.isInResultSet());
	}
	  
	public boolean equals(Object o){
		if (o instanceof FieldReference) {
			FieldReference r = (FieldReference)o;
			return getId().equals(r.getId()) && getReferenceId().equals(r.getReferenceId())
				&& getDataSet().equals(r.getDataSet());
		}
		return false;
	}


	public ObjectType getObjectType() {
		return getResolvedField().getObjectType();
	}


	public String getJoinedDataSetName() {
		return getResolvedField().getJoinedDataSetName();
	}


	public String getJoinedFieldName() {
		return getResolvedField().getJoinedFieldName();
	}


	public String getDisplay() {
		return getResolvedField().getDisplay();
	}


	public String getExpression() {
		return getResolvedField().getExpression();
	}


	public Expression getFieldExpression() {
		//DataSetReferences don't have queryProcessors so SemanticLayerField's
		//fieldExpression wouldn't get set... could fill that in from the resolvedField,
		//but safer to ask the baseDataSet of the DataSetReference to return it
		//b/c the baseDataSet's field expression will be set properly
		DataSetReference parent = (DataSetReference)this.getDataSet();
		// The base data set's field is used for the expression, because it is the one holding a
		// parsed expression.
		SemanticLayerField realField = (SemanticLayerField)parent.getBaseDataSet().getResourceObjectById(getReferenceId());
		return realField.getFieldExpression();
	}


	public String getType() {
		return getResolvedField().getType();
	}

	public int hashCode(){
		// Hashing forces resolution, so it throws if the reference cannot be resolved. equals, by
		// contrast, compares ids and data sets.
		return getResolvedField().hashCode();
	}



	public boolean isCalculated() {
		return getResolvedField().isCalculated();
	}

}
