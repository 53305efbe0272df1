package com.brirenex.ji.semantic.service;

import com.brirenex.commons.dataset.DataSetIterator;
import com.brirenex.commons.dataset.expr.ObjectTypeMapper;
import com.brirenex.commons.formula.BaseField;
import com.brirenex.commons.semantic.ConfigurationObject;
import com.brirenex.commons.semantic.ExpressionBuilder;
import com.brirenex.commons.semantic.ExpressionBuilderFactory;
import com.brirenex.commons.semantic.Item;
import com.brirenex.commons.semantic.ItemGroup;
import com.brirenex.commons.semantic.PresentationObject;
import com.brirenex.commons.semantic.Schema;
import com.brirenex.commons.semantic.SemanticLayerJRExpression;
import com.brirenex.commons.semantic.SemanticLayerJRExpressionChunk;
import com.brirenex.commons.semantic.SemanticLayerJRParameter;
import com.brirenex.commons.semantic.datasource.SemanticLayerFactory;
import com.brirenex.commons.semantic.dsimpl.AbstractSemanticLayerDataSet;
import com.brirenex.commons.semantic.impl.QueryImpl;
import com.brirenex.commons.semantic.impl.SchemaImpl;
import com.brirenex.commons.semantic.rule.Comparison;
import com.brirenex.commons.semantic.rule.DateValue;
import com.brirenex.commons.semantic.rule.PresentationRule;
import com.brirenex.commons.semantic.util.GoverningUtil;
import com.brirenex.commons.util.QueryExecutionTooManyRowsException;
import com.brirenex.jasperserver.api.common.domain.ExecutionContext;
import com.brirenex.jasperserver.api.engine.common.service.EngineService;
import com.brirenex.jasperserver.api.engine.jasperreports.service.impl.EngineServiceImpl;
import com.brirenex.jasperserver.api.engine.jasperreports.util.JRQueryExecuterAdapter;
import com.brirenex.jasperserver.api.metadata.common.domain.DataType;
import com.brirenex.jasperserver.api.metadata.common.domain.InputControl;
import com.brirenex.jasperserver.api.metadata.common.domain.ListOfValues;
import com.brirenex.jasperserver.api.metadata.common.domain.ListOfValuesItem;
import com.brirenex.jasperserver.api.metadata.common.domain.Query;
import com.brirenex.jasperserver.api.metadata.common.domain.ResourceReference;
import com.brirenex.jasperserver.api.metadata.common.domain.client.InputControlImpl;
import com.brirenex.jasperserver.api.metadata.common.domain.client.ListOfValuesItemImpl;
import com.brirenex.jasperserver.api.metadata.common.service.RepositoryService;
import com.brirenex.jasperserver.api.metadata.jasperreports.domain.ReportDataSource;
import com.brirenex.jasperserver.api.metadata.jasperreports.service.ReportDataSourceService;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.sf.jasperreports.engine.JRExpressionChunk;
import net.sf.jasperreports.engine.JRParameter;

import org.apache.commons.collections.OrderedMap;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.MessageSource;

/**
 * Provides support for creating input controls from a list of PresentationRules.
 */

public class InputControlBuilder 
{

	protected final Log log = LogFactory.getLog(getClass());
	
    @Autowired
    @Qualifier("messageSource")
    private MessageSource messages;
    @Autowired
    @Qualifier("expressionBuilderFactory")
    private ExpressionBuilderFactory expressionBuilderFactory;
    
	private RepositoryService repository;
	
	private SemanticLayerFactory semanticLayerFactory;

	private ConfigurationObject slConfig;

    private EngineService engineService;
    private ObjectTypeMapper objectTypeMapper;
	
