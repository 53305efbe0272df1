/*
 * Builds text fragments: date-range tables written as JavaScript-style object literals and array
 * assignments, small JSON arrays and objects, and a list of strings parsed from a JSON array. Both
 * date generators follow one pattern: a SimpleDateFormat is built from the caller's pattern and
 * the locale held by LocaleContextHolder, then formats the dates that each DateValue yields for a
 * fixed list of range names. listToJson passes its elements through escapeString for backslashes
 * and quotes, while mapToJson and the date output add no escaping.
 */
package com.brirenex.ji.semantic.action;

import com.brirenex.commons.semantic.rule.DateValue;
import com.brirenex.commons.semantic.rule.PresentationRule;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.springframework.context.i18n.LocaleContextHolder;

public class JSONUtil {

	/**
	 * Returns three entries whose keys join the single year prefix with each capitalized input
	 * name, e.g. "calendarYear" plus "BetweenFirst" gives calendarYearBetweenFirst; each value is
	 * a StringBuffer, not a String. The pattern must be valid for SimpleDateFormat, or its
	 * constructor throws.
	 */
	public static Map generateDateValue(String dateFormat) {
	    Map dateValues = new LinkedHashMap();
	    
	    String[] years = new String[] {"calendarYear"};
	    String[] inputs = new String[] {"betweenFirst", "betweenSecond", "during"};
	    String[] betweenFirstValues = new String[] {"today", "yesterday", "startOfThisWeek", 
	    		"startOfThisMonth","startOfThisQuarter", "startOfThisYear", 
	    		"startOfPreviousWeek", "startOfPreviousMonth","startOfPreviousQuarter", 
	    		"startOfPreviousYear", "otherDate"};
	    String[] betweenSecondValues = new String[] {"today", "yesterday", "endOfPreviousWeek", 
	    		"endOfPreviousMonth","endOfPreviousQuarter", "endOfPreviousYear", "otherDate"};
	    String[] duringValues = new String[] {"thisWeek", "thisMonth", "thisQuarter", 
	    		"thisYear", "previousWeek", "previousMonth",
	    		"previousQuarter", "previousYear"};
	    
	    
		SimpleDateFormat formatter;
		formatter = new SimpleDateFormat(dateFormat, LocaleContextHolder.getLocale());
		
		for ( int i=0; i< years.length; i++) {
			// betwenFirst values
			StringBuffer betweenFirstDates = new StringBuffer("{");
			int len = betweenFirstValues.length;
			for (int j=0; j < len; j++) {
				DateValue dv = new DateValue(betweenFirstValues[j]);
				// Only the otherDate entry gets a date set, here the current time, before it is
				// formatted.
				if (betweenFirstValues[j].equals("otherDate"))
				    dv.setOtherDate(new Date());
				// Each pair is written as name:'formatted date', with the name left unquoted and
				// taken from DateValue.toString(); this start list uses getDate(), while the end
				// list below uses getDate(false).
				betweenFirstDates.append( dv.toString() ).append(":'").append( formatter.format(dv.getDate()) ).append("'");
				// The last item closes the brace in place of a comma; with 11 names, j=10 writes
				// the closing brace. This depends on each list being non-empty, since an empty
				// list would leave the brace open.
				betweenFirstDates.append( j==len-1 ? "}":",");
			}
			
			// betwenSecond values
			StringBuffer betweenSecondDates = new StringBuffer("{");
			len = betweenSecondValues.length;
			for (int j=0; j < len; j++) {
				DateValue dv = new DateValue(betweenSecondValues[j]);
				if (betweenSecondValues[j].equals("otherDate"))
				    dv.setOtherDate(new Date());
				betweenSecondDates.append( dv.toString() ).append(":'").append( formatter.format(dv.getDate(false)) ).append("'");
				betweenSecondDates.append( j==len-1 ? "}":",");
			}
			
			// during values
			StringBuffer duringDates = new StringBuffer("{");
			len = duringValues.length;
			for (int j=0; j < len; j++) {
				DateValue dv = new DateValue(duringValues[j]);
				// Each during range becomes name:['start','end'], formatting getDate(true) as the
				// start and getDate(false) as the end.
				duringDates.append( dv.toString() ).append(":['").append( formatter.format(dv.getDate(true)) ).append("','").append( formatter.format(dv.getDate(false)) ).append("']");
				duringDates.append( j==len-1 ? "}":",");
			}
			
			dateValues.put( years[i] + StringUtils.capitalize(inputs[0]), betweenFirstDates);
			dateValues.put( years[i] + StringUtils.capitalize(inputs[1]), betweenSecondDates);
			dateValues.put( years[i] + StringUtils.capitalize(inputs[2]), duringDates);
		}
	    return dateValues;	
	}
	
