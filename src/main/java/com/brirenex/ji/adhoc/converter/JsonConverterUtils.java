package com.brirenex.ji.adhoc.converter;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Collection;
import java.util.Collections;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.Transformer;
import org.apache.commons.lang.StringEscapeUtils;

public class JsonConverterUtils {
		
	public final static String NON_BREAKING_SPACE_PATTERN = "&nbsp;";
	/**
	 * Char 160 is U+00A0, the no-break space that &nbsp; stands for.
	 */
	public final static String NON_BREAKING_SPACE_REPLACEMENT = new String(new char[] { 160 });
	
	// one mapper per thread, omitting null values
	private static ThreadLocal<ObjectMapper> mapper = new ThreadLocal<ObjectMapper>(){
	    protected ObjectMapper initialValue(){
	        ObjectMapper objectMapper = new ObjectMapper();
	        objectMapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
	        return objectMapper;
	    }
	};
	
	/**
	 * Converts each element of a collection to a string and escapes it for XML
	 * @param col the collection to convert
	 * @return a new collection with all the elements converted to strings and XML-escaped
	 */
	public static Collection<String> toEscapedStringValues(Collection col) {
		// A null collection yields an empty list, never null. A null element becomes the string
		// "null" through String.valueOf.
		return col == null ? Collections.emptyList() : CollectionUtils.collect(col, new Transformer() {
			public Object transform(Object input) {
				return escapeValue(String.valueOf(input), false);
			}
		});
	}	
	
	/**
	 * escape's characters for XML
	 * @param value
	 * @return value escaped for XML, optionally with &nbsp; replaced by a non-breaking space
	 */
	public static String escapeValue(String value, boolean translateNonBreakingSpaces) {
		boolean valueNull = value == null;
		// Null and empty strings are returned unchanged.
		if (!valueNull && !"".equals(value)) {
			if (translateNonBreakingSpaces) {
				// This runs before XML escaping on purpose. Escaping first would turn "&nbsp;"
				// into "&amp;nbsp;", and the pattern would no longer match.
				value = value.replaceAll(NON_BREAKING_SPACE_PATTERN, NON_BREAKING_SPACE_REPLACEMENT);
			}			
			value = StringEscapeUtils.escapeXml(value);
		}			
		return value;
	}
	
	public static ObjectMapper getMapper() {
		return mapper.get();
	}
	
	public static String toJSON(Object jsonMe) {
		try {
			return getMapper().writeValueAsString(jsonMe);
		} catch (Exception e) {
			// Checked serialization errors are wrapped unchecked, so callers need no throws
			// clause.
			throw new RuntimeException("nastiness creating json", e);
		}
	}
}
