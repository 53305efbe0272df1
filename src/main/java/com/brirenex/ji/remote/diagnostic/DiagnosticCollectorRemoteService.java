/*
 * Exposes diagnostic log collectors to remote callers: creating, reading, updating, zipping and
 * deleting them through the collector service, and managing the export task that packages each
 * collector's data. Checked file and XML failures become ErrorDescriptorException with an error
 * code, a message and a detail parameter. At startup it stops collectors left running and creates
 * export tasks for them. Zipping or deleting a collector first finishes that collector's export
 * task.
 */
package com.brirenex.ji.remote.diagnostic;

import com.brirenex.jasperserver.api.ErrorDescriptorException;
import com.brirenex.jasperserver.dto.common.ErrorDescriptor;
import com.brirenex.jasperserver.dto.logcapture.CollectorSettings;
import com.brirenex.jasperserver.remote.exception.NoSuchTaskException;
import com.brirenex.ji.diagnostic.DiagnosticCollectorService;
import com.brirenex.ji.diagnostic.FilePathHelper;
import com.brirenex.ji.diagnostic.Status;
import com.brirenex.ji.diagnostic.ZipArchivator;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.PostConstruct;
import javax.annotation.Resource;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Response;
import javax.xml.bind.JAXBException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class DiagnosticCollectorRemoteService {

    private static Logger LOG = LoggerFactory.getLogger(DiagnosticCollectorRemoteService.class);

    @Resource
    private DiagnosticCollectorService diagnosticCollectorService;
    @Resource
    private ZipArchivator zipArchivator;
    @Resource
    private FilePathHelper filePathHelper;
    @Resource
    private DiagnosticResourceExporter diagnosticResourceExporter;

    /**
     * Runs once after injection. Collectors persisted as RUNNING or SHUTTING_DOWN (matched
     * case-insensitively) are stopped and given an export task. Every collector's name, stopped or
     * not, is registered with the collector service.
     */
    @PostConstruct
    public void init() {
        // stop all collectors found in RUNNING and SHUTTING_DOWN states
        List<CollectorSettings> collectorSettingsList = diagnosticCollectorService.readCollectorSettingsFromFileSystem();
        for (CollectorSettings collectorSettings : collectorSettingsList) {
            String status = collectorSettings.getStatus();
            //if running, stopping
            if (Status.RUNNING.name().equalsIgnoreCase(status) || Status.SHUTTING_DOWN.name().equalsIgnoreCase(status)) {
                try {
                    // stop collector
                    diagnosticCollectorService.stop(collectorSettings.getId());
                    // create export task for this collector
                    diagnosticResourceExporter.createNewTask(collectorSettings);
                } catch (JAXBException e) {
                    // A settings write failure is only logged, so startup goes on with the
                    // remaining collectors, and this collector's name is still registered below.
                    LOG.error("Collector stopping error. Export task not created. Failed to update CollectorSettings.xml file for collector id=" +
                            collectorSettings.getId());
                }
            }
            diagnosticCollectorService.addCollectorName(collectorSettings.getName());
        }
    }

    public CollectorSettings createCollector(CollectorSettings collectorSettings) {
        try {
            // Any exception from creation, not only an I/O failure, is reported as
            // diagnostic.io.error with the exception message as its parameter.
            return diagnosticCollectorService.create(collectorSettings);
        } catch (Exception e) {
            throw new ErrorDescriptorException(new ErrorDescriptor()
                    .setErrorCode("diagnostic.io.error")
                    .setMessage("Can't read or write diagnostic content")
                    .setParameters(e.getMessage()));
        }
    }

    public CollectorSettings getCollector(String id) {
        return diagnosticCollectorService.collectorSettings(id);
    }

    public List<CollectorSettings> getCollectors() {
        return diagnosticCollectorService.readCollectorSettingsFromFileSystem();
    }

    /**
     * Returns the collector's ZIP file in the archivator folder, named after the collector: a
     * collector named "net" gives folder/net.zip. The file's existence is not checked here.
     */
    public File zipCollector(String id) {
        CollectorSettings collectorSettings = diagnosticCollectorService.collectorSettings(id);
        String taskId = diagnosticResourceExporter.getExportTaskId(id);
        // An export task whose state is "failed" stops the request before the task is finished. A
        // missing or empty task id skips this check.
        if (taskId != null && taskId.length() > 0) {
            String state = diagnosticResourceExporter.getStateOfTheTask(taskId);
            if ("failed".equalsIgnoreCase(state)) {
                throw new ErrorDescriptorException(new ErrorDescriptor()
                        .setErrorCode("diagnostic.io.error")
                        .setMessage("Can't read or write diagnostic content")
                        .setParameters("File permission denied. "));
            }
        }
        String dirName = zipArchivator.getFolder().getAbsolutePath();
        String fileName = collectorSettings.getName() + ".zip";
        String path = filePathHelper.join(dirName, fileName);
        File diagnosticDataZip = new File(path);
        try {
            // The file is returned only if finishing the export task succeeds. A missing task
            // becomes diagnostic.content.export.error.
            diagnosticResourceExporter.finishExportTask(id);
            return diagnosticDataZip;
        } catch (NoSuchTaskException e) {
            throw new ErrorDescriptorException(new ErrorDescriptor()
                    .setErrorCode("diagnostic.content.export.error")
                    .setMessage("Can't prepare diagnostic content to export")
                    .setParameters("Export task not found for collectorId=" + id));
        }
    }

    public File zipAllCollectors() {
        File zip = null;
        try {
            zip = zipArchivator.zipOfZips();
        } catch (IOException e) {
            throw new ErrorDescriptorException(new ErrorDescriptor()
                    .setErrorCode("diagnostic.io.error")
                    .setMessage("Can't read or write diagnostic content")
                    .setParameters("Failed to create ZIP of ZIPs of diagnostic data"));
        }
        // A null archive is answered with 404 rather than an empty file.
        if (zip == null) {
            throw new WebApplicationException(Response.Status.NOT_FOUND);
        }
        return zip;
    }

    /**
     * Saves the settings first, and reports each checked failure with its own parameter text.
     */
    public void updateCollector(String id, CollectorSettings collectorSettings) {
        try {
            diagnosticCollectorService.update(id, collectorSettings);
        } catch (IOException e) {
            throw new ErrorDescriptorException(new ErrorDescriptor()
                    .setErrorCode("diagnostic.io.error")
                    .setMessage("Can't read or write diagnostic content")
                    .setParameters("Failed to start log4j Appender"));
        } catch (JAXBException e) {
            throw new ErrorDescriptorException(new ErrorDescriptor()
                    .setErrorCode("diagnostic.io.error")
                    .setMessage("Can't read or write diagnostic content")
                    .setParameters("Failed to update collectorSettings.xml"));
        }
        // if collector has to be stopped
        // let's create export task for it
        if (Status.STOPPED.name().equalsIgnoreCase(collectorSettings.getStatus())) {
            // This changes the caller's object to SHUTTING_DOWN. The exporter receives a new
            // CollectorSettings built from it, not the caller's instance.
            collectorSettings.setStatus(Status.SHUTTING_DOWN.name());
            try {
                diagnosticResourceExporter.createNewTask(new CollectorSettings(collectorSettings));
                // give the executor service time to finish the task
                try {
                    // The fixed 1500 ms wait gives the export task time to run before its state is
                    // read. A task still running at that point is not reported as failed.
                    Thread.sleep(1500);
                } catch (InterruptedException e) {
                    // On interruption the flag is restored and the method returns without reading
                    // the task state, so the caller sees success.
                    Thread.currentThread().interrupt();
                    return;
                }
                // getting task state
                String taskId = diagnosticResourceExporter.getExportTaskId(id);
                String state = diagnosticResourceExporter.getStateOfTheTask(taskId);
                if ("failed".equalsIgnoreCase(state)) {
                    throw new ErrorDescriptorException(new ErrorDescriptor()
                            .setErrorCode("diagnostic.io.error")
                            .setMessage("Can't read or write diagnostic content")
                            .setParameters("File permission denied. "));
                }
            } catch (JAXBException e) {
                throw new ErrorDescriptorException(new ErrorDescriptor()
                        .setErrorCode("diagnostic.io.error")
                        .setMessage("Can't read or write diagnostic content")
                        .setParameters("Export task not created. Failed to update CollectorSettings.xml file for collector id=" + id));
            }
        }
    }

    /**
     * The export task is finished before the collector is deleted. If no task exists, the
     * exception is thrown before the delete runs, so the collector stays.
     */
    public void deleteCollector(String id) {
        try {
            diagnosticResourceExporter.finishExportTask(id);
            diagnosticCollectorService.delete(id);
        } catch (NoSuchTaskException e) {
            throw new ErrorDescriptorException(new ErrorDescriptor()
                    .setErrorCode("diagnostic.content.export.error")
                    .setMessage("Can't prepare diagnostic content to export")
                    .setParameters("Export task not found for collectorId=" + id));
        } catch (IOException e) {
            throw new ErrorDescriptorException(new ErrorDescriptor()
                    .setErrorCode("diagnostic.io.error")
                    .setMessage("Can't read or write diagnostic content")
                    .setParameters("Failed to delete diagnostics ZIP for collector id=" + id));
        } catch (JAXBException e) {
            throw new ErrorDescriptorException(new ErrorDescriptor()
                    .setErrorCode("diagnostic.io.error")
                    .setMessage("Can't read or write diagnostic content")
                    .setParameters("Failed to stop collector. Can't update collectorSettings.xml file. id=" + id));
        }
    }

    /**
     * Unlike deleteCollector, a missing export task does not stop deletion. It is recorded in the
     * returned map under the collector's id, and all collectors are still deleted through the
     * service.
     */
    public Map<String,String> deleteAllCollectors() {
        List<CollectorSettings> collectors = diagnosticCollectorService.readCollectorSettingsFromFileSystem();
        Map<String,String> collectorsHavingProblemsOnDelete = new HashMap<>();
        for (CollectorSettings collector : collectors) {
            try {
                diagnosticResourceExporter.finishExportTask(collector.getId());
            } catch (NoSuchTaskException e) {
                collectorsHavingProblemsOnDelete.put(collector.getId(), "No such export task");
            }
        }
        try {
            // The service's own problem entries are merged in and overwrite a missing-task entry
            // with the same id. On JAXBException the error is only logged, so the map then holds
            // just the missing-task entries.
            collectorsHavingProblemsOnDelete.putAll(diagnosticCollectorService.delete());
        } catch (JAXBException e) {
            LOG.error("Error deleting collectors. Some collectors were not deleted.", e);
        }
        return collectorsHavingProblemsOnDelete;
    }
}
