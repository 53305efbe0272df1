/*
 * Holds fixed lookup tables, filled once in the static initializer, that tie rule type strings to
 * the comparison names allowed for them and translate SQL type names and ObjectType values into
 * rule type strings. Callers read the tables through getComparisons, sql2Rule and
 * objectType2RuleType, and toJSON renders one type's comparison list as a text object. Nothing in
 * this class changes the tables after class loading.
 */
package com.brirenex.commons.semantic.rule;

import com.brirenex.commons.dataset.expr.ObjectType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class RuleType {

	/** the rule type strings used in presentation rules */
	public static final String STRING = "string"; //$NON-NLS-1$
	public static final String BOOLEAN = "boolean"; //$NON-NLS-1$
	public static final String DATE = "date"; //$NON-NLS-1$
	public static final String TIME = "time"; //$NON-NLS-1$
    public static final String NUMBER = "number"; //$NON-NLS-1$
    public static final String FIELD = "field"; //$NON-NLS-1$
	
    /** the SQL type names */
    public static final String SQL_STRING = "String"; //$NON-NLS-1$
    public static final String SQL_BOOLEAN = "Boolean"; //$NON-NLS-1$
    public static final String SQL_DATE = "Date"; //$NON-NLS-1$
    public static final String SQL_TIMESTAMP = "Timestamp"; //$NON-NLS-1$
    public static final String SQL_TIME = "Time"; //$NON-NLS-1$
    public static final String SQL_INTEGER = "Integer"; //$NON-NLS-1$
    public static final String SQL_DECIMAL = "Decimal"; //$NON-NLS-1$

    
	/** maps rule types to comparisons*/
	private static Map comparisons = null;
	
	/** the known rule types */
	private static Map allTypes = null;

	/** SQL2Rule type */
	private static Map sql2RuleType = null;
	
    private static Map objectType2RuleType = null;


	static {
		
		// Keys are rule type strings and values are ordered lists of comparison names; the
		// LinkedHashMap keeps the keys in insertion order, and each list keeps the order its names
		// are added below.
		comparisons = new LinkedHashMap();
		List sComparisons = new ArrayList();
		sComparisons.add("equals");
		sComparisons.add("isOneOf");
		sComparisons.add("contains");
		sComparisons.add("startsWith");
		sComparisons.add("endsWith");
		sComparisons.add("doesNotEqual");
		sComparisons.add("isNotOneOf");
		sComparisons.add("doesNotContain");
		sComparisons.add("doesNotStartWith");
		sComparisons.add("doesNotEndWith");
		comparisons.put(STRING, sComparisons);

		List dComparisons = new ArrayList();
		dComparisons.add("equals");
		dComparisons.add("isAfter");
		dComparisons.add("isBefore");
		dComparisons.add("isOnOrAfter");
		dComparisons.add("isOnOrBefore");
		dComparisons.add("isDuring");
		dComparisons.add("isBetween");
		dComparisons.add("isNotEqualTo");
		dComparisons.add("isNotDuring");
		dComparisons.add("isNotBetween");
		comparisons.put(DATE, dComparisons);	

		// TIME gets the very same list object as DATE, so both types offer identical comparisons
		// and any change to that list shows up under both keys.
		comparisons.put(TIME, dComparisons);
		
		List nComparisons = new ArrayList();
		nComparisons.add("equals");
		nComparisons.add("isNotEqualTo");
		nComparisons.add("isGreaterThan");
		nComparisons.add("lessThan");
		nComparisons.add("isGreaterThanOrEqualTo");
		nComparisons.add("isLessThanOrEqualTo");
		nComparisons.add("isBetween");
		nComparisons.add("isNotBetween");
		comparisons.put(NUMBER, nComparisons);

		// Boolean rules allow only equality.
		List bComparisons = new ArrayList();
		bComparisons.add("equals");
		comparisons.put(BOOLEAN, bComparisons);

		// FIELD comparisons compare one field against another field, and this list has no set or
		// range names such as isOneOf, isBetween or isDuring.
		List fComparisons = new ArrayList();
		fComparisons.add("equals");
		fComparisons.add("contains");
		fComparisons.add("startsWith");
		fComparisons.add("endsWith");
		fComparisons.add("doesNotEqual");
		fComparisons.add("doesNotContain");
		fComparisons.add("isAfter");
		fComparisons.add("isBefore");
		fComparisons.add("isOnOrAfter");
		fComparisons.add("isOnOrBefore");
		fComparisons.add("isNotEqualTo");
		fComparisons.add("isGreaterThan");
		fComparisons.add("lessThan");
		fComparisons.add("isGreaterThanOrEqualTo");
		fComparisons.add("isLessThanOrEqualTo");
		comparisons.put(FIELD, fComparisons);

		// Both numeric SQL types map to NUMBER and Timestamp maps to DATE. Lookups are
		// case-sensitive on these capitalised names.
		sql2RuleType = new LinkedHashMap();
		sql2RuleType.put(SQL_INTEGER, NUMBER);
		sql2RuleType.put(SQL_DECIMAL, NUMBER);
		sql2RuleType.put(SQL_STRING, STRING);
		sql2RuleType.put(SQL_DATE, DATE);
		sql2RuleType.put(SQL_TIMESTAMP, DATE);
		sql2RuleType.put(SQL_TIME, TIME);
		sql2RuleType.put(SQL_BOOLEAN, BOOLEAN);
		
		// Same mapping as sql2RuleType, but keyed by ObjectType constants instead of SQL type
		// names.
		objectType2RuleType = new HashMap();
		objectType2RuleType.put(ObjectType.INTEGER, RuleType.NUMBER);
		objectType2RuleType.put(ObjectType.DECIMAL, RuleType.NUMBER);
		objectType2RuleType.put(ObjectType.STRING, RuleType.STRING);
		objectType2RuleType.put(ObjectType.DATE, RuleType.DATE);    
		objectType2RuleType.put(ObjectType.TIME, RuleType.TIME);    
		objectType2RuleType.put(ObjectType.TIMESTAMP, RuleType.DATE);   
		objectType2RuleType.put(ObjectType.BOOLEAN, RuleType.BOOLEAN);   

	}
	
	/**
	 * pass the type string such as (boolean, number, date, time, string) to 
	 * get the list of allowed comparisons for that field type
	 * 
	 * @param ruleType
	 * @return an allowed list of comparisons
	 */
	public static List getComparisons(String ruleType){
		// Returns the stored list itself, so a caller that modifies it changes the table for every
		// later caller. An unknown or null type gives null.
		return (List)comparisons.get(ruleType);
	}
	
	/**
	 * gets the rule type name for an SQL type
	 * 
	 * @param sqlType the SQL type
	 * @return
	 */
	public static String sql2Rule(String sqlType){
		// An unmapped name returns null, and so does a differently capitalised one such as
		// "string".
		return (String)sql2RuleType.get(sqlType);
	}
	
    /**
     * 
     * @param objectType
     * @return
     */
    public static String objectType2RuleType(ObjectType objectType){
        // An ObjectType without an entry makes get return null, and calling toString on that
        // throws NullPointerException instead of returning null.
        return objectType2RuleType.get(objectType).toString();
    }
    
	/**
	 * Builds a single-quoted object literal for one rule type; for "boolean" the result is
	 * {typeId:'boolean',comparisonsIds:['equals']}.
	 */
	public static String toJSON(String ruleType){
		StringBuffer rulesTypes = new StringBuffer();
		rulesTypes.append('{').append("typeId:'").append(ruleType).append("',comparisonsIds:[");  //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		List comparisons = getComparisons(ruleType);
		
		// For a type with no comparison list, the prefix already written is discarded and null is
		// returned.
		if (comparisons == null) return null;
		Iterator cIterator = comparisons.iterator();
		while(cIterator.hasNext()){
			rulesTypes.append("'").append(cIterator.next()).append("'");  //$NON-NLS-1$  //$NON-NLS-2$
			// The comma is added only when another element follows, so the array never ends with a
			// comma.
			if (cIterator.hasNext()){
				rulesTypes.append(',');
			}
		}
		rulesTypes.append("]}");  //$NON-NLS-1$
		return rulesTypes.toString();
	}
}
