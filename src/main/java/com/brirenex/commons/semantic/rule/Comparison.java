package com.brirenex.commons.semantic.rule;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Defines String constants and maps thereof.  These constants represent all the comparatives available to users.  These represent
 * concrete business use in the visual dashboard.
 * 
 */
public class Comparison {


	public static final String EQUALS = "equals";
	public static final String IS_ONE_OF = "isOneOf";
	public static final String CONTAINS = "contains";
	public static final String STARTS_WITH = "startsWith";
	public static final String ENDS_WITH = "endsWith";
	
	public static final String DOES_NOT_EQUAL = "doesNotEqual";
	public static final String IS_NOT_ONE_OF = "isNotOneOf";
	public static final String DOES_NOT_CONTAIN = "doesNotContain";
	public static final String DOES_NOT_START_WITH = "doesNotStartWith";
	public static final String DOES_NOT_END_WITH = "doesNotEndWith";
	
	public static final String IS_NOT_EQUAL_TO = "isNotEqualTo";
	
	public static final String IS_GREATER_THAN = "isGreaterThan";
	/**
	 * The value is "lessThan", not in the "is..." form of its neighbours; lookups must use this
	 * exact string.
	 */
	public static final String IS_LESS_THAN = "lessThan";
	public static final String IS_GREATER_THAN_OR_EQUAL_TO = "isGreaterThanOrEqualTo";
	public static final String IS_LESS_THAN_OR_EQUAL_TO = "isLessThanOrEqualTo";
	
	public static final String IS_BETWEEN = "isBetween";
	public static final String IS_NOT_BETWEEN = "isNotBetween";

	public static final String IS_AFTER = "isAfter";
	public static final String IS_BEFORE = "isBefore";
	public static final String IS_ON_OR_AFTER = "isOnOrAfter";
	public static final String IS_ON_OR_BEFORE = "isOnOrBefore";

	public static final String IS_DURING = "isDuring";
	public static final String IS_NOT_DURING = "isNotDuring";
	

	
	private Comparison() {
		super();
	}

	
	/*
	 * Conversion map between server semantic layer comparators and exposed dashboard/client ones.
	 * These differences are if necessary for client tools to behave correctly.  This is the place to edit if
	 * there are changes in the exposed names.
	 */

	private static Map toExpressionOp = new HashMap();

	static {
		toExpressionOp.put(EQUALS, "equals");
		toExpressionOp.put(DOES_NOT_EQUAL, "notEqual");
		toExpressionOp.put(IS_NOT_EQUAL_TO, "notEqual");
		toExpressionOp.put(IS_ONE_OF, "in");
		// Negated ops map to the same expression op as their positive forms, e.g. isNotOneOf ->
		// "in". The negation is read separately through isNegative.
		toExpressionOp.put(IS_NOT_ONE_OF, "in");
		
		//in a time dimension the more logical word before/after replaces less than/greater than
		toExpressionOp.put(IS_LESS_THAN, "less");
		toExpressionOp.put(IS_BEFORE, "less");
		toExpressionOp.put(IS_LESS_THAN_OR_EQUAL_TO, "lessOrEqual");
		toExpressionOp.put(IS_ON_OR_BEFORE, "lessOrEqual");
		
		toExpressionOp.put(IS_GREATER_THAN, "greater");
		toExpressionOp.put(IS_AFTER, "greater");
		toExpressionOp.put(IS_GREATER_THAN_OR_EQUAL_TO, "greaterOrEqual");
		toExpressionOp.put(IS_ON_OR_AFTER, "greaterOrEqual");
		
		toExpressionOp.put(STARTS_WITH, "startsWith");
		toExpressionOp.put(DOES_NOT_START_WITH, "startsWith");
		toExpressionOp.put(ENDS_WITH, "endsWith");
		toExpressionOp.put(DOES_NOT_END_WITH, "endsWith");
		toExpressionOp.put(CONTAINS, "contains");
		toExpressionOp.put(DOES_NOT_CONTAIN, "contains");

	}

	
	/**
	 * doesNotEqual and isNotEqualTo are left out because they already map to the negated
	 * "notEqual" op.
	 */
	private static Set negativeOps = new HashSet();

	static {
		negativeOps.add(DOES_NOT_START_WITH);
		negativeOps.add(DOES_NOT_END_WITH);
		negativeOps.add(DOES_NOT_CONTAIN);
		negativeOps.add(IS_NOT_BETWEEN);
		negativeOps.add(IS_NOT_DURING);
		negativeOps.add(IS_NOT_ONE_OF);
	}

	
	private static Set rangeOps = new HashSet();