	/**
	 * Creates data structures containing reference to the parameters and 
	 * input controls matching the given PresentationRules.
     * 
	 * @param exContext
	 * @param schema - schema used to look up available values
	 * @param queryList - List of PresentationObject
	 * @param rulesList - List of PresentationRule
	 * @param fieldsList - List of data source fields
	 * @param dataSourceUri - uri of the data source
	 * @return array of Maps containing references to the created JRParameters, 
	 * InputControls and a map of rule - JRParameter pairs
	 * @throws Exception
	 */
	public Map[] createParametersWithControls(ExecutionContext exContext, 
		Schema schema,
		List queryList, 
		List<PresentationRule> rulesList,
	    List fieldsList, String dataSourceUri) throws Exception 
	{
		// Map from data source field type to InputControl type
		Map icDataTypes = createDataTypes();
		// Map from data source field id to data source field type
		Map fieldTypesMap = getFieldTypesMap(fieldsList);
		
		// Map from parameter name to JRParameter
		Map paramMap = new LinkedHashMap();
		// Map from parameter name to InputControl
		Map inputControlsMap = new LinkedHashMap();
		// Map from PresentationRule to parameter name
		Map rule2paramsMap = new HashMap();
		// Map from data source field name to total number of usages
		Map usedFieldsMap = new HashMap();
		// List of data source fields that were met only once in PresentationRules
		List fieldsUsedOnce = new LinkedList();
		// List of data source fields that were met at least two times in PresentationRules
		Set fieldsUsedManyTimes = new HashSet();
		
		Map suffixMap = createParamsLabelsSuffixMap(exContext);
        Map itemsMap = SemanticDataService.getTreeAsMap(queryList);
		
		// counting how many parameter rules refer to each field
		for (PresentationRule rule:rulesList) {
			// After this loop, each parameter field id is in exactly one collection. Its first
			// occurrence adds it to fieldsUsedOnce, the second moves it to fieldsUsedManyTimes,
			// and later ones change nothing.
			String id = rule.getFieldId();
			if (rule.isParameter() ) {
				if (!fieldsUsedOnce.contains(id)) {
					if (!fieldsUsedManyTimes.contains(id)) {
						fieldsUsedOnce.add(id);
					}
				} else {
					// field that was met more than one time
					fieldsUsedOnce.remove(id);
					fieldsUsedManyTimes.add(id);
				}
			}
		}
		
		log.debug("createParametersWithControls");
		// Creating parameters and controls
		for (Iterator it=rulesList.iterator(); it.hasNext(); ) {
			PresentationRule rule = (PresentationRule)it.next();
			if (rule.isParameter()) {
				// Every parameter rule's field id must be present in the query tree, otherwise
				// item is null and the next line throws.
				Item item = (Item) itemsMap.get(rule.getFieldId());
				String fieldName = item.getId();
				// Field types are keyed by full id here but parameter names use the short id.
				String origClassName = (String) fieldTypesMap.get(item.getFullId());
				String className = origClassName;
				log.debug("Field: " +fieldName + ", class: " + className);
				List ruleValues = rule.getValues();
				String ruleType = rule.getRuleType();
				String ruleComparison = rule.getComparison(); 
				// Getting parameter name
				String paramName = getParameterName(fieldName, usedFieldsMap);
				// Creating label
				StringBuffer paramLabel = new StringBuffer();
				// A field met only once keeps its plain label. A field met several times gets the
				// usage count added, so its controls can be told apart.
				if (fieldsUsedOnce.contains(rule.getFieldId())) {
					paramLabel.append(rule.getFieldName());
				} else {
					paramLabel.append(getInputControlLabel(usedFieldsMap, fieldName, rule.getFieldName(), ""));
				}
				
				// Lookup uses the original class before any switch to BigInteger or Collection. An
				// unmapped class aborts the whole call, so no maps are returned for earlier rules
				// either.
				DataType dType = (DataType)icDataTypes.get(origClassName);
				if (dType == null) {
					throw new IllegalArgumentException("Data type \"" + className + "\" not supported.");
				}
				if (Comparison.isRange(rule.getComparison())) {
					// Creating parameters for RangeComparison
					String[] names = new String[2];
					String[] labels = new String[2];
					String[] valueTexts = new String[2];
					
					// Each range rule yields two parameters. For example, a base name ending "_1"
					// gives names ending "_1_1" and "_1_2", and both are recorded for the rule at
					// 217.
					names[0] = paramName + "_1";
					names[1] = paramName + "_2";
					if (!ruleComparison.equals("isDuring") && !ruleComparison.equals("isNotDuring")) {
						if (ruleType.equals("number")) {
							if (ruleComparison.equals("isBetween")) {
								labels[0] = new StringBuffer().append(paramLabel).append(' ').append(suffixMap.get("isBetween")).toString();									
								labels[1] = new StringBuffer().append(suffixMap.get("isBetweenAnd")).toString();									
							} else if (ruleComparison.equals("isNotBetween")) {
								labels[0] = new StringBuffer().append(paramLabel).append(' ').append(suffixMap.get("isNotBetween")).toString();									
								labels[1] = new StringBuffer().append(suffixMap.get("isNotBetweenAnd")).toString();
							}
						} else if (ruleType.equals("date") || ruleType.equals("time")) {
							if (ruleComparison.equals("isBetween")) {
								labels[0] = new StringBuffer().append(paramLabel).append(' ').append(suffixMap.get("begins")).toString();
								labels[1] = new StringBuffer().append(suffixMap.get("ends")).toString();
							} else if (ruleComparison.equals("isNotBetween")) {
								labels[0] = new StringBuffer().append(paramLabel).append(' ').append(suffixMap.get("not")).append(' ').append(suffixMap.get("begins")).toString();
								labels[1] = new StringBuffer().append(suffixMap.get("ends")).toString();
							}
						}
						valueTexts[0] = createValueText(exContext, className, ruleValues.get(0), true );
						valueTexts[1] = createValueText(exContext, className, ruleValues.get(1), false );						
					} else {
						// Comparison ("isDuring" | "isNotDuring") 
						labels[0] = new StringBuffer().append(paramLabel).append(' ').append(suffixMap.get("begins")).toString();
						labels[1] = new StringBuffer().append(suffixMap.get("ends")).toString();
						valueTexts[0] = createValueText(exContext, className, ruleValues.get(0), true );
						// Both bounds are built from the single first rule value, so these
						// comparisons need only one value, while the between branch above needs
						// two.
						valueTexts[1] = createValueText(exContext, className, ruleValues.get(0), false );
					}
					// creating a parameter and a control for each range bound
					for (int i=0; i<names.length; i++) {
						paramMap.put(names[i], createJRParameter(names[i], className, valueTexts[i]));
						inputControlsMap.put(names[i], createInputControl(exContext, names[i], labels[i], 
								(byte) 2, dType, null, null, null));
					}
					rule2paramsMap.put(rule, names);
				} else {
					// not "is between"
					StringBuffer valueText = null;
					if (ruleComparison.equals("isOneOf") || ruleComparison.equals("isNotOneOf")) {
						if (ruleComparison.equals("isNotOneOf")) {
							paramLabel.append(' ').append(suffixMap.get("not")).append(' ');
						}
						valueText = new StringBuffer();
						valueText.append(expressionBuilderFactory.getCollectionExpressionBuilder().getExpression(ruleValues));
						// The control's data type was already taken from the original field class
						// at 172, so switching the parameter class to a collection here does not
						// change the control's type.
						className = "java.util.Collection";
						paramMap.put(paramName, createJRParameter(paramName, className, valueText.toString()));
						try {
							// This call only measures the field's distinct values and its result
							// is discarded. When they exceed the configured maximum,
							// QueryExecutionTooManyRowsException moves control to the catch, which
							// builds a static list from the rule's own values instead of a
							// query-backed control. A null schema returns an empty list, so the
							// query-backed control is used.
							find(rule.getFieldId(), "startsWith", "%", (SchemaImpl)schema, queryList);
							
    						ResourceReference query = createQuery(paramName, paramLabel.toString(), item, dataSourceUri);						
    						inputControlsMap.put(paramName, createInputControl(exContext, paramName, paramLabel.toString(), 
    								(byte) 7, dType, null, query, item.getFullId()));
						} catch (QueryExecutionTooManyRowsException e) {
							inputControlsMap.put(paramName, createInputControl(exContext, paramName, paramLabel.toString(), 
									(byte) 6, dType, ruleValues, null, null));
						}
						rule2paramsMap.put(rule, new String[] {paramName});						
					} else {
						if (!ruleComparison.equals("isNotEqualTo") && !ruleComparison.equals("doesNotEqual")) {
							if (!ruleComparison.equals("equals")) {
								// Every comparison reaching here needs an entry in the suffix map.
								// StringBuffer appends a missing entry as the text "null".
								paramLabel.append(' ').append(suffixMap.get(ruleComparison));								
							}
						} else {
							paramLabel.append(' ').append(suffixMap.get("not"));
						}
						valueText = new StringBuffer();
						// converting INTEGER to BIG INTEGER if value occupies more than 9 digits
						if (ruleType.equals("number") && className.equals("java.lang.Integer")) {
							Object value = ruleValues.get(0);
							if (value.toString().length() > 9) {
								className = "java.math.BigInteger";
							}
						} 
						valueText.append(createValueText(exContext, className, ruleValues.get(0), false ));						
						paramMap.put(paramName, createJRParameter(paramName, className, valueText.toString()));
						// if rule value is String type and rule comparison is EQUALS or doesNotEqual - creating
						// list of available values
						if (ruleType.equals("string") && (ruleComparison.equals("equals") || ruleComparison.equals("doesNotEqual"))) {
							// String equality rules get a query-backed control only while the
							// field's value count stays within the configured maximum. Above it
							// they fall back to a plain control.
							try {
								find(rule.getFieldId(), "startsWith", "%", (SchemaImpl)schema, queryList);
								
        						ResourceReference query = createQuery(paramName, paramLabel.toString(), item, dataSourceUri);
        						inputControlsMap.put(paramName, createInputControl(exContext, paramName, paramLabel.toString(), 
        								(byte) 4, dType, null, query, item.getFullId()));
							} catch (QueryExecutionTooManyRowsException e) {
								inputControlsMap.put(paramName, createInputControl(exContext, paramName, paramLabel.toString(), 
										(byte) 2, dType, null, null, null));
							}
						} else if (ruleType.equals("boolean")) {
							inputControlsMap.put(paramName, createInputControl(exContext, paramName, paramLabel.toString(), 
									(byte) 1, dType, null, null, null));
						} else {
							inputControlsMap.put(paramName, createInputControl(exContext, paramName, paramLabel.toString(), 
									(byte) 2, dType, null, null, null));
						}
						rule2paramsMap.put(rule, new String[] {paramName});
					}
				}
			}
		}
		// The order of the returned maps is fixed: parameters, input controls, then rule to
		// parameter names. The first two keep rule order because they are linked maps.
		return new Map[] {paramMap, inputControlsMap, rule2paramsMap};
	}
	
