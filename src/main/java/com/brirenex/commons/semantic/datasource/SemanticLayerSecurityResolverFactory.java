/*
 * Creates a security resolver bound to the given security definition.
 */
package com.brirenex.commons.semantic.datasource;

import com.brirenex.commons.semantic.SecurityDefinition;

public interface SemanticLayerSecurityResolverFactory {
	public SemanticLayerSecurityResolver newSecurityResolver(SecurityDefinition secDef);
}
