package com.brirenex.ji.semantic.domaindesigner;

import com.brirenex.commons.semantic.impl.SchemaImpl;
import com.brirenex.commons.semantic.metaapi.MetaEntity;
import com.brirenex.commons.semantic.metaapi.impl.MetaDataImpl;
import com.brirenex.commons.semantic.rule.PresentationRule;

import java.util.List;
import java.util.Map;

/**
 * Domain Designer service interface.
 *
 */
public interface DomainDesignerService {
	/**
	 * Get list of available values for selected MetaEntity (field).
	 * @return list of available values
	 */
	List<String> getAvailableValues(SchemaImpl schema, MetaEntity meta, String searchMode, String searchText) throws Exception ;
	
	/**
	 * Method returns map holding item id as key and table name as value for each table
	 * used in the given rules.
	 */
	Map<String, String> getTablesUsedForRulesByItemId(List<PresentationRule> ruleList, MetaDataImpl metadata) throws Exception;
	
	/**
	 * Method returns map holding field item id as key and table item id as value for each field
	 * used in the given rules.
	 */
	Map<String, String> getFieldsUsedForRules(List<PresentationRule> ruleList, MetaDataImpl metadata) throws Exception;
	
	/**
	 * Method returns list of pairs of tables (item ids) that are used in definition of field value rules.
	 */
	List<String[]> getJoinedTablesUsedForRulesByItemId(List<PresentationRule> ruleList, MetaDataImpl metadata) throws Exception;
}