	/**
	 * Creating Map of PresentationRules suffixes and label prefixes
	 * @param exContext
	 * @return Map of PresentationRules suffixes and label prefixes
	 */
	public Map createParamsLabelsSuffixMap(ExecutionContext exContext) {
		Map labels = new HashMap();
		// Keys must match the comparison strings from PresentationRule, because labels are looked
		// up with the raw comparison name.
		labels.put("equals", messages.getMessage("QB_062_RE_COMPARISON_EQUALS", null, exContext.getLocale()));
		labels.put("isOneOf", messages.getMessage("QB_063_RE_COMPARISON_IS_ONE_OF", null, exContext.getLocale()));
		labels.put("contains", messages.getMessage("QB_064_RE_COMPARISON_CONTAINS", null, exContext.getLocale()));
		labels.put("startsWith", messages.getMessage("QB_065_RE_COMPARISON_STARTS_WITH", null, exContext.getLocale()));
		labels.put("endsWith", messages.getMessage("QB_066_RE_COMPARISON_ENDS_WITH", null, exContext.getLocale()));
		labels.put("doesNotEqual", messages.getMessage("QB_067_RE_COMPARISON_DOES_NOT_EQUAL", null, exContext.getLocale()));
		labels.put("isNotOneOf", messages.getMessage("QB_068_RE_COMPARISON_IS_NOT_ONE_OF", null, exContext.getLocale()));
		labels.put("doesNotContain", messages.getMessage("QB_069_RE_COMPARISON_DOES_NOT_CONTAIN", null, exContext.getLocale()));
		labels.put("doesNotStartWith", messages.getMessage("QB_070_RE_COMPARISON_DOES_NOT_START_WITHF", null, exContext.getLocale()));
		labels.put("doesNotEndWith", messages.getMessage("QB_071_RE_COMPARISON_DOES_NOT_END_WITH", null, exContext.getLocale()));
		// This reuses the "does not equal" message, so both comparison names get the same label
		// text.
		labels.put("isNotEqualTo", messages.getMessage("QB_067_RE_COMPARISON_DOES_NOT_EQUAL", null, exContext.getLocale()));
		labels.put("isGreaterThan", messages.getMessage("QB_073_RE_COMPARISON_IS_GREATER_THAN", null, exContext.getLocale()));
		labels.put("lessThan", messages.getMessage("QB_074_RE_COMPARISON_LESS_THAN", null, exContext.getLocale()));
		labels.put("isGreaterThanOrEqualTo", messages.getMessage("QB_075_RE_COMPARISON_IS_GREATER_THAN_OR_EQUAL_TO", null, exContext.getLocale()));
		labels.put("isLessThanOrEqualTo", messages.getMessage("QB_076_RE_COMPARISON_IS_LESS_THAN_OR_EQUAL_TO", null, exContext.getLocale()));
		labels.put("isBetween", messages.getMessage("QB_077_RE_COMPARISON_IS_BETWEEN", null, exContext.getLocale()));
		labels.put("isBetweenAnd", messages.getMessage("QB_089_RE_COMPARISON_IS_BETWEEN_AND", null, exContext.getLocale()));
		labels.put("isAfter", messages.getMessage("QB_078_RE_COMPARISON_IS_AFTER", null, exContext.getLocale()));
		labels.put("isBefore", messages.getMessage("QB_079_RE_COMPARISON_IS_BEFORE", null, exContext.getLocale()));
		labels.put("isOnOrAfter", messages.getMessage("QB_080_RE_COMPARISON_IS_ON_OR_AFTER", null, exContext.getLocale()));
		labels.put("isOnOrBefore", messages.getMessage("QB_081_RE_COMPARISON_IS_ON_OR_BEFORE", null, exContext.getLocale()));
		labels.put("isDuring", messages.getMessage("QB_082_RE_COMPARISON_IS_DURING", null, exContext.getLocale()));
		labels.put("isNotDuring", messages.getMessage("QB_083_RE_COMPARISON_IS_NOT_DURING", null, exContext.getLocale()));
		labels.put("isNotBetween", messages.getMessage("QB_084_RE_COMPARISON_IS_NOT_BETWEEN", null, exContext.getLocale()));
		labels.put("isNotBetweenAnd", messages.getMessage("QB_090_RE_COMPARISON_IS_NOT_BETWEEN_AND", null, exContext.getLocale()));
		labels.put("begins", messages.getMessage("QB_130_OB_DATE_RANGE_BEGIN_LABEL_SUFFIX", null, exContext.getLocale()));
		labels.put("ends", messages.getMessage("QB_131_OB_DATE_RANGE_END_LABEL_SUFFIX", null, exContext.getLocale()));
		labels.put("not", messages.getMessage("QB_132_OB_NOT_LABEL", null, exContext.getLocale()));
		return labels;		
	}
	
