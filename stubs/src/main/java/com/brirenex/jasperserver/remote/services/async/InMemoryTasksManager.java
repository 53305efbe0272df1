/*
 * Stand-in for the host server's asynchronous task manager (com.brirenex.jasperserver), the bean the parts name
 * basicTaskManager: runs each task on its own thread and keeps it, with its state, until it is finished.
 */
package com.brirenex.jasperserver.remote.services.async;

import com.brirenex.jasperserver.dto.importexport.State;
import com.brirenex.jasperserver.remote.exception.NoSuchTaskException;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * A task's state is its runnable's own (an ExportRunnable's) under a new id: "inprogress" while it runs, then
 * "finished", unless the task set another phase itself or failed.
 */
public class InMemoryTasksManager implements TasksManager {

    private final Map<String, ImportExportTask> tasks = new ConcurrentHashMap<String, ImportExportTask>();
    private final Map<String, State> states = new ConcurrentHashMap<String, State>();
    private final ExecutorService executor = Executors.newCachedThreadPool();

    public State startTask(final ImportExportTask task) {
        Runnable runnable = task.getTask();
        final State state = runnable instanceof ExportRunnable ? ((ExportRunnable) runnable).getState() : new State();
        state.setId(UUID.randomUUID().toString()).setPhase("inprogress");
        tasks.put(state.getId(), task);
        states.put(state.getId(), state);
        executor.execute(() -> {
            try {
                task.getTask().run();
                if ("inprogress".equals(state.getPhase())) {
                    state.setPhase("finished");
                }
            } catch (RuntimeException e) {
                state.setPhase("failed").setMessage(e.getMessage());
            }
        });
        return state;
    }

    public State getTaskState(String taskId) {
        State state = states.get(taskId);
        if (state == null) {
            throw new NoSuchTaskException(taskId);
        }
        return state;
    }

    public ImportExportTask getTask(String taskId) {
        ImportExportTask task = tasks.get(taskId);
        if (task == null) {
            throw new NoSuchTaskException(taskId);
        }
        return task;
    }

    public void finishTask(String taskId) {
        if (tasks.remove(taskId) == null) {
            throw new NoSuchTaskException(taskId);
        }
        states.remove(taskId);
    }

    public void destroy() {
        executor.shutdownNow();
    }
}
