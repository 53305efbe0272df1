/*
 * Stand-in for com.brirenex.jasperserver.dto.logcapture.LogFilterParameters,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.dto.logcapture;

/**
 * What a log collector records: one user, one session, one resource.
 */
public class LogFilterParameters {
    private String userId;
    private String sessionId;
    private ResourceAndSnapshotFilter resourceAndSnapshotFilter;

    public LogFilterParameters() {
    }

    public LogFilterParameters(LogFilterParameters source) {
        userId = source.userId;
        sessionId = source.sessionId;
        if (source.resourceAndSnapshotFilter != null) {
            resourceAndSnapshotFilter = new ResourceAndSnapshotFilter()
                    .setResourceUri(source.resourceAndSnapshotFilter.getResourceUri())
                    .setIncludeDataSnapshots(source.resourceAndSnapshotFilter.getIncludeDataSnapshots());
        }
    }

    public String getUserId() {
        return userId;
    }

    public LogFilterParameters setUserId(String userId) {
        this.userId = userId;
        return this;
    }

    public String getSessionId() {
        return sessionId;
    }

    public LogFilterParameters setSessionId(String sessionId) {
        this.sessionId = sessionId;
        return this;
    }

    public ResourceAndSnapshotFilter getResourceAndSnapshotFilter() {
        return resourceAndSnapshotFilter;
    }

    public LogFilterParameters setResourceAndSnapshotFilter(ResourceAndSnapshotFilter resourceAndSnapshotFilter) {
        this.resourceAndSnapshotFilter = resourceAndSnapshotFilter;
        return this;
    }
}