	/**
	 * Computes the parameter name for the given data source field id. 
	 * Method adds the unique suffix to the parameter name is where 
	 * the index of suffix depends on the number of occurnaces of the
	 * given id in fields Map
	 * @param id - data source field id  
	 * @param fieldsMap - Map from field id to field usage index
	 * @return formated parameter name
	 */
	public String getParameterName(String id, Map fieldsMap) {
		Set keys = fieldsMap.keySet();
		int usedTimes = 0;
		if (fieldsMap.containsKey(id)) {
			for (Iterator i=keys.iterator(); i.hasNext(); ) {
				String key = (String)i.next();
				if (key.equals(id)) {
					usedTimes = ((Integer)fieldsMap.get(key)).intValue();
					usedTimes++;
					fieldsMap.put(key, new Integer(usedTimes));
					break;
				}
			}
		} else {
			usedTimes = 1;
			fieldsMap.put(id, new Integer(usedTimes));
		} 
		return SemanticDataService.formatParameterName(id) + "_" + usedTimes;
	}

	/**
	 * Returns the label for input control with given fieldId
	 * @param fieldsMap - Map from field id to field usage index
	 * @param fieldId - data source field id
	 * @param fieldLabel - data source field label
	 * @param suffix - surrfix to the input control label
	 * @return
	 */
	public String getInputControlLabel(Map fieldsMap, String fieldId, String fieldLabel, String suffix) {
		StringBuffer label = new StringBuffer();
		label.append(fieldLabel).append(' ');
		Set keys = fieldsMap.keySet();
		if (fieldsMap.containsKey(fieldId)) {
			for (Iterator i=keys.iterator(); i.hasNext(); ) {
				String key = (String)i.next();
				if (key.equals(fieldId)) {
					int used = ((Integer)fieldsMap.get(key)).intValue();
					label.append(used).append(' ');
					break;
				}
			}
		} 
		label.append(suffix);
		return label.toString();
	}
	
