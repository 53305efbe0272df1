/*
 * Runs as the export task that DiagnosticResourceExporter starts to finish stopping a diagnostic
 * collector. When export is enabled, it runs the base export, logging in as superuser only if no
 * authentication is present, and then has the exporter write the finished export into the
 * collector's logs folder. It then marks the collector STOPPED, records the key id when encryption
 * is allowed, persists the settings, optionally encrypts the folder and zips it. Any exception
 * deletes the collector zip and marks the task state failed.
 */
package com.brirenex.ji.remote.diagnostic;

import com.brirenex.jasperserver.api.common.crypto.CipherFactory;
import com.brirenex.jasperserver.api.common.crypto.DiagnosticDataCipherer;
import com.brirenex.jasperserver.api.common.crypto.Hexer;
import com.brirenex.jasperserver.dto.logcapture.CollectorSettings;
import com.brirenex.jasperserver.remote.services.async.ExportRunnable;
import com.brirenex.ji.diagnostic.DiagnosticCollectorService;
import com.brirenex.ji.diagnostic.FilePathHelper;
import com.brirenex.ji.diagnostic.Status;
import com.brirenex.ji.diagnostic.ZipArchivator;

import java.util.HashMap;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;

public class DiagnosticShutDownTask extends ExportRunnable {
    private static final Logger LOG = LoggerFactory.getLogger(DiagnosticShutDownTask.class);
    private CollectorSettings collectorSettings;
    private DiagnosticCollectorService diagnosticCollectorService;
    private ZipArchivator zipArchivator;
    private FilePathHelper filePathHelper;
    private DiagnosticResourceExporter diagnosticResourceExporter;
    private AuthenticationHelper authenticationHelper;
    private DiagnosticDataCipherer cipher;
    private CipherFactory cipherFactory;

    public DiagnosticShutDownTask(List<String> resourceUris, final CollectorSettings collectorSettings, DiagnosticCollectorService diagnosticCollectorService,
                                  ZipArchivator zipArchivator, FilePathHelper filePathHelper, DiagnosticResourceExporter diagnosticResourceExporter, AuthenticationHelper authenticationHelper, final DiagnosticDataCipherer cipher, CipherFactory cipherFactory) {
        // Export options for the base runnable: a diagnostic flag, the cipher key's encoded bytes
        // as a hex string, and the key's UUID.
        super(new HashMap<String, String>() {{
            put("diagnostic", Boolean.TRUE.toString());
            put("secret-key", Hexer.stringify(cipher.getKey().getEncoded()));
            put("keyuuid", cipher.getKeyUuid());
        }}, resourceUris, null, null, null);
        this.collectorSettings = collectorSettings;
        this.diagnosticCollectorService = diagnosticCollectorService;
        this.zipArchivator = zipArchivator;
        this.filePathHelper = filePathHelper;
        this.diagnosticResourceExporter = diagnosticResourceExporter;
        this.authenticationHelper = authenticationHelper;

        this.cipher=cipher;
        this.cipherFactory=cipherFactory;
    }

    @Override
    public void run() {
        String name = collectorSettings.getName();
        try {
            String collectorDataFolder = filePathHelper.logsFolderPath(name);
            if (collectorSettings.exportEnabled()) {
                // An existing caller authentication is reused. Otherwise a superuser login wraps
                // super.run(), and the finally logs out even if the export throws.
                Authentication auth = SecurityContextHolder.getContext().getAuthentication();
                if (auth != null){
                    super.run();
                }else {
                    try {
                        authenticationHelper.logInAsSuperuser();
                        super.run();
                    } finally {
                        authenticationHelper.logOutSuperUser();
                    }
                }
                // Reads this task's own id from the exporter's map, which createNewTask fills
                // under its lock. If the phase is not "finished" here, NotReadyResultException
                // falls into the catch below.
                diagnosticResourceExporter.writeExportZipToFolder(diagnosticResourceExporter
                        .getExportTaskId(collectorSettings.getId()), collectorDataFolder);
            }
            // STOPPED and the key alias are persisted before encryption and zipping, so the
            // settings already say STOPPED if either later step throws.
            collectorSettings.setStatus(Status.STOPPED.name());

            if (cipher.isAllowEncryption())
                collectorSettings.setKeyalias(cipher.getKeyUuid());

            diagnosticCollectorService.writeCollectorSettingsToFileSystem(collectorSettings);

            if (cipher.isAllowEncryption())
                cipher.encryptDiagnosticData(collectorDataFolder);

            // Zipping works on the same folder after the optional encryption step.
            zipArchivator.zipFolder(collectorDataFolder);
        } catch (Exception e) {
            LOG.error(String.format("Collector stopping error. Collector id=%s. Exception: %s",
                    collectorSettings.getId(), e.getMessage()));
            try {
                // Only a SecurityException from the delete is caught and logged. The finally still
                // marks the state failed with the localized export.failed message.
                zipArchivator.deleteCollectorZip(name);
            } catch (SecurityException securityException) {
                LOG.error("Failed to delete collector's zip: " + name, securityException);
            } finally {
                state.setPhase("failed");
                state.setMessage(localize("export.failed"));
            }
        }
    }

    public CollectorSettings getCollectorSettings() {
        return collectorSettings;
    }

    public void setCollectorSettings(CollectorSettings collectorSettings) {
        this.collectorSettings = collectorSettings;
    }
}
