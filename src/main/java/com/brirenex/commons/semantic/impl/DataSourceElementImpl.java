package com.brirenex.commons.semantic.impl;

import com.brirenex.commons.semantic.DataSourceElement;
import com.brirenex.commons.xml.EasyXML;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A data source of a domain schema, written as an element with the schema map inside.
 */
public class DataSourceElementImpl implements DataSourceElement, Serializable {

	private String id;
	private Map<String, String> schemaMap = new LinkedHashMap<String, String>();

	@EasyXML.Order(1)
	@EasyXML.MapToAttribute
	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	@EasyXML.MapToElement
	public Map<String, String> getSchemaMap() {
		return schemaMap;
	}

	public void setSchemaMap(Map<String, String> schemaMap) {
		this.schemaMap = schemaMap;
	}
}
