/*
 * Exports report monitoring facts as one XML file per fact when the include monitoring parameter
 * is given. Facts are read from the audit service a page at a time, converted to
 * ReportMonitoringFactBean and serialized into the monitoring facts directory as 1.xml, 2.xml and
 * so on in fetch order. The total written is then stored in the export index under the configured
 * element name. The matching importer reads that total to know how many files exist.
 */
package com.brirenex.ji.logging.audit.export;

import com.brirenex.jasperserver.api.logging.audit.domain.ReportMonitoringFact;
import com.brirenex.jasperserver.export.modules.BaseExporterModule;
import com.brirenex.ji.logging.audit.export.beans.ReportMonitoringFactBean;

import java.util.List;

import org.dom4j.Element;

public class ReportMonitoringFactsExporter extends BaseExporterModule {
	private String includeMonitoringEvents;
	private AuditModuleConfiguration auditModuleConfiguration;
	private int maxReportMonitoringFactsPerIteration;
	
	public void setIncludeMonitoringEvents(String includeMonitoringEvents) {
		this.includeMonitoringEvents = includeMonitoringEvents;
	}

	public void setAuditModuleConfiguration(
			AuditModuleConfiguration auditModuleConfiguration) {
		this.auditModuleConfiguration = auditModuleConfiguration;
	}
	
	public void setMaxReportMonitoringFactsPerIteration(int maxReportMonitoringFactsPerIteration){
		this.maxReportMonitoringFactsPerIteration = maxReportMonitoringFactsPerIteration;
	}

	@Override
	protected boolean isToProcess() {
		return hasParameter(includeMonitoringEvents);
	}

	private boolean hasReportMonitoringFacts() {
		return (auditModuleConfiguration.getAuditService().getReportMonitoringFactCount() > 0);
	}	
	
	public void process() {
		if (hasParameter(includeMonitoringEvents)) {
			// The monitoring directory is made before the count check, so it exists even with no
			// facts; in that case no index entry is added.
			mkdir(auditModuleConfiguration.getMonitoringDirectory());		
			if(hasReportMonitoringFacts()){
				processReportMonitoringFacts();
			}
		}
	}
	
	protected void addIndexEntry(String elementName, String elementValue) {
		Element indexElement = getIndexElement();
		Element tenantElement = indexElement.addElement(elementName);
		tenantElement.addText(elementValue);
	}		
	
	private void processReportMonitoringFacts(){
		String dir = auditModuleConfiguration.getMonitoringDirectory() + "/";
		dir += auditModuleConfiguration.getReportMonitoringFactsDirectory();
		String index = auditModuleConfiguration.getReportMonitoringFactIndex();
		mkdir(dir);
		long counter = 0;
		int firstResult = 0;
		// firstResult moves forward by the size of each page fetched, and the loop ends only when
		// the service returns an empty list. For example, 250 facts with a page size of 100 come
		// as 100, 100, 50 and then an empty page.
		List<ReportMonitoringFact> reportMonitoringFactsBuffer = auditModuleConfiguration.getAuditService().getAllReportMonitoringFacts(firstResult, maxReportMonitoringFactsPerIteration);
		while(!reportMonitoringFactsBuffer.isEmpty()){
			commandOut.info("Exporting next " + reportMonitoringFactsBuffer.size() + " reportMonitoringFacts");
			for(ReportMonitoringFact reportMonitoringFact : reportMonitoringFactsBuffer){
				counter++;
				processReportMonitoringFact(reportMonitoringFact, counter, dir);
			}
			firstResult += reportMonitoringFactsBuffer.size();
			reportMonitoringFactsBuffer = auditModuleConfiguration.getAuditService().getAllReportMonitoringFacts(firstResult, maxReportMonitoringFactsPerIteration);
		}
		commandOut.info(counter + " report monitoring facts have been exported successfully");
		addIndexEntry(index, String.valueOf(counter));		
	}
	
	/**
	 * The fact itself is unused; the file name is the running counter, which the importer counts
	 * up to.
	 */
	private String getReportMonitoringFactName(ReportMonitoringFact reportMonitoringFact, long counter){
		return String.valueOf(counter);
	}
	
	private void processReportMonitoringFact(ReportMonitoringFact reportMonitoringFact, long counter, String dir){
		ReportMonitoringFactBean reportMonitoringFactBean = new ReportMonitoringFactBean();
		reportMonitoringFactBean.convertFrom(reportMonitoringFact);
		serialize(reportMonitoringFactBean, dir, getReportMonitoringFactName(reportMonitoringFact, counter) + ".xml", auditModuleConfiguration.getSerializer());
	}

}
