package com.brirenex.ji.adhoc;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.brirenex.commons.adhoc.AdhocField;
import com.brirenex.commons.dataset.expr.AggregateCreator;
import com.brirenex.commons.dataset.expr.TypeUtil;
import com.brirenex.commons.formula.FieldUser;
import com.brirenex.commons.xml.EasyXML;

import java.io.Serializable;
import java.util.Collections;
import java.util.Set;

/**
 * A column in an ad hoc report, which represents the field for either: in a relational report, a column or measure; 
 * in a nonrelational report, a summary function of a column or measure.
 */
@EasyXML.Unused("type")
public class AdhocColumn implements Serializable, FieldUser, Cloneable {
	public static final String SPACER = "_spacer";
	public static final String ARTIFICIAL = "_artificial";
	public static final String ALIGN_RIGHT = "Right";
	public static final String ALIGN_LEFT = "Left";
	private String name;
	private String labelOverride;
	private String fieldTitle;
	private int width;
	private String mask;
	private boolean isMeasure;
	private boolean showSummary = true;
	private transient AdhocUnifiedState state;
	private String fieldName;
	private transient AdhocField field;
	private EffectiveField effectiveField = new EffectiveField();
	private String functionMask;
	private String uniqueName;
	
	/**
	 * Constructor. Sets the width to the configured default width.
	 */
	public AdhocColumn() {
		// This calls an overridable method from the constructor, so a subclass override runs
		// before that subclass's own fields are set and may use only config. Integer.parseInt
		// throws NumberFormatException if the property is missing or not numeric.
		this.setWidth(getDefaultWidth());
	}

	public AdhocColumn(AdhocField f) {
		this(f, null);
	}
	
	/**
	 * f must be non-null. A null columnName makes the column name equal the field name, and
	 * fieldName always starts as the field's name.
	 */
	public AdhocColumn(AdhocField f, String columnName) {
		this();
		this.field = f;
		this.fieldName = f.getName();
		name = columnName == null ? f.getName() : columnName;
	}
	/**
	 * Equality compares only the column name, which must be non-null on this side.
	 */
	@Override
	public boolean equals(Object c) {
		return c instanceof AdhocColumn && name.equals(((AdhocColumn) c).getName());
	}

	@Override
	public String toString() {
		return "AdhocMeasure:" + name;
	}

	/**
	 * The type always comes from field. Because field is transient, it must be restored with
	 * setField after Java deserialization before this, getMask or the aggregate getters are
	 * called.
	 */
	@EasyXML.MapToAttribute
	public String getType(){
		return this.field.getType();
	}
	
	/**
	 * Ignored; the type is taken from the field.
	 */
	public void setType(String type) {}

	protected int getDefaultWidth() {
		return Integer.parseInt(InteractiveEngine.config.getProperty("column.width.default"));
	}

	/**
	 * True iff this column is a measure, typically numeric. 
	 */
	@EasyXML.MapToAttribute
	@EasyXML.DefaultValue("false")
	public boolean isMeasure() {
		return isMeasure;
	}

	public void setMeasure(boolean isMeasure) {
		this.isMeasure = isMeasure;
	}

	@EasyXML.MapToAttribute
	@EasyXML.DefaultValue("true")
	public boolean isShowSummary() {
		return showSummary;
	}

	public void setShowSummary(boolean showSummary) {
		this.showSummary = showSummary;
	}

	/**
	 * Sets the summary aggregate function. A function equal to the base field's aggregate function clears the override.
	 * @param summaryFunction
	 */
	public void setAggregateFunction(String summaryFunction) {
		effectiveField.setAggregateFunction(summaryFunction); 
	}
	
	/**
	 * Gets the summary aggregate function name. Not database-specific. 
	 */
	public String getAggregateFunction() {
		return effectiveField.getAggregateFunction();
	}
		
	/**
	 * Gets this column's summary aggregate function expression. If not overridden for this column,
	 * the base field's aggregate expression is returned.
	 * @return the overridden aggregate expression, else the base field's aggregate expression
	 */
	public String getAggregateExpression() {
		return effectiveField.getAggregateExpression();
	}
	
