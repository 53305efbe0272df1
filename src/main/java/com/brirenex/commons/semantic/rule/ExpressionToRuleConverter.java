/*
 * Turns a data set's filter expression into PresentationRule objects, one per comparison, string
 * match or In operator at the top level of the filter. convert groups those operators by the
 * variable in their first operand and resolves each group's meta item, falling back to the
 * "crossTablesFieldsLevel." key. It then hands each operator to createRule, which fills in the
 * field id, label, types and formats. One of two setUpRule overloads then adds the values and
 * picks the comparison name. The date, time and timestamp patterns and the time zone given to the
 * constructor are copied onto the rules according to their data type.
 */
package com.brirenex.commons.semantic.rule;

import com.brirenex.commons.dataset.expr.AbstractOperator;
import com.brirenex.commons.dataset.expr.ComparisonOperator;
import com.brirenex.commons.dataset.expr.DateLiteral;
import com.brirenex.commons.dataset.expr.Expression;
import com.brirenex.commons.dataset.expr.ExpressionList;
import com.brirenex.commons.dataset.expr.In;
import com.brirenex.commons.dataset.expr.Literal;
import com.brirenex.commons.dataset.expr.LogicalOperator;
import com.brirenex.commons.dataset.expr.ObjectType;
import com.brirenex.commons.dataset.expr.Operator;
import com.brirenex.commons.dataset.expr.Range;
import com.brirenex.commons.dataset.expr.StringMatchOperator;
import com.brirenex.commons.dataset.expr.SubstitutionVariable;
import com.brirenex.commons.semantic.dsimpl.AbstractSemanticLayerDataSet;
import com.brirenex.commons.semantic.dsimpl.ResourceVariable;
import com.brirenex.commons.semantic.dsimpl.SemanticLayerField;
import com.brirenex.commons.semantic.metaapi.CalculatedField;
import com.brirenex.commons.semantic.metaapi.MetaEntity;
import com.brirenex.commons.semantic.metaapi.MetaLevel;

import java.sql.Time;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.context.i18n.LocaleContextHolder;

public class ExpressionToRuleConverter {
	
	protected final Log log = LogFactory.getLog(getClass());
	
	/**
	 * Format patterns chosen per rule by data type in createRule; the time zone is put only on
	 * time and timestamp rules.
	 */
	private String dateFormat;
	private String dateTimeFormat;
	private String timeFormat;	
	private TimeZone timeZone;
	
	public ExpressionToRuleConverter(TimeZone tz, String dateFormat, String dateTimeFormat, String timeFormat){
		this.timeZone = tz;	
		this.dateFormat = dateFormat;
		this.dateTimeFormat = dateTimeFormat;
		this.timeFormat = timeFormat;
	}

	/**
	 * Rules come back in HashMap order, so the order across fields does not follow the filter,
	 * though operators of one field keep their filter order. An operator whose id resolves to no
	 * meta item under either key is logged and dropped, so the result can hold fewer rules than
	 * operators.
	 */
	public List<PresentationRule> convert(AbstractSemanticLayerDataSet dataSet, Map<String, MetaEntity> metaItemMapByFieldId) {

		List rules = new ArrayList();
		Map fields2Rules = convertOperandsToMap(dataSet.getFilter());
		for (Iterator iter = fields2Rules.entrySet().iterator(); iter.hasNext();) {
			Map.Entry entry = (Map.Entry) iter.next();
			String fieldId = (String) entry.getKey();
			List operators =(List) entry.getValue();
			for (int i = 0; i < operators.size(); i++) {
				Operator bo = (Operator) operators.get(i);
				MetaEntity metaItem = metaItemMapByFieldId.get(fieldId);
				//in case of filtering applied to fields defined in additional island, 
				//try get decorated fieldId
				if(metaItem == null){
					// Fields from an additional island are keyed with a prefix, so an id
					// "sales.amount" is retried as "crossTablesFieldsLevel.sales.amount".
					if ((metaItem = metaItemMapByFieldId.get("crossTablesFieldsLevel." + fieldId) )== null){
						log.error("Can't resolve filter field.");
						continue;
					}
				}					
				
				// The field is found by the undecorated id, and the data set's resource resolver
				// maps its declared type to the ObjectType that decides formats and value
				// conversion below.
				SemanticLayerField field = this.getField(dataSet, fieldId);
				ObjectType objectType = dataSet.getResourceResolver().getObjectType(field.getType());
				PresentationRule rule = createRule(metaItem, objectType, bo, metaItemMapByFieldId);
				rules.add(rule);
			}
		}
		return rules;
	}

