/*
 * Holds the state of one filter as a plain mutable bean: its operator, labels, selected values,
 * candidate values and several display and status flags. Nothing is validated or derived when a
 * value is set, so each getter returns exactly what the last matching setter stored, and fields
 * never set stay null or false. Lists, sets and maps are kept by reference, so a caller that
 * changes a returned collection changes this object's state. The id, name, label and value
 * accessors share fields with their filter-prefixed counterparts, and getPossibleValueMapKeys is
 * the only method that builds a new value.
 */
package com.brirenex.ji.adhoc;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class DynamicFilterObject {

	private String operatorName;
	private String operatorType;
	private String filterLetter;
	private String filterLabel;
	private String filterDisplayLabel;
	private String filterLabelType;
	/**
	 * Stored exactly as given and never replaced by an empty list, so getFilterValue returns null
	 * until a list is set and callers iterating it must check for null first.
	 */
	private List<String> filterValue; //can be a list of values
	private String filterDataType;
	private String filterType;
	private String filterId;
	/**
	 * possibleValues and possibleValueMap are set independently, and nothing here keeps the two in
	 * step with each other.
	 */
	private List<String> possibleValues;
	private String expressionAsString;
	private boolean editable;
	private Set<String> variableNames;
	/**
	 * The explicit false matches the default that the other boolean fields get implicitly.
	 */
	private boolean filterPodMinimized = false;
	private boolean filterOperatorDisplayed = false;
	private Map<String, String> possibleValueMap;
	private boolean hitMaxValues;
	private boolean used;
	private String source;
	private boolean isFirstLevelInHierarchyAll;
	
	public String getOperatorName() {
		return operatorName;
	}
	public void setOperatorName(String operator) {
		this.operatorName = operator;
	}
	public String getOperatorType() {
		return operatorType;
	}
	public void setOperatorType(String algebra) {
		this.operatorType = algebra;
	}
	public String getFilterLabelType() {
		return filterLabelType;
	}
	public void setFilterLabelType(String filterLabelType) {
		this.filterLabelType = filterLabelType;
	}
	public String getFilterLabel() {
		return filterLabel;
	}
	public void setFilterLabel(String filterLabel) {
		this.filterLabel = filterLabel;
	}	
	public String getFilterDisplayLabel() {
		return filterDisplayLabel;
	}
	public void setFilterDisplayLabel(String filterDisplayLabel) {
		this.filterDisplayLabel = filterDisplayLabel;
	}	
	public List<String> getFilterValue() {
		return filterValue;
	}
	public void setFilterValue(List<String> filterValue) {
		this.filterValue = filterValue;
	}
	public String getFilterDataType() {
		return filterDataType;
	}
	public void setFilterDataType(String filterDataType) {
		this.filterDataType = filterDataType;
	}
	public String getFilterType() {
		return filterType;
	}
	public void setFilterType(String type) {
		this.filterType = type;
	}
	public String getFilterId() {
		return filterId;
	}
	public void setFilterId(String filterId) {
		this.filterId = filterId;
	}
	public List<String> getPossibleValues() {
		return possibleValues;
	}
	public void setPossibleValues(List<String> possibleValues) {
		this.possibleValues = possibleValues;
	}
	public void setEditable(boolean editable) {
		this.editable = editable;
	}
	public boolean isEditable() {
		return editable;
	}
	public String getExpressionAsString() {
		return expressionAsString;
	}
	public void setExpressionAsString(String displayFormula) {
		this.expressionAsString = displayFormula;		
	}
	public Set<String> getVariableNames() {
		return variableNames;
	}
	public void setVariableNames(Set<String> variableNames) {
		this.variableNames = variableNames;
	}
	public boolean isFilterPodMinimized() {
		return filterPodMinimized;
	}
	public void setFilterPodMinimized(boolean filterPodMinimized) {
		this.filterPodMinimized = filterPodMinimized;
	}
	public boolean isFilterOperatorDisplayed() {
		return filterOperatorDisplayed;
	}
	public void setFilterOperatorDisplayed(boolean filterOperatorDisplayed) {
		this.filterOperatorDisplayed = filterOperatorDisplayed;
	}
	public void setPossibleValueMap(Map<String, String> map) {
		possibleValueMap = map;		
	}
	public Map<String, String> getPossibleValueMap() {
		return possibleValueMap;
	}
	public List<String> getPossibleValueMapKeys() {
		// Copies the keys into a fresh ArrayList in the map's own iteration order, so keys "a" and
		// "b" give a two-element list that can be edited without touching the map; with no map set
		// it returns Collections.emptyList(), which is immutable, so adding to it throws
		// UnsupportedOperationException.
		return possibleValueMap != null ? new ArrayList<String>(possibleValueMap.keySet()) : Collections.<String>emptyList();
	}
	public void setHitMaxValues(boolean hasHitMax ) {
    	hitMaxValues = hasHitMax;
    }
	
    public boolean isHitMaxValues() {
    	return hitMaxValues;
    }
    public String getFilterLetter() {
		return filterLetter;
	}
	public void setFilterLetter(String filterLetter) {
		this.filterLetter = filterLetter;
	}
	
	public void setUsed(boolean used) {
		this.used = used;		
	}
	
	public boolean isUsed() {
		return this.used;
	}
	
	public void setSource(String source) {
		this.source = source;		
	}
	
	public String getSource() {
		return this.source;
	}

	/*
	 * The presenter engines and view models name the id, field name, display label and values
	 * id, name, label and value; these read and write the filterId, filterLabel,
	 * filterDisplayLabel and filterValue properties.
	 */
	public String getId() {
		return filterId;
	}
	public void setId(String id) {
		// Writes the same field as setFilterId, so whichever of the two is called last wins.
		this.filterId = id;
	}
	public String getName() {
		return filterLabel;
	}
	public void setName(String name) {
		this.filterLabel = name;
	}
	public String getLabel() {
		return filterDisplayLabel;
	}
	public void setLabel(String label) {
		this.filterDisplayLabel = label;
	}
	public List<String> getValue() {
		return filterValue;
	}
	public void setValue(List<String> value) {
		// Replaces the same list that getFilterValue returns, and the list is stored by reference,
		// not copied.
		this.filterValue = value;
	}

	public void setIsFirstLevelInHierarchyAll(boolean isFirstLevelInHierarchyAll) {
		this.isFirstLevelInHierarchyAll = isFirstLevelInHierarchyAll;
	}
	/**
	 * The getter uses a get prefix rather than is, so bean introspection sees a property named
	 * isFirstLevelInHierarchyAll, matching the setter.
	 */
	public boolean getIsFirstLevelInHierarchyAll() {
		return isFirstLevelInHierarchyAll;
	}
}
