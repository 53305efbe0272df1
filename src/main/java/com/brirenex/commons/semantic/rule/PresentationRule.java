/*
 * Holds one filter rule: the target field, its data and rule type, a comparison name, a value list
 * and an optional extra map. It also carries the locale, time zone and date pattern used when
 * values are written out. The formatting setters forward to an internal DateValueCalculator, which
 * getJson uses to render otherDate values as text. The JSON constructor reads the ruleTypeId,
 * comparisonId and value keys, while getJson writes ruleType, comparison and values instead, so
 * its output is not in the form the constructor reads.
 */
package com.brirenex.commons.semantic.rule;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PresentationRule {
	public final static String OTHER_DATE_PARAM = "otherDate";

	private String fieldId;
	private String dataType;
	private String fieldName;
	private String ruleType;
	private String comparison;
	private List values;
	private Map extra;
	private Locale locale;
	/**
	 * Stays the JVM default zone until setTimeZone is called.
	 */
	private TimeZone timeZone = TimeZone.getDefault();
	private boolean parameter = false;
	
	private DateValueCalculator dvc = new DateValueCalculator();

	public PresentationRule() { }
	
	/**
	 * A missing key stops reading at that point without error, leaving the remaining fields unset;
	 * locale, time zone and extra are never read here.
	 */
	public PresentationRule( JSONObject json ) { 
		if( json == null ) return;
		try {
			fieldId = (String) json.get("fieldId");
			dataType = (String) json.get("dataType");
			fieldName = (String) json.get("fieldName");
			ruleType = (String) json.get("ruleTypeId");
			comparison = (String) json.get("comparisonId");
			parameter = json.getBoolean("isParameter");
			JSONArray array = (JSONArray) json.get("value");
			values = new ArrayList();
			for( int i = 0; i < array.length(); i++ ) {
				values.add( array.get(i) );
			}
		} catch ( JSONException ignored ) {}
	}
	
	public String getFieldId() {
		return fieldId;
	}

	public void setFieldId(String fieldId) {
		this.fieldId = fieldId;
	}

	public String getDataType() {
		return dataType;
	}

	public void setDataType(String dataType) {
		this.dataType = dataType;
	}

	public String getFieldName() {
		return fieldName;
	}

	public void setFieldName(String fieldName) {
		this.fieldName = fieldName;
	}

	public String getRuleType() {
		return ruleType;
	}

	public void setRuleType(String ruleType) {
		this.ruleType = ruleType;
	}

	public String getComparison() {
		return comparison;
	}

	public void setComparison(String comparison) {
		this.comparison = comparison;
	}

	/**
	 * Created on first access so callers can add values straight to the returned list.
	 */
	public List getValues() {
		if (values == null)
			values = new ArrayList();
		return values;
	}

	public void setValues(List values) {
		this.values = values;
	}

	public boolean isParameter() {
		return parameter;
	}

	public void setParameter(boolean parameter) {
		this.parameter = parameter;
	}

	
	/**
	 * Created on first access so callers can put entries straight into it.
	 */
	public Map getExtra() {
		if (extra == null)
			extra = new HashMap();
		return extra;
	}

	public void setExtra(Map extra) {
		this.extra = extra;
	}

	/**
	 * The pattern is kept only in the calculator, so there is no matching getter.
	 */
	public void setDateFormat(String dateFormat){
		dvc.setFormatPattern(dateFormat);
	}
	
	public void setLocale(Locale locale){
		this.locale = locale;
		dvc.setLocale(locale);
	}
	public void setTimeZone(TimeZone tz){
		timeZone = tz;
		dvc.setTimeZone(tz);
	}
	
	/**
	 * Date and time rules expect DateValue entries and write otherDate ones with the calculator's
	 * pattern, the rest via toString. Number rules expect Number entries and write them in the
	 * rule's locale without grouping and with all fraction digits, so 1234.5 in a German locale
	 * gives "1234,5". Other values go in as they are.
	 */
	public String getJson() {
		JSONArray values = new JSONArray();
		if (this.values != null) {
			for (Iterator i = this.values.iterator(); i.hasNext();) {
				if (ruleType.equals("date")){
					DateValue dv = (DateValue)i.next();
					if (dv.getValue().equals(PresentationRule.OTHER_DATE_PARAM))
						values.put(dvc.formatDate(dv.getOtherDate()));
					else
						values.put(dv.toString());
				} else if (ruleType.equals("time")) {
					DateValue dv = (DateValue)i.next();
					if (dv.getValue().equals(PresentationRule.OTHER_DATE_PARAM))
						values.put(dvc.formatDate(dv.getOtherDate()));
					else
						values.put(dv.toString());
				}
				else if (ruleType.equals("number")) {
					NumberFormat numberFormatter = NumberFormat.getInstance(locale != null ? locale : Locale.getDefault());
					((DecimalFormat)numberFormatter).setGroupingUsed(false);
					numberFormatter.setMaximumFractionDigits(Integer.MAX_VALUE);
					Number n = (Number) i.next();
					values.put(numberFormatter.format(n));
				}
				else {
                    Object obj = i.next();
                    if (obj instanceof String){
                        String v = (String) obj;
                        values.put(v.replaceAll("\"", "\\\""));
                    } else {
                        values.put(obj);
                    }
				}
			}
		}
		JSONObject json;
		try {
			json = new JSONObject();
			json.put("fieldId", fieldId);
			json.put("dataType", dataType);
			json.put("fieldName", fieldName);
			json.put("ruleType", ruleType);
			json.put("comparison", comparison);
			json.put("isParameter", parameter);
			json.put("values", values);
		} catch (JSONException e) {
			throw new IllegalArgumentException("");
		}
		
		// The extra map, when set, is written under the "extra" key.
		if (this.extra != null){
			JSONObject extra = new JSONObject();
			try {
				for (Iterator keys = extra.keys(); keys.hasNext();){
					String key = (String) keys.next();
					extra.put(key, extra.get(key));
				}
				json.put("extra", this.extra);
			} catch (JSONException e) {
				throw new IllegalArgumentException("");
			}
		}
		return json.toString();
	}

	public String getExpressionOperatorName() {		
		return Comparison.toExpressionOperatorName( comparison );
	}

	/**
	 * Compares parameter, comparison, data type, field id, field name, rule type and values;
	 * locale, time zone, date pattern and extra play no part.
	 */
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		PresentationRule rule = (PresentationRule) o;

		if (parameter != rule.parameter) return false;
		if (!comparison.equals(rule.comparison)) return false;
		if (!dataType.equals(rule.dataType)) return false;
		if (!fieldId.equals(rule.fieldId)) return false;
		if (!fieldName.equals(rule.fieldName)) return false;
		if (!ruleType.equals(rule.ruleType)) return false;
		if (values != null ? !values.equals(rule.values) : rule.values != null) return false;

		return true;
	}

	/**
	 * Values are left out of the hash; rules equal under equals still hash alike because every
	 * hashed field is also compared there.
	 */
	public int hashCode() {
		int result = fieldId.hashCode();
		result = 31 * result + dataType.hashCode();
		result = 31 * result + fieldName.hashCode();
		result = 31 * result + ruleType.hashCode();
		result = 31 * result + comparison.hashCode();
		result = 31 * result + (parameter ? 1 : 0);
		return result;
	}
}