	/**
	 * Linear scan for an exact id match; returns null when the list is null, empty or holds no
	 * such field.
	 */
	private SemanticLayerField getField(
			AbstractSemanticLayerDataSet dataSet, String fieldId) {
		List fieldList = dataSet.getFieldList() != null ? dataSet.getFieldList() : new ArrayList();
		if (fieldList.size() > 0) {
			for (Iterator iter = fieldList.iterator(); iter.hasNext();) {
				SemanticLayerField field = (SemanticLayerField) iter.next();
				if (field.getId().equals(fieldId)) {
					return field;
				}
			}
		}
		return null;
	}

	/**
	 * Operators other than comparison, string match or In give a rule with an empty value list and
	 * no comparison set.
	 */
	public PresentationRule createRule(MetaEntity metaItem, ObjectType objectType, Operator bo, Map<String, MetaEntity> metaItemMapByFieldId) {
		PresentationRule rule = new PresentationRule(); 
		
		String dataType = objectType.toString();
		// This rule type may later be replaced by "field" in setUpRule when the right operand is
		// another field.
		String ruleType = RuleType.objectType2RuleType( objectType );
		
		//if calculated field defined in additional island, decorate it with island id
		if(metaItem instanceof CalculatedField){
			CalculatedField calculatedField = (CalculatedField)metaItem;
			MetaLevel parent = calculatedField.getParentLevel();
			// A calculated field under the crossTablesFieldsLevel level gets its island id in
			// place of the prefix: id "crossTablesFieldsLevel.total" with islandId "isl1" becomes
			// "isl1.total".
			if(parent != null && parent.getId().equals("crossTablesFieldsLevel")){
				String dataIslandId = (String) (calculatedField).getProperty("islandId");
				String id = metaItem.getId().replaceFirst("crossTablesFieldsLevel\\.", "");
				rule.setFieldId(dataIslandId + "." + id);
			}
			else
				rule.setFieldId( metaItem.getId() );
		}
		else
			rule.setFieldId( metaItem.getId() );
		
		// The locale comes from the current thread's Spring locale context, so the same operator
		// can give different rules on different threads.
		rule.setLocale(LocaleContextHolder.getLocale());
		// Timestamp and time rules get their own pattern plus the converter's zone; all other
		// types, dates included, get the date pattern and keep the rule's default zone.
		if(dataType.equals(ObjectType.TIMESTAMP.toString())){
			rule.setDateFormat(dateTimeFormat);
			rule.setTimeZone(timeZone);
		}else if(dataType.equals(ObjectType.TIME.toString())){
			rule.setDateFormat(timeFormat);
			rule.setTimeZone(timeZone);
		}else{
			rule.setDateFormat(dateFormat);
		}
		
		rule.setFieldName( metaItem.getLabel() );
		rule.setDataType( dataType );
		rule.setRuleType( ruleType );		
		// Rules built from expressions are never parameters.
		rule.setParameter(false);		
		
		// A fresh list is set here because both setUpRule overloads only append to it.
		rule.setValues( new ArrayList() );
		if( bo instanceof ComparisonOperator || bo instanceof StringMatchOperator ) { 
			setUpRule( rule, (AbstractOperator) bo, metaItemMapByFieldId );
		} else if (bo instanceof In ){
			setUpRule( rule, (In) bo );
		}
		return rule;
	}

