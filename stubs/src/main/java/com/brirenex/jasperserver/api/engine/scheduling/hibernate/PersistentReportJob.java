/*
 * Stand-in for com.brirenex.jasperserver.api.engine.scheduling.hibernate.PersistentReportJob,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into: a saved report job, kept in the
 * scheduling table of the embedded database (PersistentReportJob.hbm.xml), with the user who saved it.
 */
package com.brirenex.jasperserver.api.engine.scheduling.hibernate;

import com.brirenex.jasperserver.api.engine.scheduling.domain.ReportJobSource;
import com.brirenex.jasperserver.api.metadata.user.domain.impl.hibernate.RepoUser;

public class PersistentReportJob {

    private long id;
    private int version;
    private String label;
    private ReportJobSource source;
    private RepoUser owner;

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

    public RepoUser getOwner() {
        return owner;
    }

    public void setOwner(RepoUser owner) {
        this.owner = owner;
    }
}