	static {
		rangeOps.add(IS_DURING);
		rangeOps.add(IS_NOT_DURING);
		rangeOps.add(IS_BETWEEN);
		rangeOps.add(IS_NOT_BETWEEN);
	}
	
	
	/*
	 * PresentationRules correspond to dashboard field representations/templates.  
	 * Within each datatype, the possible operations vary.  These mappings define
	 * the mapping of comparison operators for each datatype (i0.e. String, number, date/time)
	 * for both negative (ie DOES_NOT_EQUAL) and affirmative (IS_EQUAL_TO) matches.
	 * These constants (usually lower cased) are used by clietn dashboard renderers and must 
	 * correspond accordingly to the client usage of them.
	 */
	private static Map<String, String> stringComparisons = new HashMap<String, String>();
	private static Map<String, String> numberComparisons = new HashMap<String, String>();
	private static Map<String, String> dateComparisons = new HashMap<String, String>();
	private static Map<String, String> negativeStringComparisons = new HashMap<String, String>();
	private static Map<String, String> negativeNumberComparisons = new HashMap<String, String>();
	private static Map<String, String> negativeDateComparisons = new HashMap<String, String>();

	
	static {
		stringComparisons.put("equals", EQUALS);
		// Negative string lookups reuse the positive operator names, e.g. negative "in" ->
		// isNotOneOf. "notEqual" exists only in the negative map, so a positive "notEqual" lookup
		// returns null.
		negativeStringComparisons.put("notEqual", DOES_NOT_EQUAL);
		stringComparisons.put("in", IS_ONE_OF);
		negativeStringComparisons.put("in", IS_NOT_ONE_OF);
		stringComparisons.put("contains", CONTAINS);
		negativeStringComparisons.put("contains", DOES_NOT_CONTAIN);
		stringComparisons.put("startsWith", STARTS_WITH);
		negativeStringComparisons.put("startsWith", DOES_NOT_START_WITH);
		stringComparisons.put("endsWith", ENDS_WITH);
		negativeStringComparisons.put("endsWith", DOES_NOT_END_WITH);
		
		// Numbers have no "equals" entry and keep notEqual in the positive map, so a negative
		// number lookup resolves only "in" (-> isNotBetween).
		numberComparisons.put("notEqual", IS_NOT_EQUAL_TO);
		numberComparisons.put("greater", IS_GREATER_THAN);					
		numberComparisons.put("less", IS_LESS_THAN);					
		numberComparisons.put("greaterOrEqual", IS_GREATER_THAN_OR_EQUAL_TO);					
		numberComparisons.put("lessOrEqual", IS_LESS_THAN_OR_EQUAL_TO);					
		numberComparisons.put("in", IS_BETWEEN);			
		negativeNumberComparisons.put("in", IS_NOT_BETWEEN);			
			
		dateComparisons.put("greater", IS_AFTER);					
		dateComparisons.put("less", IS_BEFORE);					
		dateComparisons.put("greaterOrEqual", IS_ON_OR_AFTER);					
		dateComparisons.put("lessOrEqual", IS_ON_OR_BEFORE);					
		dateComparisons.put("in", IS_DURING);	
		// Both "in" and "betweenDates" resolve to isDuring. "equalsDate" gives equals when
		// positive and doesNotEqual when negative.
		dateComparisons.put("equalsDate", EQUALS);	
		dateComparisons.put("afterDate", IS_AFTER);					
		dateComparisons.put("beforeDate", IS_BEFORE);					
		dateComparisons.put("isOnOrAfterDate", IS_ON_OR_AFTER);					
		dateComparisons.put("isOnOrBeforeDate", IS_ON_OR_BEFORE);					
		dateComparisons.put("betweenDates", IS_DURING);				
		negativeDateComparisons.put("in", IS_NOT_DURING);		
		negativeDateComparisons.put("betweenDates", IS_NOT_DURING);
		negativeDateComparisons.put("equalsDate", DOES_NOT_EQUAL);
	}
	
	

	/**
	 * Live-time translation between comparison constant and its corresponding concrete expression as a field and value.
	 */
	public static String toExpressionOperatorName(String comparison) {
		// Returns null for any comparison without an entry, including isBetween, isNotBetween,
		// isDuring and isNotDuring.
		return (String) toExpressionOp.get(comparison);

	}

	public static boolean isNegative(String op) {
		return negativeOps.contains(op);
	}
	
	public static boolean isRange(String op) {
		return rangeOps.contains(op);
	}
	
	
	/**
	 * Retrieve the Comparison constant for a given UI dashboard operation and context
	 */
	public static String getComparison(String operatorName, String ruleType, boolean negative) {
		Map<String, String> dataTypeComparisons = null;
		// A null ruleType throws NullPointerException here. Any type other than string, number,
		// date or time leaves the map null, and the final get then throws.
		if (ruleType.equals("string")) {
			dataTypeComparisons = negative ? negativeStringComparisons : stringComparisons;
		} else if (ruleType.equals("number")){
			dataTypeComparisons = negative ? negativeNumberComparisons : numberComparisons;
		} else if (ruleType.equals("date") || ruleType.equals("time")){
			dataTypeComparisons = negative ? negativeDateComparisons : dateComparisons;
		}
		
		return dataTypeComparisons.get(operatorName);
	}
	
	/**
	 * As {@link #getComparison(String, String, boolean)}, except that an "in" test against a list of
	 * values rather than a range is a one-of (or not-one-of) comparison for every data type.
	 */
	public static String getComparison(String operatorName, String ruleType, boolean negative, boolean inRange) {
		if (!inRange && "in".equals(operatorName)) {
			return negative ? IS_NOT_ONE_OF : IS_ONE_OF;
		}
		return getComparison(operatorName, ruleType, negative);
	}

}
