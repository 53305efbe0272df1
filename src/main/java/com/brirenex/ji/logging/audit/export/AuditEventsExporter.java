/*
 * Exports audit events as one XML file per event when the include parameter is given, first from
 * the live store and then from the archive. Events are fetched from the audit service in pages,
 * each converted to an AuditEventBean and serialized with the configured serializer. Files are
 * numbered from 1 in fetch order. The total for each store goes into the export index under the
 * configured element name, so the importer knows how many files to read.
 */
package com.brirenex.ji.logging.audit.export;

import com.brirenex.jasperserver.api.logging.audit.domain.AuditEvent;
import com.brirenex.jasperserver.export.modules.BaseExporterModule;
import com.brirenex.ji.logging.audit.export.beans.AuditEventBean;

import java.util.List;

import org.dom4j.Element;

public class AuditEventsExporter extends BaseExporterModule {
	private String includeAuditEvents;
	private AuditModuleConfiguration auditModuleConfiguration;
	private int maxAuditEventsPerIteration;

	public void setIncludeAuditEvents(String includeAuditEvents) {
		this.includeAuditEvents = includeAuditEvents;
	}

	public void setAuditModuleConfiguration(
			AuditModuleConfiguration auditModuleConfiguration) {
		this.auditModuleConfiguration = auditModuleConfiguration;
	}

	public void setMaxAuditEventsPerIteration(int maxAuditEventsPerIteration){
		this.maxAuditEventsPerIteration = maxAuditEventsPerIteration;
	}


	/**
	 * The module runs only when the includeAuditEvents parameter is present on the export command.
	 */
	protected boolean isToProcess() {
		return hasParameter(includeAuditEvents);
	}

	private boolean hasAuditEvents(boolean fromArchive) {
		return (auditModuleConfiguration.getAuditService().getAuditEventCount(fromArchive) > 0);
	}	
	
	public void process() {
		if (hasParameter(includeAuditEvents)) {
			// The audit directory is created even when both stores are empty, and in that case no
			// index entry is written.
			mkdir(auditModuleConfiguration.getAuditDirectory());		
			if(hasAuditEvents(false)){
				processAuditEvents(false);
			}
			if(hasAuditEvents(true)){
				processAuditEvents(true);
			}			
		}
	}

	protected void addIndexEntry(String elementName, String elementValue) {
		Element indexElement = getIndexElement();
		Element tenantElement = indexElement.addElement(elementName);
		tenantElement.addText(elementValue);
	}	
	
	private void processAuditEvents(boolean fromArchive){
		String dir = auditModuleConfiguration.getAuditDirectory() + "/";
		String index;
		if(fromArchive){
			dir += auditModuleConfiguration.getAuditEventsArchiveDirectory();
			index = auditModuleConfiguration.getAuditEventArchiveIndex();
		}
		else{
			dir += auditModuleConfiguration.getAuditEventsDirectory();
			index = auditModuleConfiguration.getAuditEventIndex();
		}
		mkdir(dir);
		long counter = 0;
		int firstResult = 0;
		// Pages advance by offset: firstResult grows by each page's size, and the loop stops at
		// the first empty page. For example, with a page size of 500 and 1200 events it reads 500,
		// 500, 200, then an empty page, writing 1.xml to 1200.xml.
		List<AuditEvent> auditEventBuffer = auditModuleConfiguration.getAuditService().getAllAuditEvents(firstResult, maxAuditEventsPerIteration, fromArchive);
		while(!auditEventBuffer.isEmpty()){
			commandOut.info("Exporting next " + auditEventBuffer.size() + " auditEvents" + (fromArchive ? " from events archive" : ""));
			for(AuditEvent auditEvent : auditEventBuffer){
				counter++;
				processAuditEvent(auditEvent, counter, dir);
			}
			firstResult += auditEventBuffer.size();
			auditEventBuffer = auditModuleConfiguration.getAuditService().getAllAuditEvents(firstResult, maxAuditEventsPerIteration, fromArchive);
		}
		commandOut.info(counter + " audit events" + (fromArchive ? " from events archive" : "") + " have been exported successfully");
		// The index element records only the count, e.g. 1200, not the file names; the importer
		// rebuilds the names from it.
		addIndexEntry(index, String.valueOf(counter));
	}
	
	private String getAuditEventName(AuditEvent auditEvent, long counter){
		return String.valueOf(counter);
	}
	
	private void processAuditEvent(AuditEvent auditEvent, long counter, String dir){
		AuditEventBean auditEventBean = new AuditEventBean();
		auditEventBean.convertFrom(auditEvent);
		serialize(auditEventBean, dir, getAuditEventName(auditEvent, counter) + ".xml", auditModuleConfiguration.getSerializer());
	}

}
