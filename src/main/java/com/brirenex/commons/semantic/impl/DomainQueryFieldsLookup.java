package com.brirenex.commons.semantic.impl;

import com.brirenex.commons.semantic.QueryField;
import com.brirenex.commons.semantic.ResourceObject;
import com.brirenex.commons.semantic.datasource.SemanticLayerFactory;
import com.brirenex.commons.semantic.dsimpl.SemanticLayerField;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The fields a domain query selects, looked up by query field id, item id or schema resource id.
 */
public class DomainQueryFieldsLookup {

	private final Map<String, SemanticLayerField> fieldsById = new LinkedHashMap<String, SemanticLayerField>();

	/**
	 * Reads the query (the XML text of a domain query) against the schema. Query fields whose
	 * resource the schema does not hold are left out.
	 */
	public DomainQueryFieldsLookup(SchemaImpl schema, String queryText, SemanticLayerFactory factory) {
		QueryImpl query;
		try {
			query = (QueryImpl) factory.getQueryFromXML(queryText, schema);
		} catch (Exception e) {
			throw new IllegalArgumentException("cannot read domain query", e);
		}
		if (query.getQueryFields() == null) {
			return;
		}
		for (QueryField queryField : query.getQueryFields()) {
			// A query field made from a schema item carries no resource id of its own: its item's is the field.
			String resourceId = queryField.getResourceId() != null || schema.getPresentationObjectById(queryField.getItemId()) == null
					? queryField.getResourceId() : schema.getPresentationObjectById(queryField.getItemId()).getResourceId();
			ResourceObject resource = schema.getResourceObjectById(resourceId);
			if (resource instanceof SemanticLayerField) {
				SemanticLayerField field = (SemanticLayerField) resource;
				fieldsById.put(queryField.getId(), field);
				if (!fieldsById.containsKey(queryField.getItemId())) {
					fieldsById.put(queryField.getItemId(), field);
				}
				if (!fieldsById.containsKey(resourceId)) {
					fieldsById.put(resourceId, field);
				}
			}
		}
	}

	/**
	 * @return the schema field the query selects under that id, or null
	 */
	public SemanticLayerField find(String id) {
		return id == null ? null : fieldsById.get(id);
	}
}