	/**
	 * Creates JRParameter
	 * @param name 
	 * @param className
	 * @param valueText
	 * @return
	 */
	public JRParameter createJRParameter(String name, String className, String valueText) {
		return createJRParameter(name, className, null, valueText);
	}
	
	public JRParameter createJRParameter(String name, String className, String nestedTypeName, String valueText) {
		SemanticLayerJRExpressionChunk chunk = new SemanticLayerJRExpressionChunk(JRExpressionChunk.TYPE_TEXT, valueText);
		SemanticLayerJRExpression expression = new SemanticLayerJRExpression(className, new SemanticLayerJRExpressionChunk[] {chunk});
		return new SemanticLayerJRParameter(name, className, nestedTypeName, expression);
	}
	
	/**
	 * Creates ResourceReference to Query
	 * @param name
	 * @param label
	 * @param item - Item to be a query source field
	 * @param dataSourceUri - reference to the data source
	 * @return
	 * @throws Exception
	 */
	private ResourceReference createQuery(String name, String label, Item item, String dataSourceUri) throws Exception {
		Query q = (Query) getRepository().newResource(null, Query.class);
		q.setCreationDate(new Date());
		q.setName(name);
		q.setLabel(label);
		q.setLanguage("domain");
		q.setDataSourceReference(dataSourceUri);
		QueryImpl query = new QueryImpl();
		List items = new ArrayList();
		items.add(item);
		query.setFromPresentationObjects(items);
		q.setSql(semanticLayerFactory.getXMLFromQuery(query, true));
		return new ResourceReference(q);
	}

	/**
	 * Returns ResourceReference Query created for the given parameters
	 * 
	 * @param name - query name
	 * @param label - query label
	 * @param dataSourceUri - data source reference
	 * @param query - query string
	 * @param lang - query language
	 * @return
	 * @throws Exception
	 */
	public ResourceReference createQuery(String name, String label, String dataSourceUri, String query, String lang) throws Exception {
		Query q = (Query) getRepository().newResource(null, Query.class);
		q.setCreationDate(new Date());
		q.setName(name);
		q.setLabel(label);
		q.setLanguage(lang);
		q.setDataSourceReference(dataSourceUri);
		q.setSql(query);
		return new ResourceReference(q);
	}
	
	/**
	 * Creates InputControl for the given parameters, if list of values or
	 * a query required creates ListOfValues object or
	 * sets query properties respectively
	 * 
	 * @param exContext
	 * @param name
	 * @param label
	 * @param controlType
	 * @param dataType
	 * @param values
	 * @param query
	 * @param valueColumn
	 * @return
	 */
	public InputControl createInputControl(ExecutionContext exContext, String name, String label, 
			byte controlType, DataType dataType, List values, ResourceReference query, String valueColumn) 
	{
		// Controls built here are always optional, visible and editable.
		InputControl control = (InputControl) getRepository().newResource(exContext, InputControl.class);
		
		control.setName(name);
		control.setLabel(label);
		control.setCreationDate(new Date());
		control.setMandatory(false);
		control.setVisible(true);
		control.setReadOnly(false);
		control.setInputControlType(controlType);
		control.setDataType(dataType);
		// Control types 6 and 10 need a non-null values list. Types 4 and 7 need a query and a
		// value column, and the repository must return an InputControlImpl for the cast below.
		// Other types get neither.
		if (controlType == 6 || controlType == 10) {
			control.setListOfValues(createListOfValues(name, label, values));
		} else if (controlType == 4 || controlType == 7) {
			control.setQuery(query);
			control.setQueryValueColumn(valueColumn);
			((InputControlImpl)control).addQueryVisibleColumn(valueColumn);
		} 
		return control;
	}
	
	/**
	 * Each value becomes one item whose label is its toString text. A null value in the list
	 * throws.
	 */
	private ListOfValues createListOfValues(String name, String label, List values) {
		ListOfValues lov = (ListOfValues) getRepository().newResource(null, ListOfValues.class);
		lov.setCreationDate(new Date());
		lov.setName(name);
		lov.setLabel(label);
		for (int i=0; i<values.size(); i++) {
			lov.addValue(createListOfValuesItem(values.get(i)));
		}
		return lov;
	}
	
