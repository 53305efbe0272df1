/*
 * Exports report monitoring facts as numbered XML files under the monitoring directory when the
 * include parameter is set. process() creates the monitoring directory and checks the fact count
 * through the audit service. When that count is positive, processReportMonitoringFacts fetches
 * facts page by page with a growing offset. Each fact is converted to a bean and serialized to its
 * own file. The final total is appended to the export index under the configured element name.
 */
package com.brirenex.ji.logging.audit.export;

import com.brirenex.jasperserver.api.logging.audit.domain.ReportMonitoringFact;
import com.brirenex.jasperserver.export.modules.BaseExporterModule;
import com.brirenex.ji.logging.audit.export.beans.ReportMonitoringFactBean;

import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.dom4j.Element;

public class ReportMonitoringFactsExporter extends BaseExporterModule {
    private static final Logger log = LogManager.getLogger(ReportMonitoringFactsExporter.class);

    private String includeMonitoringEvents;
    private AuditModuleConfiguration auditModuleConfiguration;
    /**
     * Page size used as the maximum-results argument of each fetch.
     */
    private int maxReportMonitoringFactsPerIteration;

    public void setIncludeMonitoringEvents(String includeMonitoringEvents) {
        this.includeMonitoringEvents = includeMonitoringEvents;
    }

    public void setAuditModuleConfiguration(AuditModuleConfiguration auditModuleConfiguration) {
        this.auditModuleConfiguration = auditModuleConfiguration;
    }

    public void setMaxReportMonitoringFactsPerIteration(int maxReportMonitoringFactsPerIteration) {
        this.maxReportMonitoringFactsPerIteration = maxReportMonitoringFactsPerIteration;
    }

    @Override
    protected boolean isToProcess() {
        return hasParameter(includeMonitoringEvents);
    }

    private boolean hasReportMonitoringFacts() {
        return auditModuleConfiguration.getAuditService().getReportMonitoringFactCount() > 0;
    }

    @Override
    public void process() {
        // Checks the same parameter as isToProcess, so a direct call to process() also does
        // nothing unless the parameter is present.
        if (hasParameter(includeMonitoringEvents)) {
            mkdir(auditModuleConfiguration.getMonitoringDirectory());
            // Without any facts no subdirectory is created and no index entry is added; only the
            // monitoring directory exists.
            if (hasReportMonitoringFacts()) {
                processReportMonitoringFacts();
            }
        }
    }

    /**
     * Adds one child element carrying the given text to the shared index element; it is used once
     * per export, with the fact count.
     */
    protected void addIndexEntry(String elementName, String elementValue) {
        Element indexElement = getIndexElement();
        Element tenantElement = indexElement.addElement(elementName);
        tenantElement.addText(elementValue);
    }

    private void processReportMonitoringFacts() {
        log.debug("Process report monitoring facts");

        // Builds the monitoring directory, a slash and the facts subdirectory, e.g. "monitoring"
        // and "facts" give "monitoring/facts".
        String dir = auditModuleConfiguration.getMonitoringDirectory() + "/";
        dir += auditModuleConfiguration.getReportMonitoringFactsDirectory();

        String index = auditModuleConfiguration.getReportMonitoringFactIndex();

        mkdir(dir);

        // counter is shared across pages so file names keep climbing: with a page size of 50 and
        // 120 facts, the pages of 50, 50 and 20 yield 1.xml to 120.xml.
        long counter = 0;
        int firstResult = 0;
        List<ReportMonitoringFact> reportMonitoringFactsBuffer = auditModuleConfiguration.getAuditService()
                .getAllReportMonitoringFacts(firstResult, maxReportMonitoringFactsPerIteration);
        while (!reportMonitoringFactsBuffer.isEmpty()) {
            String msg = "Exporting next " + reportMonitoringFactsBuffer.size() + " reportMonitoringFacts";
            commandOut.info(msg);
            log.debug(msg);
            for (ReportMonitoringFact reportMonitoringFact : reportMonitoringFactsBuffer) {
                counter++;
                processReportMonitoringFact(reportMonitoringFact, counter, dir);
            }
            // The offset moves by the rows actually returned; iteration stops only on an empty
            // page, which costs one extra query after a short final page.
            firstResult += reportMonitoringFactsBuffer.size();
            reportMonitoringFactsBuffer = auditModuleConfiguration.getAuditService()
                    .getAllReportMonitoringFacts(firstResult, maxReportMonitoringFactsPerIteration);
        }
        String msg = counter + " report monitoring facts have been exported successfully";
        commandOut.info(msg);
        log.debug(msg);
        // The total goes into the index as decimal text, even when it is 0 because the first fetch
        // returned nothing.
        addIndexEntry(index, String.valueOf(counter));
    }

    /**
     * Only the counter forms the file base name.
     */
    private String getReportMonitoringFactName(ReportMonitoringFact reportMonitoringFact, long counter) {
        return String.valueOf(counter);
    }

    /**
     * Converts the fact to its bean and writes it as <counter>.xml in dir using the configured
     * serializer.
     */
    private void processReportMonitoringFact(ReportMonitoringFact reportMonitoringFact, long counter, String dir) {
        ReportMonitoringFactBean reportMonitoringFactBean = new ReportMonitoringFactBean();
        reportMonitoringFactBean.convertFrom(reportMonitoringFact);
        serialize(reportMonitoringFactBean, dir, getReportMonitoringFactName(reportMonitoringFact, counter) + ".xml",
                auditModuleConfiguration.getSerializer());
    }
}
