package com.brirenex.commons.semantic.impl;

import com.brirenex.commons.semantic.ReferenceDescriptorSourcesResolver;
import com.brirenex.commons.semantic.dsimpl.SemanticLayerField;
import com.brirenex.jasperserver.api.metadata.common.domain.ReferenceDescriptor;
import com.brirenex.jasperserver.api.metadata.common.domain.SourceDescriptor;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Resolves the sources of input controls of a report whose query is a domain query: a source is
 * resolved, with the field's type, when the query selects a field of that id.
 */
public class DomainQueryInputControlsResolver implements ReferenceDescriptorSourcesResolver {

	private final SchemaImpl schema;
	private final DomainQueryFieldsLookup queryFieldsLookup;

	public DomainQueryInputControlsResolver(SchemaImpl schema, DomainQueryFieldsLookup queryFieldsLookup) {
		this.schema = schema;
		this.queryFieldsLookup = queryFieldsLookup;
	}

	/**
	 * Sources already resolved, or not found among the query's fields, are kept as they are.
	 */
	public Set<SourceDescriptor> resolveSources(ReferenceDescriptor reference) {
		Set<SourceDescriptor> result = new LinkedHashSet<SourceDescriptor>();
		for (SourceDescriptor source : reference.getSources()) {
			SemanticLayerField field = source.isResolved() ? null : queryFieldsLookup.find(source.getId());
			result.add(field == null ? source : source.resolveAs(field.getType(), SourceDescriptor.Kind.ANY));
		}
		reference.setSources(result);
		return result;
	}
}