	/**
	 * Uses only rules whose comparison is isDuring and whose extra map holds a non-null otherDate,
	 * keyed by field id, so when two such rules share a field id the later one wins. Every rule's
	 * comparison and extra must be non-null, and the otherDate value must be a Date for the cast
	 * below.
	 */
	public static Map generateSpecificDateValue(List rules, String dateFormat){
	    Map dateValues = new LinkedHashMap();
	    Map specificDates = new HashMap();
	    Iterator ii = rules.iterator();
	    while(ii.hasNext()){
	    	PresentationRule r = (PresentationRule)ii.next();
	    	if(r.getComparison().equals("isDuring") && r.getExtra().containsKey("otherDate") && r.getExtra().get("otherDate")!=null){
	    		specificDates.put(r.getFieldId(), r.getExtra().get("otherDate"));
	    	}
	    }
	    Object[] fields = specificDates.keySet().toArray();
	    String[] inputs = new String[] {"during"};
	    String[] duringValues = new String[] {"thisWeek", "thisMonth", "thisQuarter", 
	    		"thisYear", "previousWeek", "previousMonth",
	    		"previousQuarter", "previousYear"};
	
		SimpleDateFormat formatter;
		formatter = new SimpleDateFormat(dateFormat, LocaleContextHolder.getLocale());
		
		for(int i = 0; i < fields.length; i++){
			List duringDates = new ArrayList();
			for(int j = 0; j < duringValues.length; j++){
				Date specificDate = (Date)specificDates.get(fields[i]);
				DateValue dv = new DateValue(duringValues[j], specificDate);
				
				// Each of the eight range names yields one assignment line, e.g. for field f:
				// f['during']['<name>'] = ['<start>','<end>'], where <name> is the DateValue's
				// string form.
				duringDates.add(createSpecificDateValue((String) fields[i], inputs[0], dv.toString(), formatter.format(dv.getDate(true)), formatter.format(dv.getDate(false))));
			}
	        StringBuffer key = new StringBuffer();
	        // The key text declares the nested arrays that the value lines assign into, e.g. f =
	        // new Array();f['during'] = new Array();. A StringBuffer key compares by identity, so
	        // every put adds a new entry, and fields come out in the HashMap's iteration order.
	        key.append(fields[i]).append(" = new Array();").append(fields[i]).append("['").append(inputs[0]).append("'] = new Array();");
			dateValues.put(key, duringDates);
		}
	    return dateValues;	
	}
	
    private static String createSpecificDateValue(String field, String comboId, String valueId, String value1, String value2){
    	StringBuffer temp = new StringBuffer();
    	temp.append(field).append("['"); 
        temp.append(comboId).append("']['"); 
        temp.append(valueId).append("'] = ['"); 
        temp.append(value1).append("','"); 
        temp.append(value2).append("']"); 
        return temp.toString();
    }

	public static String listToJson(List<String> list) {
		StringBuilder json = new StringBuilder();
		int count = 0;
		json.append("[");
		for (String s:list) {
			// A comma goes before every element except the first, because count becomes 1 for the
			// first element and never passes list.size() inside the loop; e.g. [a, null] gives
			// ["a","[NULL]"].
			json.append(++count>1 && count<=list.size() ? "," : "");
			json.append("\"").append(s==null? "[NULL]" : escapeString(s) ).append("\"");
		}
		json.append("]");
		return json.toString();
	}
	
	public static String mapToJson(Map map) {
		StringBuilder json = new StringBuilder();
		int count = 0;
		json.append("{");
		for (Object o:map.entrySet()) {
			Map.Entry entry = (Map.Entry)o;
			// Same comma rule as listToJson. Keys and values are appended by their string form as
			// they are, with no escaping, so a null value is written as the text null inside
			// quotes.
			json.append(++count>1 && count<=map.size() ? "," : "");
			json.append("\"").append(entry.getKey()).append("\":");
			json.append("\"").append(entry.getValue()).append("\"");
		}
		json.append("}");
		return json.toString();
	}
	
	public static List<String> jsonToList(String jsonArray) throws Exception {
		// Throws if the text is not a JSON array, and the cast throws ClassCastException for any
		// element that is not a string, such as a number or a JSON null.
		JSONArray array = new JSONArray(jsonArray);
		List<String> list = new ArrayList<String>();
		for(int i=0;i<array.length();i++) {
			list.add( (String)array.get(i) );
		}
		return list;
	}
	
	public static String escapeString(String s) {
		if (s==null)
			return null;
		String res = s;
		// Backslashes are doubled first, so the backslashes added before quotes in the next step
		// are not doubled again; e.g. a"b\c becomes a\"b\\c.
		res = res.replaceAll("\\\\", "\\\\\\\\");
		res = res.replaceAll("\\\"", "\\\\\"");
		return res;
	}

}
