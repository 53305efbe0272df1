package com.brirenex.commons.semantic.datasource.impl;

import com.brirenex.commons.groovy.ScriptRunner;
import com.brirenex.commons.semantic.SecurityDefinition;
import com.brirenex.commons.semantic.datasource.SemanticLayerSecurityResolver;
import com.brirenex.commons.semantic.datasource.SemanticLayerSecurityResolverFactory;

import java.io.Serializable;

/**
 * This class is a factory to create {@link SemanticLayerSecurityResolver} objects
 * 
 * @see SemanticLayerDataSourceServiceFactory
 * 
 *
 */
public class SemanticLayerSecurityResolverFactoryImpl implements
		SemanticLayerSecurityResolverFactory, Serializable {
	
	/**
	 * This one runner is shared by every resolver the factory creates.
	 */
	private ScriptRunner scriptRunner;
	
	
	/**
	 * This method creates a new {@link SemanticLayerSecurityResolver} 
	 * for the given {@link SecurityDefinition}
	 *
	 * @see com.brirenex.commons.semantic.datasource.SemanticLayerSecurityResolverFactory#newSecurityResolver(com.brirenex.commons.semantic.SecurityDefinition)
	 */
	public SemanticLayerSecurityResolver newSecurityResolver(
			SecurityDefinition definition) {
		// Each call builds a new resolver. The runner is passed through unchecked, so it is null
		// if setScriptRunner was never called.
		return new SemanticLayerSecurityResolverImpl(definition, scriptRunner);
	}

	/**
	 * @return the scriptRunner
	 */
	public ScriptRunner getScriptRunner() {
		return scriptRunner;
	}

	/**
	 * @param scriptRunner the scriptRunner to set
	 */
	public void setScriptRunner(ScriptRunner scriptRunner) {
		this.scriptRunner = scriptRunner;
	}

}
