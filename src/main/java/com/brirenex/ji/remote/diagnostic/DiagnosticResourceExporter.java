/*
 * Starts and tracks the asynchronous export that runs when a diagnostic collector is stopped,
 * keyed by collector id. createNewTask builds a DiagnosticShutDownTask, persists the collector as
 * SHUTTING_DOWN, starts the task through the task manager and records the collector id to task id
 * pair in a shared synchronized map. The running task calls back into getExportTaskId and
 * writeExportZipToFolder to copy its own finished result into the collector's folder as
 * export.zip. finishExportTask releases the task in the manager and drops the mapping.
 */
package com.brirenex.ji.remote.diagnostic;

import com.brirenex.jasperserver.api.common.crypto.CipherFactory;
import com.brirenex.jasperserver.api.common.crypto.DiagnosticDataCipherer;
import com.brirenex.jasperserver.api.security.encryption.PlainCipher;
import com.brirenex.jasperserver.dto.importexport.State;
import com.brirenex.jasperserver.dto.logcapture.CollectorSettings;
import com.brirenex.jasperserver.dto.logcapture.ResourceAndSnapshotFilter;
import com.brirenex.jasperserver.export.service.ImportExportService;
import com.brirenex.jasperserver.remote.exception.NoSuchTaskException;
import com.brirenex.jasperserver.remote.exception.NotReadyResultException;
import com.brirenex.jasperserver.remote.services.async.ImportExportTask;
import com.brirenex.jasperserver.remote.services.async.TasksManager;
import com.brirenex.ji.diagnostic.DiagnosticCollectorService;
import com.brirenex.ji.diagnostic.FilePathHelper;
import com.brirenex.ji.diagnostic.Status;
import com.brirenex.ji.diagnostic.ZipArchivator;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.annotation.Resource;
import javax.xml.bind.JAXBException;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.BeanCreationException;
import org.springframework.context.MessageSource;
import org.springframework.stereotype.Component;

@Component
public class DiagnosticResourceExporter {
    private static final Logger LOG = LoggerFactory.getLogger(DiagnosticResourceExporter.class);
    /**
     * Shared between request threads and running tasks. It holds one task id per collector id, and
     * a new task for the same collector replaces the earlier entry.
     */
    private final Map<String, String> collectorIdToExportTaskIdMap = Collections
            .synchronizedMap(new HashMap<String, String>());
    @Resource
    private ImportExportService importExportService;
    @Resource
    private TasksManager basicTaskManager;
    @Resource(name = "messageSource")
    private MessageSource messageSource;
    @Resource
    private DiagnosticCollectorService diagnosticCollectorService;
    @Resource
    private FilePathHelper filePathHelper;
    @Resource
    private ZipArchivator zipArchivator;

    @Resource
    private AuthenticationHelper authenticationHelper;

    /**
     * The leading "&" asks Spring for the factory bean that produces diagnosticDataCipherer rather
     * than the bean it produces.
     */
    @Resource(name = "&diagnosticDataCipherer")
    private CipherFactory cipherFactory;

    private DiagnosticDataCipherer diagnosticDataCipherer;

    /**
     * Injected as the general PlainCipher type and narrowed here, so a cipher of any other type
     * fails bean creation at startup rather than when a task is built.
     */
    @Resource(name = "diagnosticDataCipherer")
    public void setDiagnosticDataCipherer(PlainCipher cipherer){
        if(cipherer instanceof DiagnosticDataCipherer)
            diagnosticDataCipherer = (DiagnosticDataCipherer)cipherer;
        else
            throw new BeanCreationException(String.format("Invalid cipher implementation was provided. Expecting %s",DiagnosticDataCipherer.class.getCanonicalName()));
    }

