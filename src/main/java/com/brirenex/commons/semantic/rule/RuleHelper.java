/*
 * Static helpers over rule lists: selecting the rules for one field, and renaming a field both
 * where rules filter on it and where field-type rules compare against it.
 */
package com.brirenex.commons.semantic.rule;

import java.util.ArrayList;
import java.util.List;

public class RuleHelper {

	/**
	 * Field ids must match exactly; a null list gives an empty result.
	 */
	public static List<PresentationRule> getRulesByFieldId(String fieldId, List<PresentationRule> rules) {
		List<PresentationRule> result = new ArrayList<PresentationRule>();
		if( rules != null ) {
			for (PresentationRule rule : rules) {
				if (rule.getFieldId().equals(fieldId)) {
					result.add( rule );
				}
			}
		}
		return result;
	}
	
	public static void changeFieldId(String oldFieldId, String newFieldId, List<PresentationRule> rules){
		List<PresentationRule> fieldRules = getRulesByFieldId(oldFieldId, rules);
		for (PresentationRule rule : fieldRules){
			rule.setFieldId(newFieldId);
		}
		
		// Field rules hold the compared field's id as their first value, so that id is replaced in
		// the rule's own list when it equals the old id.
		for (PresentationRule rule : rules){
			String ruleType = rule.getRuleType();
			List vs = rule.getValues();
			if(ruleType.equals("field")){
				String valueFieldId = vs != null && !vs.isEmpty()? (String)vs.get(0): null;
				if(valueFieldId != null && valueFieldId.equals(oldFieldId)){
					vs.clear();
					vs.add(newFieldId);
				}
			}
		}
	}
}