	/**
	 * Reads the right operand (index 1) as another field or a literal, adds exactly one value,
	 * then searches the rule type's comparisons for one whose expression operator name equals this
	 * operator's name.
	 */
	private void setUpRule(PresentationRule rule,
			AbstractOperator operator, Map<String, MetaEntity> metaItemMapByFieldId) {
		List operands = operator.getOperands();
		Expression operand = (Expression) operands.get(1);
		
		Literal l = null;
		ResourceVariable rv = null;
		
		String dataType = rule.getDataType();
		// A field compared with another field: the rule type switches to "field" and the value
		// becomes the other field's id.
		if (operand instanceof ResourceVariable) {
			//the filter is another field which might belong to another island.
			rv = (ResourceVariable) operand;			
		} else {
			l = (Literal) operand;
		}
		
		if( rv != null ) {
			rule.setRuleType("field");
			// Without a meta map the variable's full name is stored; with one, the mapped meta
			// item's id is stored when found, else the full name.
			if (metaItemMapByFieldId == null || metaItemMapByFieldId.isEmpty()) //if no fieldMap, use the variable's full name
				rule.getValues().add( rv.getFullName() );
			else { //if fieldMap present, use field id
				MetaEntity metaItem = metaItemMapByFieldId.get(rv.getFullName());
				rule.getValues().add(metaItem != null? metaItem.getId(): rv.getFullName());
			}
		}
		else {
			Object value;
			// Date literals become DateValue objects tagged "otherDate"; time and timestamp
			// literals must hold a Time or Timestamp for the casts; other types keep the raw
			// literal value.
			if (dataType.equals(ObjectType.DATE.toString()))
				value = new DateValue("otherDate", ((DateLiteral)(Object)l).toDate());
			else if(dataType.equals(ObjectType.TIME.toString())){
				value = new DateValue("otherDate", (Time)l.getValue());
				rule.setTimeZone(timeZone);
			}
			else if(dataType.equals(ObjectType.TIMESTAMP.toString())){
				value = new DateValue("otherDate", (Timestamp)l.getValue());
				rule.setTimeZone(timeZone);
			}
			else
				value = l.getValue();
			
			rule.getValues().add(value);
		}
		
		// The first matching comparison in RuleType's list wins, so that list's order settles
		// ties. A negated operator only accepts comparisons that Comparison reports as negative,
		// while a plain one can take either. If none matches, the comparison stays unset.
		String ruleType = rule.getRuleType();
		List<String> ruleTypeComparisons = RuleType.getComparisons( ruleType );
		for (String comparison : ruleTypeComparisons) {
			String operatorName = Comparison.toExpressionOperatorName(comparison);
			if ( operatorName != null && operatorName.equals(operator.getName()) ) {
				if ( operator.isNot() && !Comparison.isNegative(comparison)){
					continue;
				}
				
				// For field rules the comparison must also be allowed for the underlying data
				// type, whose string is parsed back into an ObjectType here.
				if ( ruleType.equals("field") ){
					if (comparison.equals("doesNotEqual") && !ruleType.equals("string") && !ruleType.equals("field"))
						continue;
					
					ObjectType objectType = ObjectType.valueOf( rule.getDataType() );
					String ruleTypeForDataType = RuleType.objectType2RuleType( objectType );
					List<String> dataTypeComparisons = RuleType.getComparisons( ruleTypeForDataType );
					// Boolean data types also accept "isNotEqualTo"; the list is copied before
					// adding so the list returned by RuleType is left untouched.
					if( objectType.equals( ObjectType.BOOLEAN ) ) {
						dataTypeComparisons = new ArrayList<String>(dataTypeComparisons);
						dataTypeComparisons.add("isNotEqualTo");
					}
					if (!dataTypeComparisons.contains(comparison)){
						continue;
					}
				}
				rule.setComparison( comparison );
				break;
			}
		}
	}

