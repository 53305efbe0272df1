/*
 * Answers the report engine's diagnostic queries by handing each check straight to an injected
 * DiagnosticCollectorService, which must be set through the setter before either query is called.
 */
package com.brirenex.ji.diagnostic;

import com.brirenex.jasperserver.api.engine.jasperreports.service.DiagnosticParametersWatcher;

public class DiagnosticParametersWatcherImpl implements DiagnosticParametersWatcher {
    private DiagnosticCollectorService diagnosticCollectorService;

    @Override
    public boolean isResourceUriWatched(String resourceUri) {
        // Whether a resource counts as watched is decided entirely by the collector service.
        return diagnosticCollectorService.containsResourceUri(resourceUri);
    }

    @Override
    public boolean isSnapshotExportEnabled(String reportUri) {
        return diagnosticCollectorService.exportSnapshotEnabled(reportUri);
    }

    public void setDiagnosticCollectorService(DiagnosticCollectorService diagnosticCollectorService) {
        this.diagnosticCollectorService = diagnosticCollectorService;
    }
}