    /**
     * Requires getLogFilterParameters() to be non-null. The collector is marked SHUTTING_DOWN and
     * persisted before the task starts, so the task's STOPPED is written last, and it is mapped to
     * the task id before the task can look the mapping up to find its own result. Returns the
     * task id.
     */
    public String createNewTask(CollectorSettings collectorSettings) throws JAXBException {
        // getLogFilterParameters() must be non-null. A missing resource filter still yields a list
        // with one null URI, not an empty list.
        ResourceAndSnapshotFilter resourceAndSnapshotFilter = collectorSettings.getLogFilterParameters().getResourceAndSnapshotFilter();
        final String resourceUri = resourceAndSnapshotFilter != null ? resourceAndSnapshotFilter.getResourceUri() : null;
        // Anonymous ArrayList subclass filled by an instance initializer, which is why resourceUri
        // has to be final.
        ArrayList<String> resourceUris = new ArrayList<String>() {{
            add(resourceUri);
        }};

        DiagnosticShutDownTask diagnosticShutDownTask = new DiagnosticShutDownTask(resourceUris,
                collectorSettings,diagnosticCollectorService,zipArchivator,filePathHelper,this,authenticationHelper,diagnosticDataCipherer,cipherFactory);
        diagnosticShutDownTask.setService(importExportService);
        diagnosticShutDownTask.setMessageSource(messageSource);

        collectorSettings.setStatus(Status.SHUTTING_DOWN.name());

        diagnosticCollectorService.writeCollectorSettingsToFileSystem(collectorSettings);

        final State state;
        // The task's lookup of its id (a get on the synchronized map) waits until the id is mapped.
        synchronized (collectorIdToExportTaskIdMap) {
            // startTask returns the task's initial State. Its id is the handle that callers poll
            // and pass to writeExportZipToFolder.
            state = basicTaskManager.startTask(new ImportExportTask(diagnosticShutDownTask));
            collectorIdToExportTaskIdMap.put(collectorSettings.getId(), state.getId());
        }

        return state.getId();
    }

    /**
     * Callers compare this phase text directly; writeExportZipToFolder accepts only "finished".
     */
    public String getStateOfTheTask(String taskId) {
        State state = basicTaskManager.getTaskState(taskId);
        return state.getPhase();
    }

    /**
     * Any phase other than "finished", including "failed", throws NotReadyResultException. The
     * task result is cast to InputStream, so the export must leave a stream as its result.
     */
    public void writeExportZipToFolder(String taskId, String destinationFolder) {
        if (!"finished".equals(getStateOfTheTask(taskId))){
            throw new NotReadyResultException("Export has not been finished");
        }

        InputStream is = (InputStream) basicTaskManager.getTask(taskId).getResult();

        writeIntoFile(is, destinationFolder);
    }

    /**
     * A collector with no mapped id, or a blank one, is a no-op. The mapping is removed only after
     * finishTask succeeds; a NoSuchTaskException is logged and rethrown with the mapping left in
     * place.
     */
    public void finishExportTask(String collectorId) {
        try {
            String taskId = collectorIdToExportTaskIdMap.get(collectorId);
            if (StringUtils.isNotBlank(taskId)) {
                basicTaskManager.finishTask(taskId);
                removeExportTaskId(collectorId);
            }
        } catch (NoSuchTaskException e) {
            LOG.error(String.format("Export task not found. %s", e.getMessage()));
            throw e;
        }
    }

    public String getExportTaskId(String collectorId) {
        return collectorIdToExportTaskIdMap.get(collectorId);
    }

    private void removeExportTaskId(String collectorId) {
        collectorIdToExportTaskIdMap.remove(collectorId);
    }

    /**
     * Copies the stream into destinationFolder/export.zip in 2048-byte chunks. If createNewFile
     * returns false because the file exists, control goes to the same IOException branch, which
     * logs and returns without rethrowing. The input stream is closed in every path.
     */
    private void writeIntoFile(InputStream inputStream, String destinationFolderName) {
        String exportFileName = "export.zip";

        File exportFile = new File(destinationFolderName, exportFileName);
        BufferedOutputStream bos = null;
        try {
            if (exportFile.createNewFile()) {
                FileOutputStream fos = new FileOutputStream(exportFile);
                bos = new BufferedOutputStream(fos);

                byte[] buffer = new byte[2048];
                int n;
                // read returns -1 at end of stream; a zero-byte read writes nothing and reads
                // again.
                while ((n = inputStream.read(buffer)) > -1) {
                    if (n == 0) {
                        continue;
                    }
                    bos.write(buffer, 0, n);
                }
            } else {
                throw new IOException();
            }
        } catch (IOException e) {
            LOG.error(String.format("Failed to create file: %s", exportFileName));
        } finally {
            // The input is closed before the output, so a failure closing the input skips
            // bos.close().
            try {
                inputStream.close();
                if (bos != null) {
                    bos.close();
                }
            } catch (IOException e) {
                LOG.error("Failed to close stream");
            }
        }
    }
}
