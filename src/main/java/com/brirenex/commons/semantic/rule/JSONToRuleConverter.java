/*
 * Builds PresentationRule objects from a JSON array of objects, each holding fieldId, fieldName,
 * ruleTypeId, comparisonId, isParameter, dataType and a value array. Each object's scalar keys are
 * copied onto a rule before its values are parsed by rule type. Date rules become DateValue
 * objects read with the configured patterns and zones, and field rules keep one field id. All
 * other rule types are turned into instances of the Java class that the FieldTypeResolver names
 * for the field.
 */
package com.brirenex.commons.semantic.rule;

import com.brirenex.jasperserver.api.common.domain.ExecutionContext;

import java.lang.reflect.Constructor;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;
import org.springframework.context.i18n.LocaleContextHolder;

public class JSONToRuleConverter {
	
	/**
	 * Maps a field id to a fully qualified class name; that class needs a public constructor
	 * taking one String.
	 */
	public static interface FieldTypeResolver{
		String getJavaType(String fieldId);
	};
	
	private FieldTypeResolver fieldTypeResolver;
	private ExecutionContext executionContext;
	
	private String dateFormat;
	private String dateTimeFormat;
	private String timeFormat;
	
	public JSONToRuleConverter(ExecutionContext executionContext, String dateFormat, String dateTimeFormat, String timeFormat, FieldTypeResolver fieldTypeResolver){		
		this.fieldTypeResolver = fieldTypeResolver;		
		this.executionContext = executionContext;
		this.dateFormat = dateFormat;
		this.dateTimeFormat = dateTimeFormat;
		this.timeFormat = timeFormat;
	}

	/**
	 * Every array element must be a JSONObject, and rules come back in array order.
	 */
	public List<PresentationRule> convertJsonToRule(String json) throws Exception{
		List<PresentationRule> rules = new ArrayList<PresentationRule>();
		JSONArray jsonArray = new JSONArray(json);
		for(int i = 0; i < jsonArray.length(); i++){
			JSONObject jsonObj = (JSONObject) jsonArray.get(i);
			PresentationRule rule = convertJsonToRule(jsonObj);
			rules.add(rule);
		}
		return rules;
	}
	
	public PresentationRule convertJsonToRule(JSONObject jsonObj) throws Exception {
		PresentationRule rule = new PresentationRule();
		rule.setFieldId((String)jsonObj.get("fieldId"));
		rule.setFieldName((String)jsonObj.get("fieldName"));
		rule.setRuleType((String)jsonObj.get("ruleTypeId"));
		rule.setComparison((String)jsonObj.get("comparisonId"));
		// Going through String.valueOf accepts both a JSON boolean and a string; only "true" in
		// any case gives true.
		rule.setParameter(Boolean.valueOf(String.valueOf(jsonObj.get("isParameter"))));
		rule.setDataType((String)jsonObj.get("dataType"));
		rule.setLocale(LocaleContextHolder.getLocale());
		
		boolean isDate = rule.getDataType().equals("Date");
		boolean isTime = rule.getDataType().equals("Time");
		boolean isTimestamp = rule.getDataType().equals("Timestamp");
		// Timestamp picks the date-time pattern, Time the time pattern, and every other data type
		// the date pattern.
		String format = dateFormat;
		if(isTimestamp)
			format = dateTimeFormat;
		else if(isTime)
			format = timeFormat;
			
		rule.setDateFormat(format);
		rule.setTimeZone(executionContext.getTimeZone());
		
		JSONArray array = (JSONArray) jsonObj.get("value");
		List values = new ArrayList();
		// Date data keeps the JVM default zone on the rule and parser so the string is read as a
		// calendar day; time and timestamp data use the execution context's zone.
		if (rule.getRuleType().equals("date")){
			if(isTime){
				rule.setDateFormat(timeFormat);
				rule.setTimeZone(executionContext.getTimeZone());
			}
			else if(isDate)
				rule.setTimeZone(TimeZone.getDefault());
				
			SimpleDateFormat formatter = new SimpleDateFormat(format, LocaleContextHolder.getLocale());
			if(!isDate)
				formatter.setTimeZone(executionContext.getTimeZone());
			Date specificDate = null;
			for (int j = 0; j < array.length(); j++){
				String value = (String) array.get(j);
				// Relative tokens that DateValue recognises are kept as they are, without parsing.
				if (DateValue.containsDateValue(value))
					values.add(new DateValue(value));
				else if (rule.getComparison().equals("isDuring")){
					if(value != null && value.length() > 0 && j == 0){
						specificDate = formatter.parse(value);
						rule.getExtra().put(PresentationRule.OTHER_DATE_PARAM, specificDate);
					}
					else if (j > 0){
						DateValue dv;
						if(specificDate == null)
							dv = new DateValue(value); 
						else
							dv = new DateValue(value, specificDate);
						
						if(!isDate)
							dv.setTimeZone(executionContext.getTimeZone());
							
						values.add(dv);
					}
				}
				else{
					// Any other string must match the pattern, or the ParseException propagates to
					// the caller.
					Date date = formatter.parse(value);
					DateValue dateValue = new DateValue(PresentationRule.OTHER_DATE_PARAM, date);
					dateValue.setFormatPattern(format);
					if(!isDate)
						dateValue.setTimeZone(executionContext.getTimeZone());
					values.add(dateValue);
				}
					
			}
		}else if(rule.getRuleType().equals("field")){
			// Only the first element is kept, as a string; an empty array gives no value.
			if(array.length() > 0)
				values.add(array.get(0).toString());
		}
		else{
			String fieldType = fieldTypeResolver.getJavaType(rule.getFieldId());
			for(int j = 0; j < array.length(); j++){
				Object o;
				Constructor c = Class.forName(fieldType).getConstructor( String.class );
				// Numbers are parsed in the current locale and rebuilt through the class's String
				// constructor: "1.234,5" in a German locale gives 1234.5 and then "1234.5"; for
				// Integer data "12,7" gives "12".
				if(rule.getRuleType().equals("number")){
					NumberFormat numberFormatter = NumberFormat.getInstance(LocaleContextHolder.getLocale());
					numberFormatter.setParseIntegerOnly(rule.getDataType().equals("Integer"));
					Number n = numberFormatter.parse((String)array.get(j));
					o = c.newInstance(String.valueOf(n));
				}
				else{
					String value = String.valueOf(array.get(j));
					// The token "[NULL]", in any case, stands for a null value.
					o = value.equalsIgnoreCase("[NULL]")? null: c.newInstance(value);
				}
				values.add(o);
			}
		}
				
		rule.setValues(values);
		return rule;
	}

}
