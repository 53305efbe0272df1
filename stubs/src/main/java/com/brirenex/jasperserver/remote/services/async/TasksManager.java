/*
 * Stand-in for com.brirenex.jasperserver.remote.services.async.TasksManager,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.remote.services.async;

import com.brirenex.jasperserver.dto.importexport.State;

public interface TasksManager {

    State startTask(ImportExportTask task);

    State getTaskState(String taskId);

    ImportExportTask getTask(String taskId);

    void finishTask(String taskId);
}