	private ListOfValuesItem createListOfValuesItem(Object value) {
		ListOfValuesItem item = new ListOfValuesItemImpl();
		item.setLabel(value.toString());
		item.setValue(value);
		return item;
	}
	
	/**
	 * Creates Map from data source field id to the corresponding data type
	 * @param fieldList
	 * @return
	 * @throws Exception
	 */
	private Map getFieldTypesMap(List fieldList) throws Exception {
		 Map map = new HashMap();
		 log.debug("getFieldTypesMap");
		 // Fields are keyed by name, so a later field with a duplicate name replaces the earlier
		 // type.
		 for (Iterator fi=fieldList.iterator(); fi.hasNext(); ) {
			 BaseField f = (BaseField)fi.next();
			 map.put(f.getName(), f.getType());
			 log.debug("Field: " + f.getName() +", type: " + f.getType());
		 }		 
	     return map;			
	}
	
	/**
	 * Creates set of basic data types for InputControls of supported types
	 * @return Map from data source field type to InputControl type  
	 */
	public Map<String, DataType> createDataTypes() {
		Map<String, DataType> dataTypes = new HashMap<String, DataType>();
		String[] dtNames = {"number", "text", "date", "timestamp", "time"};
		String[] dtLabels = {"Number", "Text", "Date", "Timestamp", "time"};
		byte[] dtTypes = {2, 1, 3, 4, 5};
		for (int i=0; i<dtNames.length; i++) {
			DataType dt = (DataType) getRepository().newResource(null, DataType.class);
			dt.setName(dtNames[i]);
			dt.setDataTypeType(dtTypes[i]);			
			dt.setLabel(dtLabels[i]);
			dataTypes.put(dtNames[i], dt);
		}
		Map<String, DataType> classDataTypes = new HashMap<String, DataType>();
		classDataTypes.put("java.lang.Integer", dataTypes.get("number"));
		classDataTypes.put("java.lang.String", dataTypes.get("text"));
		classDataTypes.put("java.util.Date", dataTypes.get("date"));
		classDataTypes.put("java.sql.Time", dataTypes.get("time"));
		classDataTypes.put("java.sql.Timestamp", dataTypes.get("timestamp"));
		classDataTypes.put("net.sf.jasperreports.types.date.DateRange", dataTypes.get("date"));
		classDataTypes.put("net.sf.jasperreports.types.date.TimestampRange", dataTypes.get("timestamp"));
		classDataTypes.put("java.lang.Boolean", dataTypes.get("text"));
		classDataTypes.put("java.lang.Byte", dataTypes.get("number"));
		classDataTypes.put("java.lang.Double", dataTypes.get("number"));
		classDataTypes.put("java.lang.Float", dataTypes.get("number"));
		classDataTypes.put("java.lang.Long", dataTypes.get("number"));
		classDataTypes.put("java.lang.Short", dataTypes.get("number"));
		classDataTypes.put("java.math.BigDecimal", dataTypes.get("number"));
		return classDataTypes;
	}

