/*
 * Imports report monitoring facts written by the matching exporter when the include monitoring
 * parameter is given. It reads the fact count from the export index, then deserializes each
 * numbered XML file from 1 up to that count. Each bean is copied into a new ReportMonitoringFact
 * from the client class factory and passed to the audit service.
 */
package com.brirenex.ji.logging.audit.export;

import com.brirenex.jasperserver.api.logging.audit.domain.ReportMonitoringFact;
import com.brirenex.jasperserver.export.modules.BaseImporterModule;
import com.brirenex.ji.logging.audit.export.beans.ReportMonitoringFactBean;

import java.util.Iterator;
import java.util.List;

import org.dom4j.Element;

public class ReportMonitoringFactsImporter extends BaseImporterModule {
	private AuditModuleConfiguration auditModuleConfiguration;
	private int maxReportMonitoringFactsPerIteration;
	private String includeMonitoringEvents;
	

	public void setAuditModuleConfiguration(AuditModuleConfiguration auditModuleConfiguration) {
		this.auditModuleConfiguration = auditModuleConfiguration;
	}
	
	public void setIncludeMonitoringEvents(String includeMonitoringEvents) {
		this.includeMonitoringEvents = includeMonitoringEvents;
	}
	
	public void setMaxReportMonitoringFactsPerIteration(int maxReportMonitoringFactsPerIteration) {
		this.maxReportMonitoringFactsPerIteration = maxReportMonitoringFactsPerIteration;
	}
	
	
	public List<String> process() {
		if(hasParameter(includeMonitoringEvents))
		{
			processReportMonitoringFacts();
		}	
		return null;		
	}
	
	private void processReportMonitoringFacts(){
		long reportMonitoringFactsCount = 0;
		String index = auditModuleConfiguration.getReportMonitoringFactIndex();
		// Only the last matching index element counts; with no such element the count stays 0 and
		// the import is skipped. Long.valueOf throws NumberFormatException for text that is not a
		// number.
		Iterator it = indexElement.elementIterator(index);
		while(it.hasNext()){
			Element accessEventElement = (Element)it.next();
			String reportMonitoringFactCountString = accessEventElement.getText();
			reportMonitoringFactsCount = Long.valueOf(reportMonitoringFactCountString);
		}
		if(reportMonitoringFactsCount > 0){
			processReportMonitoringFacts(reportMonitoringFactsCount);
		}		
	}
	
	private void processReportMonitoringFacts(long reportMonitoringFactsCount){
		for(long i = 1; i <= reportMonitoringFactsCount; i++){
			processReportMonitoringFact(i);
			// Progress is logged after every full page of facts, e.g. after 100 and 200 of 250; a
			// page size of 0 throws ArithmeticException here.
			if(i % maxReportMonitoringFactsPerIteration == 0){
				commandOut.info("Next " + maxReportMonitoringFactsPerIteration + " report monitoring facts have been imported");
			}
		}
		commandOut.info(reportMonitoringFactsCount + " reportMonitoringFacts have been imported successfully");		
	}
	
	private void processReportMonitoringFact(long id){
		// The path must match the one the exporter wrote: monitoringDirectory, a slash, then
		// reportMonitoringFactsDirectory.
		String dir = auditModuleConfiguration.getMonitoringDirectory() + "/";
		dir += auditModuleConfiguration.getReportMonitoringFactsDirectory();
		ReportMonitoringFactBean reportMonitoringFactBean = (ReportMonitoringFactBean) deserialize(dir, String.valueOf(id) + ".xml", auditModuleConfiguration.getSerializer());
		ReportMonitoringFact reportMonitoringFact = (ReportMonitoringFact) auditModuleConfiguration.getClientClassFactory().newObject(ReportMonitoringFact.class);
		reportMonitoringFactBean.convertTo(reportMonitoringFact, importContext);
		auditModuleConfiguration.getAuditService().importReportMonitoringFact(reportMonitoringFact);		
	}
}
