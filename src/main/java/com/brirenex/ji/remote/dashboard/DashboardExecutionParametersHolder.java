/*
 * Spring component that keeps pending export executions keyed by their id until they are claimed.
 * Both methods are synchronized because they share a plain HashMap.
 */
package com.brirenex.ji.remote.dashboard;

import com.brirenex.jasperserver.dto.dashboard.DashboardExportExecution;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import org.springframework.stereotype.Component;

@Component
public class DashboardExecutionParametersHolder implements Serializable {

    private Map<String, DashboardExportExecution> storage = new HashMap<String, DashboardExportExecution>();

    /**
     * Removes as it reads, so each job is handed out once; an unknown or already-claimed id gives
     * null.
     */
    public synchronized DashboardExportExecution getExportJob(String id) {
        return storage.remove(id);
    }

    public synchronized void putExportJob(DashboardExportExecution task) {
        storage.put(task.getId(), task);
    }

}
