/*
 * Imports audit events written by the matching exporter when the include parameter is given, first
 * the live store and then the archive. For each store it reads the event count from the export
 * index, then deserializes files 1.xml up to that count. Each bean is converted into a new
 * AuditEvent from the client class factory and handed to the audit service.
 */
package com.brirenex.ji.logging.audit.export;

import com.brirenex.jasperserver.api.logging.audit.domain.AuditEvent;
import com.brirenex.jasperserver.export.modules.BaseImporterModule;
import com.brirenex.ji.logging.audit.export.beans.AuditEventBean;

import java.util.Iterator;
import java.util.List;

import org.dom4j.Element;

public class AuditEventsImporter extends BaseImporterModule {
	private AuditModuleConfiguration auditModuleConfiguration;
	private int maxAuditEventsPerIteration;
	private String includeAuditEvents;
	
	public void setAuditModuleConfiguration(AuditModuleConfiguration auditModuleConfiguration) {
		this.auditModuleConfiguration = auditModuleConfiguration;
	}	

	public void setIncludeAuditEvents(String includeAuditEvents) {
		this.includeAuditEvents = includeAuditEvents;
	}	
	
	public void setMaxAuditEventsPerIteration(int maxAuditEventsPerIteration) {
		this.maxAuditEventsPerIteration = maxAuditEventsPerIteration;
	}	

	public List<String> process() {
		if(hasParameter(includeAuditEvents))
		{
			processAuditEvents(false);
			processAuditEvents(true);
		}	
		// Always returns null; no list of messages is produced.
		return null;
	}
	
	
	private void processAuditEvents(boolean fromArchive){
		long auditEventsCount = 0;
		String index = fromArchive ? auditModuleConfiguration.getAuditEventArchiveIndex() : auditModuleConfiguration.getAuditEventIndex();
		// If the index holds several elements with this name, the last one's count wins; if it
		// holds none, the count stays 0 and nothing is imported.
		Iterator it = indexElement.elementIterator(index);
		while(it.hasNext()){
			Element accessEventElement = (Element)it.next();
			String auditEventCountString = accessEventElement.getText();
			auditEventsCount = Long.valueOf(auditEventCountString);
		}
		if(auditEventsCount > 0){
			processAuditEvents(fromArchive, auditEventsCount);
		}
	}
	
	private void processAuditEvents(boolean fromArchive, long auditEventsCount){
		for(long i = 1; i <= auditEventsCount; i++){
			processAuditEvent(fromArchive, i);
			// Logs progress every maxAuditEventsPerIteration files, e.g. after 500 and 1000 of
			// 1200; a value of 0 makes the modulo throw ArithmeticException.
			if(i % maxAuditEventsPerIteration == 0){
				commandOut.info("Next " + maxAuditEventsPerIteration + " audit events " + (fromArchive ? "from archive" : "") + " have been imported");
			}
		}
		commandOut.info(auditEventsCount + " auditEvents " + (fromArchive ? "from archive" : "") + " have been imported successfully");		
	}
	
	private void processAuditEvent(boolean fromArchive, long id){
		String dir = auditModuleConfiguration.getAuditDirectory() + "/";
		if(fromArchive){
			dir += auditModuleConfiguration.getAuditEventsArchiveDirectory();
		}
		else{
			dir += auditModuleConfiguration.getAuditEventsDirectory();
		}
		AuditEventBean auditEventBean = (AuditEventBean) deserialize(dir, String.valueOf(id) + ".xml", auditModuleConfiguration.getSerializer());
		AuditEvent auditEvent = (AuditEvent) auditModuleConfiguration.getClientClassFactory().newObject(AuditEvent.class);
		// The import handler lets the bean create property objects through the same client class
		// factory.
		auditEventBean.convertTo(auditEvent, auditModuleConfiguration.getAuditEventsImportHandler(), importContext);
		auditModuleConfiguration.getAuditService().importAuditEvent(auditEvent, fromArchive);		
	}
}
