/*
 * Stand-in for com.brirenex.jasperserver.dto.logcapture.ResourceAndSnapshotFilter,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.dto.logcapture;

/**
 * Limits a log collector to one resource, and tells whether data snapshots are exported.
 */
public class ResourceAndSnapshotFilter {
    private String resourceUri;
    private Boolean includeDataSnapshots;

    public String getResourceUri() {
        return resourceUri;
    }

    public ResourceAndSnapshotFilter setResourceUri(String resourceUri) {
        this.resourceUri = resourceUri;
        return this;
    }

    public Boolean getIncludeDataSnapshots() {
        return includeDataSnapshots;
    }

    public ResourceAndSnapshotFilter setIncludeDataSnapshots(Boolean includeDataSnapshots) {
        this.includeDataSnapshots = includeDataSnapshots;
        return this;
    }

    public boolean resourceUriMatch(String uri) {
        return resourceUri != null && resourceUri.equals(uri);
    }

    public boolean exportDatasnapshotEnabled() {
        return Boolean.TRUE.equals(includeDataSnapshots);
    }
}
