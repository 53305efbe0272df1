/*
 * Contract for pluggable report generators, each with an id and configurable properties, that turn
 * a data strategy and parameters into JRXML text.
 */
package com.brirenex.ji.adhoc.service;

import com.brirenex.ji.adhoc.strategy.AdhocDataStrategy;
import com.brirenex.ji.metadata.ReportGeneratorProperty;

import java.util.List;
import java.util.Map;

public interface AdhocReportGenerator {

	public String getId();
	
	public List<ReportGeneratorProperty> getProperties();
	
	/**
	 * Generates the jrxml
	 */
	public String generateJRXML(AdhocDataStrategy strategy, Map parameters) throws Exception;
	
}