	/**
	 * Null and the None function both count as having no function.
	 */
	public boolean hasFunction() {
		String function = getFunction();
		return function != null && !AggregateCreator.Function.None.toString().equals(function);
	}

	/**
	 * Returns the summary function for marshalling purposes only. Use getFunctionOrDefault or getAggregateExpression to retrieve the aggregate function or expression.
	 */
	@EasyXML.MapToAttribute
	public String getFunction(){
		return getAggregateFunction();
	}
	
	/**
	 * Returns this column's aggregate function. Not database-specific.
	 */
	public String getFunctionOrDefault(){
		return getAggregateFunction();
	}
	
	/**
	 * Returns the aggregate column name.
	 * @param useDefaultIfNone	Ignored
	 */
	public String getAggregateColumnName(boolean useDefaultIfNone){
		return getAggregateColumnName();
	}

	/**
	 * Returns the aggregate column name, which is this column's name.
	 */
	public String getAggregateColumnName() {
		return getName();
	}

	/**
	 * Returns the base column name for legacy queries, i.e., the name of this field with its aggregate function as "_<function>".
	 */
	public String getLegacyAggregateColumnName() {
		// For example, the name "sales" with the function "sum" gives "sales_sum".
		return getName() + "_" + getFunctionOrDefault(); 
	}
	
	
	/**
	 * Returns the column's display label.
	 */
	public String getLabel(){
		if(this.labelOverride==null){
			return this.getFieldDisplay();
		}
		else{
			return labelOverride;
		}
	}
	
	/**
	 * Returns the column's label along with the aggregate function used if any
	 * @return the calculated label
	 */
	public String getLabelWithAggregateFunction(){
		// Suppose the field's display is "Revenue" and its default is sum. Choosing avg gives
		// "Revenue (avg)", while sum or a spacer gives just "Revenue".
		if(getIsSpacer() || field.getAggregateFunction() == null || //for non-summarizable fields
				 field.getAggregateFunction().equals(getAggregateFunction())){ //for default aggregate function
			return getFieldDisplay();
		}
		else{
			StringBuilder sb = new StringBuilder();
			sb.append(getFieldDisplay()).append(" (").append(getFunctionOrDefault()).append(")");
			return sb.toString();
		}
	}
	
	/**
	 * Returns the field display or, if exists, the label override expression.
	 * @param acceptOverrides	True to return the label override if defined
	 * @return the label override if defined, else the field display
	 */
	public String getLabelExpression(boolean acceptOverrides) {
		if(acceptOverrides && labelOverride != null) {
			return labelOverride;
		}
		return getFieldDisplayExpression();
	}
	
	/**
	 * Returns the label expression for JRXML. 
	 * @param acceptOverrides	True to return the label override if defined
	 * @return the label override if defined, else the field display
	 */
	public String getLabelExpressionForJRXML(boolean acceptOverrides) {
		// The second argument is true only when the override is "_null" or blank.
		return AdhocUtils.getAsJRXMLTextFieldExpression(getLabelExpression(acceptOverrides), !hasLabel());
	}
	
	/**
	 * Returns the label override.
	 */
	@EasyXML.MapToAttribute
	public String getLabelOverride(){
		return labelOverride;
	}

	/**
	 * Sets the label override.
	 */
	public void setLabelOverride(String label){
		this.labelOverride = label;
	}

	/**
	 * Returns the field title.
	 */
	public String getFieldTitle(){
		return fieldTitle;
	}

	/**
	 * Returns true iff the column has a label.
	 */
	public boolean hasLabel(){
		// A null override counts as having a label, because getLabel then falls back to the field
		// display. Only "_null" or a whitespace-only override suppresses the label.
		return labelOverride == null || (!labelOverride.equals("_null") && !labelOverride.trim().equals(""));
	}

	/**
	 * Returns the column name, which may or may not be the same as the field name.
	 */
	@EasyXML.MapToAttribute
	public String getName(){
		return name;
	}

	/**
	 * Sets the column name.
	 */
	public void setName(String name){
		this.name = name;
	}
	
	/**
	 * Gets the column width in pixels. 
	 */
	@EasyXML.MapToAttribute
	public int getWidth(){
		return width;
	}
	
