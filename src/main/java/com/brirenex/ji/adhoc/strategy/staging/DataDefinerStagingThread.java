/*
 * Runnable that stages one dataset: loadStagedDatasets submits one per found URI to its pool, and
 * run() passes that URI back to the service's loadStagedDataset.
 */
package com.brirenex.ji.adhoc.strategy.staging;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class DataDefinerStagingThread implements Runnable {

    private static Logger log = LogManager.getLogger(DataDefinerStagingThread.class);

    private DataDefinerStagingService dataDefinerStagingService;
    private String uri;

    /**
     * Constructs a task for loading a staged dataset from the given URI.
     */
    DataDefinerStagingThread(DataDefinerStagingService dataDefinerStagingService, String uri) {
        this.dataDefinerStagingService = dataDefinerStagingService;
        this.uri = uri;
    }

    public void run() {
        if (log.isDebugEnabled())
            log.debug("Load staged dataset from: " + uri);
        // Exceptions thrown by the service end this task only; other tasks in the pool keep
        // running.
        dataDefinerStagingService.loadStagedDataset(uri);
    }
}