    public String createValueText(ExecutionContext exContext, 
            String className,
            Object value, boolean start) {
        if (value != null){
            Object supportedValue = value;
            // A DateValue is reduced to its other date before the class-specific builder sees it.
            // A null value goes to the null builder regardless of class.
            if (value instanceof DateValue){
                supportedValue = ((DateValue) value).getOtherDate();
            }
            ExpressionBuilder builder = expressionBuilderFactory.getExpressionBuilderForClass(className);
            return builder.getExpression(supportedValue);
        }
        return expressionBuilderFactory.getNullExpressionBuilder().getExpression(value);
    }
    /**
	 * Returns the text of the parameter JRExpression for given value
	 * @param exContext
	 * @param className
	 * @param value
	 * @param start
	 * @return
	 */
	public String _createValueText(ExecutionContext exContext, 
			String className,
			Object value, boolean start) 
	{
		// Builds Java source text for a parameter default expression.
		StringBuffer valueText = new StringBuffer();
		if (value != null) 
		{
			if (className.equals("java.util.Date") 
				|| className.equals("java.sql.Date") 
				|| className.equals("java.sql.Timestamp")) 
			{
				// Values must be a Date or a DateValue, otherwise the cast throws.
				DateValue dateValue = value instanceof Date
				? new DateValue("otherDate", (Date) value)
				: (DateValue) value;
				StringBuffer otherDateConstructor = new StringBuffer();
			 	if (dateValue.getOtherDate() != null) {
			 		Calendar c = Calendar.getInstance();
			 		c.setTime(dateValue.getOtherDate());
			 		otherDateConstructor.append(c.get(Calendar.YEAR)).append(",");			 		
			 		// Calendar.MONTH is zero-based, as is the GregorianCalendar constructor month,
			 		// so it passes through unchanged. A date gives "new
			 		// java.util.GregorianCalendar(y,m,d).getTime()". A timestamp gives "new
			 		// java.sql.Timestamp(new
			 		// java.util.GregorianCalendar(y,m,d,h,mi,s).getTimeInMillis())", with the
			 		// outer parenthesis closed at 603.
			 		otherDateConstructor.append(c.get(Calendar.MONTH)).append(",");			 		
			 		otherDateConstructor.append(c.get(Calendar.DATE));
			 		if (className.equals("java.sql.Timestamp")) {
			 			valueText.append("new java.sql.Timestamp(");
			 			otherDateConstructor.append(",");
			 			otherDateConstructor.append(c.get(Calendar.HOUR_OF_DAY)).append(",");
				 		otherDateConstructor.append(c.get(Calendar.MINUTE)).append(",");			 		
				 		otherDateConstructor.append(c.get(Calendar.SECOND));
			 		}
			 	}
				// With no other date the argument list is empty, and GregorianCalendar() evaluates
				// to the current moment.
				valueText.append("new java.util.GregorianCalendar(");
				valueText.append(otherDateConstructor).append(")");
				if (className.equals("java.sql.Timestamp")) {
					valueText.append(".getTimeInMillis())");
				} else {
					valueText.append(".getTime()");
				}
			} else if (className.equals("java.sql.Time")) {
				DateValue dateValue = value instanceof Date
				? new DateValue("otherDate", (Date) value)
				: (DateValue) value;
				StringBuffer otherDateConstructor = new StringBuffer();
			 	if (dateValue.getOtherDate() != null) {
			 		Calendar c = Calendar.getInstance();
			 		c.setTime(dateValue.getOtherDate());
			 		otherDateConstructor.append(c.get(Calendar.HOUR_OF_DAY)).append(",");			 		
			 		otherDateConstructor.append(c.get(Calendar.MINUTE)).append(",");			 		
			 		otherDateConstructor.append(c.get(Calendar.SECOND));
			 	}
				String wrapper = "new java.sql.Time(";
				valueText.append(wrapper);
				valueText.append(otherDateConstructor).append(")");
			} else if (className.equals("java.lang.String")) {
				valueText.append("\"");
				if (value instanceof String) {
					String v = (String)value;
					// Backslashes must be doubled before quotes are escaped, otherwise the
					// backslash added for each quote would be doubled too. For example, a"b\
					// becomes "a\"b\\".
					v = v.replaceAll("\\\\", "\\\\\\\\");
					v = v.replaceAll("\\\"", "\\\\\"");
					valueText.append(v);
				} else {
					valueText.append(value);
				}
				valueText.append('"');
			} else {
				// Relies on the target class having a constructor that takes a String.
				valueText.append("new ").append(className).append('(').append("\"").append(value).append("\"").append(')');
			}
		} else {
			valueText.append("null");
		}
		return valueText.toString();
	}
	
	/**
	 * Returns list of values for the given query field for single value list of values
	 * @param itemId - field Id
	 * @param limitType - limit type
	 * @param searchWord - filter word
	 * @param schema - schema
	 * @param qList - query tree, List of PresentationObject
	 * @return
	 * @throws Exception
	 */
	public List<String> find(String itemId, String limitType, String searchWord, 
			SchemaImpl schema, List qList) throws Exception {
		// A null schema yields an empty list, so callers treat the field as having few enough
		// values.
		if (schema == null) return new ArrayList<String>();
		DataSetIterator vi = null;
		try {
			Item item = (Item) schema.getPresentationObjectsHolder().getPresentationObjectById(itemId);
			getItemList(qList);
			AbstractSemanticLayerDataSet valueds = schema.resolveValueDataSet(item.getId(), limitType, searchWord);
			valueds=valueds.resolveReferences();

            // pass the max query execution, max result set rows to data set
			Map parameterValues = new LinkedHashMap();
            // The configured time and row limits are passed as fake report parameters so the data
            // set engine can enforce them.
            parameterValues.put(
                    "maxQueryExecutionTimeSec",
                    GoverningUtil.createGoverningParameter("maxQueryExecutionTimeSec",
                            new Integer(getSlConfig().getMaxExecutionTimeSec())));
            parameterValues.put(
                    "maxResultSetRows",
                    GoverningUtil.createGoverningParameter("maxResultSetRows",
                            new Integer(getSlConfig().getMaxResultSetRows())));
            // keep original case for all identifiers
            parameterValues.put("LEAVE_ORIGINAL_CASE_FOR_IDS", true);
			valueds.setParameterValues(parameterValues);
			
			vi = valueds.getIterator();
			List<String> values = new ArrayList<String>();
			while (vi.next()) {
				values.add(escapeString((String)vi.getObject(0)));
				// The check is strictly greater, so the exception comes when row max+1 is read.
				// Values must be strings and are escaped for Java string literals.
				if (values.size()>slConfig.getMaxAvailableValues()) {
					throw new QueryExecutionTooManyRowsException(values.size());
				}
			}
			return values;
		} finally {
			// The iterator is closed and the schema's data source services are released on both
			// success and failure, including the too-many-rows exception.
			if (vi != null) {
				vi.close();
			}
            if (schema != null){
                schema.closeDataSourceServices();
            }
		}
	}

