/*
 * Stand-in for com.brirenex.jasperserver.api.engine.jasperreports.service.DataSnapshotPersistResult,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.api.engine.jasperreports.service;

public class DataSnapshotPersistResult {

    private Long savedSnapshotId;
    private boolean changed;

    public Long getSavedSnapshotId() {
        return savedSnapshotId;
    }

    public void setSavedSnapshotId(Long savedSnapshotId) {
        this.savedSnapshotId = savedSnapshotId;
    }

    public boolean isChanged() {
        return changed;
    }

    public void setChanged(boolean changed) {
        this.changed = changed;
    }
}
