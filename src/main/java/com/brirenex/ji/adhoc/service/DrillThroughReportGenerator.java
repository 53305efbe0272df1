/*
 * Defines the contract for generating JRXML report text from a drill-through ResultSet.
 */
package com.brirenex.ji.adhoc.service;

import java.sql.ResultSet;

public interface DrillThroughReportGenerator {
    public String generateJRXML(ResultSet rs) throws Exception;
}