	/**
	 * Sets the summary aggregate function.
	 * @param function	The function name, e.g., sum, min.
	 */
	public void setFunction(String function) {
		setAggregateFunction(function);
	}

	/**
	 * Sets the column width in pixels. 
	 */
	public void setWidth(int width){
		this.width = width;
	}

	/**
	 * Gets the column's format mask as a java.text pattern.
	 */
 	@EasyXML.MapToAttribute
	public String getMask() {
		// The column's own mask wins, and null falls back to the field's mask.
		return mask == null ? field.getMask() : mask;
	}

	/**
	 * Sets the column's format mask as a java.text pattern.
	 */
	public void setMask(String mask) {
		this.mask = mask;
	}

	private boolean typeMatchesFunctionType(String functionType) {
		// This compares TypeUtil super types, not exact type names.
		return TypeUtil.getSuperType(getType()).equals(TypeUtil.getSuperType(functionType)); 
	}
	
	/**
	 * Gets the type of the aggregate function result for this column. 
	 */
	public String getFunctionType() {
		return getFunctionType(false);
	}
	
	/**
	 * useDefaultIfNone is ignored. The result is the column's aggregate type override, or else the
	 * field's.
	 */
	public String getFunctionType(boolean useDefaultIfNone) {
		return getAggregateType();
	}

	/**
	 * Sets the format mask for the summarized column, as a java.text pattern.
	 */
	public void setFunctionMask(String functionMask){
		this.functionMask = functionMask;
	}
	
	@EasyXML.MapToAttribute
	public String getFunctionMask(){
		return functionMask;
	}
	
	/**
	 * Returns the format mask for a summarized column if provided, else the base column's mask if the aggregate function type matches the base column's type, else null.   
	 */
	public String getFunctionMaskOrDefault(){
		if(this.functionMask != null){
			return this.functionMask;
		}
		// The base mask is reused only when the function's result has the same super type as the
		// column. Otherwise there is no mask.
		return typeMatchesFunctionType(getFunctionType()) ? this.getMask(): null;
	}
	
	public String getNumericType() {
		return TypeUtil.getSuperType(getType());
	}
	
	/**
	 * Returns true if this column is numeric as a Class or java type name.
	 */
	public boolean isNumeric(String value){
		return TypeUtil.isNumeric(value);
	}

	public boolean isNumeric() {
		return isNumeric(getType());
	}

	/**
	 * Returns true if this column is a date as a Class or java type name.
	 */
	public boolean isDate(String value){
		return TypeUtil.isDateType(value) || TypeUtil.isTimestampType(value) || TypeUtil.isTimeType(value);
	}

	public boolean isDate(){
		return isDate(getType());
	}
	
	public String getFunctionAlignment() {
		return isNumeric(getFunctionType()) ? ALIGN_RIGHT : ALIGN_LEFT;
	}
	
	public String getAlignment() {
		return isNumeric() ? ALIGN_RIGHT : ALIGN_LEFT;
	}

	/**
	 * Returns a shallow copy of this selected column, including field reference. 
	 */
	@Override
	public Object clone(){
		// Object.clone is shallow, so only effectiveField needs a real copy. The other assignments
		// repeat what super.clone already copied.
		AdhocColumn clone;
		try{
			clone = (AdhocColumn) super.clone();
		}
		catch(CloneNotSupportedException e){
			// This cannot happen while the class implements Cloneable.
			throw new RuntimeException("unexpected exception cloning", e);
		}
		clone.name = this.name;
		clone.setFieldName(this.getFieldName());
		clone.field = field;
		clone.setLabelOverride(this.getLabelOverride());
		clone.setWidth(this.getWidth());
		// The override holder is cloned rather than shared so that aggregate changes on one column
		// stay off the other.
		clone.effectiveField = clone.new EffectiveField();
		clone.effectiveField.aggregateFunction = effectiveField.aggregateFunction;
		clone.effectiveField.aggregateExpression = effectiveField.aggregateExpression;
		clone.effectiveField.aggregateType = effectiveField.aggregateType;
		// getMask returns the effective mask, so the clone stores the field's mask as its own
		// override when none was set.
		clone.setMask(this.getMask());
		clone.setFunctionMask(this.getFunctionMask());
		clone.setMeasure(this.isMeasure());
		clone.setShowSummary(this.isShowSummary());
		return clone;
	}