    /**
     * runs dataset query into database
     * @param exContext
     * @param fieldId
     * @param dsURI
     * @param query
     * @param queryLang
     * @param reportParameters
     * @return
     * @throws Exception
     */
    public OrderedMap runQuery(ExecutionContext exContext, String fieldId, String dsURI, String query,
            String queryLang, Map reportParameters) throws Exception {
        ExecutionContext context = EngineServiceImpl.getRuntimeExecutionContext(exContext);
        ReportDataSource sugards = (ReportDataSource) repository.getResource(context, dsURI);
        ReportDataSourceService dataSourceService = engineService.createDataSourceService(sugards);
        Query jsQuery = new com.brirenex.jasperserver.api.metadata.common.domain.client.QueryImpl();
        jsQuery.setLanguage(queryLang);
        jsQuery.setSql(query);
        String cols []={fieldId};
        boolean dsClosing=false;
        OrderedMap jdbcresult = null;
        try {
            // The caller's parameter map is copied, so it is not touched by the data source
            // service or the query executer.
            Map parameters = new HashMap(reportParameters);
            dataSourceService.setReportParameterValues(parameters);
            jdbcresult = JRQueryExecuterAdapter.executeQuery(jsQuery, fieldId, cols, 
                    parameters);
            // The flag is set before closing, so if closeConnection throws, the finally block does
            // not try to close again. On a query failure the finally block closes the connection.
            dsClosing=true;
            if(dataSourceService != null){
                dataSourceService.closeConnection();
                dataSourceService = null;
            }
        } finally {
            if(!dsClosing && dataSourceService != null){
                dataSourceService.closeConnection();
            }
        }
        return jdbcresult;
    }
	
	/**
	 * Escaping problem symbols in the string for java string creator
	 * @param s
	 * @return
	 */
	private String escapeString(String s) {
		// A null passes through unchanged. Escaping follows the same backslash-then-quote order as
		// the string branch of _createValueText.
		if (s == null) return null;
		String res = s;
		res = res.replaceAll("\\\\", "\\\\\\\\");
		res = res.replaceAll("\\\"", "\\\\\"");
		return res;
	}
	
	/**
	 * Flattens tree of PresentationObjects, returns List of Items
	 * @param qList
	 * @return
	 */
	private List getItemList(List qList) {
		// Flattens depth first. Each element that is not an ItemGroup must be an Item, otherwise
		// the cast throws.
		List itemList = new ArrayList();
		for (int i=0; i<qList.size(); i++) {
			PresentationObject po = (PresentationObject)qList.get(i);
			if (po instanceof ItemGroup) {
				ItemGroup gr = (ItemGroup) po;
				addItemsToList(itemList, gr);
			} else {
				Item it = (Item)po;
				itemList.add(it);
			}
		}
		return itemList;
	}
	
	/**
	 * Adds Items from ItemGroup tree to itemList
	 * @param itemList
	 * @param group
	 */
	private void addItemsToList(List itemList, ItemGroup group) {
		// A group's own items come before items of its subgroups. Null item or subgroup lists are
		// skipped.
		List items = group.getItems();
		if (items != null) {
			itemList.addAll(items);
		}
		List groups = group.getItemGroups();
		if (groups != null) {
			for (Iterator iter=groups.iterator(); iter.hasNext(); ) {
				ItemGroup gr = (ItemGroup) iter.next();
				addItemsToList(itemList, gr);
			}
		}
	}

	
	
	public MessageSource getMessages() {
		return messages;
	}

	public void setMessages(MessageSource messages) {
		this.messages = messages;
	}

	public void setRepository(RepositoryService repository) {
		this.repository = repository;
	}

	public RepositoryService getRepository() {
		return repository;
	}

	public ConfigurationObject getSlConfig() {
		return slConfig;
	}

	public void setSlConfig(ConfigurationObject slConfig) {
		this.slConfig = slConfig;
	}

	public SemanticLayerFactory getSemanticLayerFactory() {
		return semanticLayerFactory;
	}

	public void setSemanticLayerFactory(SemanticLayerFactory semanticLayerFactory) {
		this.semanticLayerFactory = semanticLayerFactory;
	}

    public EngineService getEngineService() {
        return engineService;
    }

    public void setEngineService(EngineService engineService) {
        this.engineService = engineService;
    }

    public ObjectTypeMapper getObjectTypeMapper() {
        return objectTypeMapper;
    }

    public void setObjectTypeMapper(ObjectTypeMapper objectTypeMapper) {
        this.objectTypeMapper = objectTypeMapper;
    }

    public ExpressionBuilderFactory getExpressionBuilderFactory() {
        return expressionBuilderFactory;
    }

    public void setExpressionBuilderFactory(ExpressionBuilderFactory expressionBuilderFactory) {
        this.expressionBuilderFactory = expressionBuilderFactory;
    }
	
	
	/**
	 * Computes the parameter name as {@link #getParameterName(String, Map)} does, and moves on to the
	 * next usage index while the name is taken by a field or by a field variable of the expression.
	 * @param id - data source field id
	 * @param fieldsMap - Map from field id to field usage index
	 * @param fieldNames - names of the fields in use
	 * @param variableNames - names of the field variables in the filter expression
	 * @return formated parameter name
	 */
	public String getParameterName(String id, Map fieldsMap, Collection fieldNames, Collection variableNames) {
		String paramName = getParameterName(id, fieldsMap);
		while (fieldNames.contains(paramName) || variableNames.contains(paramName)) {
			paramName = getParameterName(id, fieldsMap);
		}
		return paramName;
	}
}
