/*
 * Exports audit events as numbered XML files under the audit directory, doing live events first
 * and then archived ones, but only when the include parameter is set. process() creates the audit
 * directory and asks the audit service for each source's count. It pages through a source with
 * processAuditEvents only when that count is positive. Each event in a page is converted to a bean
 * and serialized to its own file. Once a source is drained, its total is appended to the export
 * index under an element name taken from the configuration.
 */
package com.brirenex.ji.logging.audit.export;

import com.brirenex.jasperserver.api.logging.audit.domain.AuditEvent;
import com.brirenex.jasperserver.export.modules.BaseExporterModule;
import com.brirenex.ji.logging.audit.export.beans.AuditEventBean;

import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.dom4j.Element;

public class AuditEventsExporter extends BaseExporterModule {
    private static final Logger log = LogManager.getLogger(AuditEventsExporter.class);

    private String includeAuditEvents;
    private AuditModuleConfiguration auditModuleConfiguration;
    /**
     * Passed as the maximum-results argument of every page fetch from the audit service.
     */
    private int maxAuditEventsPerIteration;

    public void setIncludeAuditEvents(String includeAuditEvents) {
        this.includeAuditEvents = includeAuditEvents;
    }

    public void setAuditModuleConfiguration(AuditModuleConfiguration auditModuleConfiguration) {
        this.auditModuleConfiguration = auditModuleConfiguration;
    }

    public void setMaxAuditEventsPerIteration(int maxAuditEventsPerIteration) {
        this.maxAuditEventsPerIteration = maxAuditEventsPerIteration;
    }

    @Override
    protected boolean isToProcess() {
        return hasParameter(includeAuditEvents);
    }

    private boolean hasAuditEvents(boolean fromArchive) {
        return auditModuleConfiguration.getAuditService().getAuditEventCount(fromArchive) > 0;
    }

    @Override
    public void process() {
        // Repeats the isToProcess check, so calling process() directly still does nothing unless
        // the parameter is present.
        if (hasParameter(includeAuditEvents)) {
            mkdir(auditModuleConfiguration.getAuditDirectory());

            // The false and true passes write into different subdirectories and index entries, so
            // each source is exported and counted on its own.
            if (hasAuditEvents(false)) {
                processAuditEvents(false);
            }
            if (hasAuditEvents(true)) {
                processAuditEvents(true);
            }
        }
    }

    /**
     * Appends one child element with the given name and text to the shared index element;
     * processAuditEvents calls it once per exported source.
     */
    protected void addIndexEntry(String elementName, String elementValue) {
        Element indexElement = getIndexElement();
        Element tenantElement = indexElement.addElement(elementName);
        tenantElement.addText(elementValue);
    }

    private void processAuditEvents(boolean fromArchive) {
        log.debug("Process audit events, from archive: {}", fromArchive);
        // The target directory is the audit directory, a slash, then the live or archive
        // subdirectory, e.g. "audit" and "events" give "audit/events".
        String dir = auditModuleConfiguration.getAuditDirectory() + "/";
        String index;
        if (fromArchive) {
            dir += auditModuleConfiguration.getAuditEventsArchiveDirectory();
            index = auditModuleConfiguration.getAuditEventArchiveIndex();
        } else {
            dir += auditModuleConfiguration.getAuditEventsDirectory();
            index = auditModuleConfiguration.getAuditEventIndex();
        }
        mkdir(dir);

        // counter runs across all pages, so file names never repeat within a source: pages of 100,
        // 100 and 50 events produce 1.xml through 250.xml.
        long counter = 0;
        int firstResult = 0;
        List<AuditEvent> auditEventBuffer = auditModuleConfiguration.getAuditService()
                .getAllAuditEvents(firstResult, maxAuditEventsPerIteration, fromArchive);
        while (!auditEventBuffer.isEmpty()) {
            String msg = "Exporting next " + auditEventBuffer.size() + " auditEvents" +
                    (fromArchive ? " from events archive" : "");
            commandOut.info(msg);
            log.debug(msg);
            for (AuditEvent auditEvent : auditEventBuffer) {
                counter++;
                processAuditEvent(auditEvent, counter, dir);
            }
            // The offset advances by the number of rows actually returned, and the loop ends only
            // when a fetch comes back empty, so a short last page is followed by one more query.
            firstResult += auditEventBuffer.size();
            auditEventBuffer = auditModuleConfiguration.getAuditService()
                    .getAllAuditEvents(firstResult, maxAuditEventsPerIteration, fromArchive);
        }
        String msg = counter + " audit events" + (fromArchive ? " from events archive" : "") +
                " have been exported successfully";
        commandOut.info(msg);
        log.debug(msg);
        // Records the source's total as decimal text; it is written even if the first fetch
        // already returned nothing and counter is 0.
        addIndexEntry(index, String.valueOf(counter));
    }

    /**
     * The file base name is the running counter alone.
     */
    private String getAuditEventName(AuditEvent auditEvent, long counter) {
        return String.valueOf(counter);
    }

    /**
     * Converts the domain event into its bean form, then writes it as <counter>.xml into dir with
     * the configured serializer.
     */
    private void processAuditEvent(AuditEvent auditEvent, long counter, String dir) {
        AuditEventBean auditEventBean = new AuditEventBean();
        auditEventBean.convertFrom(auditEvent);
        serialize(auditEventBean, dir, getAuditEventName(auditEvent, counter) + ".xml",
                auditModuleConfiguration.getSerializer());
    }
}