	public String getUniqueName() {
		return uniqueName;
	}

	public void setUniqueName(String uniqueName) {
		this.uniqueName = uniqueName;
	}

	@Override
	public Set getFieldNamesUsed() {
		// Spacers use no fields.
		if(getIsSpacer()){
			return Collections.EMPTY_SET;
		}
		// This falls back to the column name when no field name is set.
		String fieldName = getFieldName() == null? getName() : getFieldName();
		return Collections.singleton(fieldName);
	}
	

	public String getFieldDisplayExpression(){
		return this.field.getRawDisplay();
	}
	
	public String getFieldDisplay() {
		return this.field.getDisplay();
	}

	public boolean getIsSpacer() {
		return false;
	}

	public void setState(AdhocUnifiedState state) {
		this.state = state;
	}

	/**
	 * This is a back-reference to the owning state. It is transient and kept out of JSON, so it
	 * must be set again after either form of deserialization.
	 */
	@EasyXML.ParentProperty
	@JsonIgnore
	public AdhocUnifiedState getState() {
		return state;
	}

	@EasyXML.MapToAttribute
	public String getFieldName() {
		return fieldName;
	}

	public void setFieldName(String fieldName) {
		this.fieldName = fieldName;
	}

	public AdhocField getField() {
		return field;
	}

	public void setField(AdhocField field) {
		this.field = field;
	}

	@EasyXML.MapToAttribute
	public String getAggregateType() {
		return effectiveField.getAggregateType();
	}

	public void setAggregateType(String summaryType) {
		effectiveField.setAggregateType(summaryType);
	}

	/**
	 * A field with combined properties from its base field and overrides particular to the column, e.g., overridden aggregate functions. 
	 */
	private class EffectiveField extends AdhocField {
		private String aggregateFunction;
		private String aggregateExpression;
		private String aggregateType;

		@Override
		public String getName() {
			return AdhocColumn.this.getField().getName();
		}
		
		@Override
		public String getExpression() {
			return AdhocColumn.this.getField().getExpression();
		}
		
		@Override
		public String getAggregateFunction() {
			return aggregateFunction == null ? AdhocColumn.this.field.getAggregateFunction() : aggregateFunction;
		}
		
		/**
		 * Sets the aggregate function. Equivalent to base field's aggregate function, or null, is in effect the same as setting to null.
		 * @param summaryFunction	Function name, or null for field's aggregate function
		 */
		@Override
		public void setAggregateFunction(String summaryFunction) {
			// A function equal to the field's default is stored as null, so later changes to the
			// field's default still apply. For example, with a default of "sum", setting "sum"
			// stores null and setting "avg" stores "avg". When field is null the value is stored
			// as given.
			if( summaryFunction == null || AdhocColumn.this.field == null || !summaryFunction.equals(AdhocColumn.this.field.getAggregateFunction())){
				aggregateFunction = summaryFunction;
			}
			else{
				aggregateFunction = null;
			}
			// The expression override goes with the previous function. After this,
			// getAggregateExpression returns the field's expression.
			aggregateExpression = null;	//Clear the overridden expression
		}
		
		@Override
		public String getAggregateType() {
			return aggregateType == null ? AdhocColumn.this.field.getAggregateType() : aggregateType;
		}

		@Override
		public void setAggregateType(String summaryType) {
			aggregateType = summaryType;
		}

		/**
		 * Returns the aggregate expression.
		 * @return an overridden aggregate expression, else the base field's aggregate expression
		 */
		@Override
		public String getAggregateExpression() {
			return aggregateExpression == null ? AdhocColumn.this.field.getAggregateExpression() : aggregateExpression;
		}
		
		/**
		 * Overrides the aggregate expression.
		 */
		@Override
		public void setAggregateExpression(String aggregateExpression) {
			this.aggregateExpression = aggregateExpression;
		}

		@Override
		public String getAggregateArg() {
			return AdhocColumn.this.field.getAggregateArg();
		}
	}

	/**
	 * This returns the live holder, so setters called on it change this column.
	 */
	public AdhocField getEffectiveField() {
		return effectiveField;
	}
	
}
