/*
 * Contract for a JRXML generator that has an id, exposes its configurable properties, and produces
 * JRXML text from an Adhoc state, a compiled base query and property values.
 */
package com.brirenex.ji.adhoc.service;

import com.brirenex.ji.adhoc.AdhocUnifiedState;
import com.brirenex.ji.adhoc.query.CompiledQuery;
import com.brirenex.ji.metadata.ReportGeneratorProperty;

import java.util.List;
import java.util.Map;

public interface AdhocReportGenerator {
  String getId();
  List<ReportGeneratorProperty> getProperties();
  String generateJRXML(AdhocUnifiedState state, CompiledQuery baseQuery, Map props) throws Exception;
}
