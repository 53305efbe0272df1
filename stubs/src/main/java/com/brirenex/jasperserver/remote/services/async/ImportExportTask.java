/*
 * Stand-in for com.brirenex.jasperserver.remote.services.async.ImportExportTask,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.remote.services.async;

public class ImportExportTask {

    private final Runnable task;
    private Object result;

    public ImportExportTask(Runnable task) {
        this.task = task;
    }

    public Runnable getTask() {
        return task;
    }

    public Object getResult() {
        return result;
    }

    public void setResult(Object result) {
        this.result = result;
    }
}
