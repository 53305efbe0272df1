/*
 * Holds the shared settings that the audit and monitoring exporters and importers read: the audit
 * service, the serializer, the client class factory, directory names and index element names. Each
 * value is set by its setter and read back unchanged, except the import handler, which is built
 * here. Exporter and importer build paths and index lookups from these same values, so an export
 * can be read back only with equal names.
 */
package com.brirenex.ji.logging.audit.export;

import com.brirenex.jasperserver.api.logging.audit.domain.AuditEventProperty;
import com.brirenex.jasperserver.api.metadata.common.service.ResourceFactory;
import com.brirenex.jasperserver.export.io.ObjectSerializer;
import com.brirenex.ji.logging.audit.service.AuditService;

public class AuditModuleConfiguration {
	private AuditService auditService;
	private ObjectSerializer serializer;
	/**
	 * Root for audit data: events go under auditDirectory + "/" + auditEventsDirectory, and
	 * archived events under auditDirectory + "/" + auditEventsArchiveDirectory.
	 */
	private String auditDirectory;
	private String auditEventsDirectory;
	private String auditEventsArchiveDirectory;
	/**
	 * Root for monitoring data: report monitoring facts go under monitoringDirectory + "/" +
	 * reportMonitoringFactsDirectory.
	 */
	private String monitoringDirectory;	
	private String reportMonitoringFactsDirectory;
	/**
	 * Names of the export index elements whose text holds how many files were written for live
	 * events, archived events and report monitoring facts.
	 */
	private String auditEventIndex;
	private String auditEventArchiveIndex;
	private String reportMonitoringFactIndex;
	private ResourceFactory clientClassFactory;
	
	/**
	 * Reads clientClassFactory on each call rather than at construction. So setClientClassFactory
	 * may run after this field is built, but must run before any import uses the handler.
	 */
	private AuditEventsImportHandler auditEventsImportHandler = new AuditEventsImportHandler() {
		public AuditEventProperty createNewAuditEventProperty() {
			return (AuditEventProperty) clientClassFactory.newObject(AuditEventProperty.class);
		}		
	};
	
	public AuditService getAuditService() {
		return auditService;
	}

	public void setAuditService(AuditService auditService) {
		this.auditService = auditService;
	}

	public String getAuditDirectory() {
		return auditDirectory;
	}

	public void setAuditDirectory(String auditDirectory) {
		this.auditDirectory = auditDirectory;
	}

	public String getAuditEventsDirectory() {
		return auditEventsDirectory;
	}

	public void setAuditEventsDirectory(String auditEventsDirectory) {
		this.auditEventsDirectory = auditEventsDirectory;
	}

	public String getAuditEventsArchiveDirectory() {
		return auditEventsArchiveDirectory;
	}

	public void setAuditEventsArchiveDirectory(String auditEventsArchiveDirectory) {
		this.auditEventsArchiveDirectory = auditEventsArchiveDirectory;
	}

	public String getMonitoringDirectory() {
		return monitoringDirectory;
	}

	public void setMonitoringDirectory(String monitoringDirectory) {
		this.monitoringDirectory = monitoringDirectory;
	}

	public String getReportMonitoringFactsDirectory() {
		return reportMonitoringFactsDirectory;
	}

	public void setReportMonitoringFactsDirectory(
			String reportMonitoringFactsDirectory) {
		this.reportMonitoringFactsDirectory = reportMonitoringFactsDirectory;
	}

	public String getAuditEventIndex() {
		return auditEventIndex;
	}

	public void setAuditEventIndex(String auditEventIndex) {
		this.auditEventIndex = auditEventIndex;
	}

	public String getAuditEventArchiveIndex() {
		return auditEventArchiveIndex;
	}

	public void setAuditEventArchiveIndex(String auditEventArchiveIndex) {
		this.auditEventArchiveIndex = auditEventArchiveIndex;
	}

	public String getReportMonitoringFactIndex() {
		return reportMonitoringFactIndex;
	}

	public void setReportMonitoringFactIndex(String reportMonitoringFactIndex) {
		this.reportMonitoringFactIndex = reportMonitoringFactIndex;
	}

	public ObjectSerializer getSerializer() {
		return serializer;
	}

	public void setSerializer(ObjectSerializer serializer) {
		this.serializer = serializer;
	}
	
	public ResourceFactory getClientClassFactory() {
		return clientClassFactory;
	}

	public void setClientClassFactory(ResourceFactory clientClassFactory) {
		this.clientClassFactory = clientClassFactory;
	}	
	
	public AuditEventsImportHandler getAuditEventsImportHandler() {
		return auditEventsImportHandler;
	}	
	
}
