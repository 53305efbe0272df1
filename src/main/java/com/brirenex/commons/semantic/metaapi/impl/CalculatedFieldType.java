/*
 * Maps each supported Java class name to its simple name for calculated-field types.
 */
package com.brirenex.commons.semantic.metaapi.impl;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Transform java class name to calc fields data type's name 
 */
public class CalculatedFieldType {
	private Map<String,String> javaTypeToCalcFieldType = new HashMap<String,String>();
	
	public CalculatedFieldType(List<String> supportedJavaTypes){
		for(String javaType: supportedJavaTypes){
			// java.math.BigDecimal maps to BigDecimal; a name without a dot stays whole, since
			// lastIndexOf returns -1.
			String calcFieldType = javaType.substring(javaType.lastIndexOf(".") + 1,javaType.length());
			javaTypeToCalcFieldType.put(javaType, calcFieldType);
		}
	}

	public Map<String,String> getJavaTypeToCalcFieldType(){
		return javaTypeToCalcFieldType;
	}

}