	/**
	 * String fields read the operand as a value list and add one value per member; every other
	 * type reads it as a Range and adds exactly two values, start then end.
	 */
	private void setUpRule(PresentationRule rule, In operator) {
		List operands = operator.getOperands();
		Expression operand = (Expression) operands.get(1);
		
		String dataType = rule.getDataType();
		if (dataType.equals(ObjectType.STRING.toString())) {
			ExpressionList values = (ExpressionList) operand;
			for (Iterator it = values.getMembers().iterator(); it.hasNext();) {
				Literal l = (Literal) it.next();
				rule.getValues().add( l.getValue() );
			}
			// The negation flag only picks between the two list comparison names.
			rule.setComparison(operator.isNot()? "isNotOneOf": "isOneOf" );
		} else {
			Range range = (Range) operand;
			Literal lStart = (Literal) range.getStart();
			Literal lEnd = (Literal) range.getEnd();
			
			if (dataType.equals(ObjectType.DATE.toString())) {
				rule.getValues().add(new DateValue(PresentationRule.OTHER_DATE_PARAM, ((DateLiteral)(Object)lStart).toDate()));
				rule.getValues().add(new DateValue(PresentationRule.OTHER_DATE_PARAM, ((DateLiteral)(Object)lEnd).toDate()));
			} else if (dataType.equals(ObjectType.TIME.toString())){
				rule.getValues().add(new DateValue(PresentationRule.OTHER_DATE_PARAM, ((Time)lStart.getValue())));
				rule.getValues().add(new DateValue(PresentationRule.OTHER_DATE_PARAM, ((Time)lEnd.getValue())));
			}else if (dataType.equals(ObjectType.TIMESTAMP.toString())){
				rule.getValues().add(new DateValue(PresentationRule.OTHER_DATE_PARAM, ((Timestamp)lStart.getValue())));
				rule.getValues().add(new DateValue(PresentationRule.OTHER_DATE_PARAM, ((Timestamp)lEnd.getValue())));
			}else {
				rule.getValues().add( lStart.getValue() );
				rule.getValues().add( lEnd.getValue() );
			}
			
			rule.setComparison( operator.isNot()? "isNotBetween": "isBetween" );
		}
	}

	/**
	 * Groups operators by the id from their first operand, skipping those with no id; each group
	 * keeps input order and every element must be an Operator.
	 */
	private Map convertOperandsToMap(List logicalOperands) {
		Map fields2Rules = new HashMap();
		for (Iterator iter = logicalOperands.iterator(); iter.hasNext();) {
			Operator operator = (Operator) iter.next();
			String fieldId = getFieldId(operator);
			if (fieldId == null) {
				continue;
			}
			if (!fields2Rules.containsKey(fieldId)) {
				fields2Rules.put(fieldId, new ArrayList());
			}
			List operators = (List) fields2Rules.get(fieldId);
			operators.add(operator);
		}
		return fields2Rules;
	}

	/**
	 * Only the top level is split, and the kind of logical operator is not checked, so its
	 * operands are treated alike whatever it joins; a single non-logical expression becomes a
	 * one-element list.
	 */
	private Map convertOperandsToMap(Expression expression) {
		List operandList;
		if( expression instanceof LogicalOperator ) {
			LogicalOperator lo = (LogicalOperator) expression;
			operandList = lo.getOperands(); 
		} else {
			operandList = new ArrayList();
			operandList.add( expression );
		}
		return convertOperandsToMap(operandList);
	}

	/**
	 * Substitution variables are keyed by name and resource variables by full name; a null or
	 * other first operand gives null, which drops the operator.
	 */
	private String getFieldId(Operator operator) {
		Object operand = operator.getOperand(0);
		if (operand == null) {
			return null;
		} else {
			if (operand instanceof SubstitutionVariable) {
				SubstitutionVariable var = (SubstitutionVariable) operand;
				return var.getName();
			}
			if (operand instanceof ResourceVariable) {
				ResourceVariable var = (ResourceVariable) operand;
				return var.getFullName();
			}
		}
		return null;
	}
}
