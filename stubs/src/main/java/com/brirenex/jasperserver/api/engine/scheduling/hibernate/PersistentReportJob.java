/*
 * Stand-in for com.brirenex.jasperserver.api.engine.scheduling.hibernate.PersistentReportJob,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into: a saved report job, kept in the
 * scheduling table of the embedded database (PersistentReportJob.hbm.xml).
 */
package com.brirenex.jasperserver.api.engine.scheduling.hibernate;

import com.brirenex.jasperserver.api.engine.scheduling.domain.ReportJobSource;

public class PersistentReportJob {

    private long id;
    private int version;
    private String label;
    private ReportJobSource source;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public int getVersion() {
        return version;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public ReportJobSource getSource() {
        return source;
    }

    public void setSource(ReportJobSource source) {
        this.source = source;
    }
}
