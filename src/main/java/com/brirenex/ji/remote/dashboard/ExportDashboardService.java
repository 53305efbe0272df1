package com.brirenex.ji.remote.dashboard;

import com.brirenex.jasperserver.api.common.domain.impl.ExecutionContextImpl;
import com.brirenex.jasperserver.api.metadata.common.service.RepositoryService;
import com.brirenex.jasperserver.api.metadata.user.domain.User;
import com.brirenex.jasperserver.api.metadata.user.domain.UserAndRoleConfiguration;
import com.brirenex.jasperserver.api.security.SystemLoggedInUserStorage;
import com.brirenex.jasperserver.dto.dashboard.DashboardExportExecution;
import com.brirenex.jasperserver.remote.exception.MandatoryParameterNotFoundException;
import com.brirenex.jasperserver.remote.exception.ResourceNotFoundException;
import com.brirenex.ji.dashboard.DashboardModelResource;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import javax.annotation.Resource;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.stereotype.Service;

/**
 * Dashboard export service.
 * Responsible for the following:
 * - export task creation
 * - tasks status tracking
 * - getting actual export task result
 */
@Service
@Scope(value = "session", proxyMode = ScopedProxyMode.TARGET_CLASS)
public class ExportDashboardService implements Serializable{
    /**
     * Static, so every session-scoped instance shares one pool and one driver utilizer. The cached
     * pool reuses idle threads and starts new ones when none are free.
     */
    private static ExecutorService executor= Executors.newCachedThreadPool();
    private static DriverUtilizer driverUtilizer = new DriverUtilizer();

    public static final String EXECUTION_ID_PARAM = "_dashboardExportExecutionID";
    public static final String REFERENCE_WIDTH_PARAM = "dashboardReferenceWidth";
    public static final String REFERENCE_HEIGHT_PARAM = "dashboardReferenceHeight";

    @Value("${phantomjs.binary:}")
    private String phantomExec;

    private int schedulerCutOffTime;

    @Value("${deploy.base.local.url:}")
    private String deployBaseLocalUrl;

    @Resource(name = "concreteRepository")
    private RepositoryService repositoryService;

    @Resource
    private DashboardExecutionParametersHolder dashboardExecutionParametersHolder;

    @Resource(name = "configurationBean")
    private UserAndRoleConfiguration configurationBean;

    @Resource
    private SystemLoggedInUserStorage systemLoggedInUserStorage;

    /**
     * The bean is session scoped, so these maps hold only the current session's exports, keyed by
     * the generated UUID. The tasks map is also the lock used for registration and removal.
     */
    private Map<String, DashboardExportExecution> tasks
            = new HashMap<String, DashboardExportExecution>();

    private Map<String, Future<CallableDriverAdapter.ByteArrayWrapper>> results
            = new HashMap<String, Future<CallableDriverAdapter.ByteArrayWrapper>>();

    private Map<String, CallableDriverAdapter> processes
            = new HashMap<String, CallableDriverAdapter>();

    /**
    * Creates export task with requested parameters
    *
    * @param data        - {@link DashboardExportExecution} requested export parameters
    * @param localPort   - port of application server. Can be null if deployBaseLocalUrl is set
    * @param localContext- name of application context on server. Can be null if deployBaseLocalUrl is set
    * @return id of created export task
    */
    public String createExportJob(DashboardExportExecution data, Integer localPort, String localContext) {
        User user = (User) SecurityContextHolder.getContext().getAuthentication().getPrincipal();
        return createExportJob(data, localPort, localContext, user);
    }

    /**
    * Creates export task with requested parameters
    *
    * @param data        - {@link DashboardExportExecution} requested export parameters
    * @param localPort   - port of application server. Can be null if deployBaseLocalUrl is set
    * @param localContext- name of application context on server. Can be null if deployBaseLocalUrl is set
    * @param user        - user on behalf of which export will be done
    * @return id of created export task
    */
    public String createExportJob(DashboardExportExecution data, Integer localPort, String localContext, User user) {
        // A base URL is required. It comes either from deploy.base.local.url or from both
        // localPort and localContext.
        if ((deployBaseLocalUrl == null || deployBaseLocalUrl.isEmpty()) && (localContext == null || localPort == null)) {
            throw new IllegalStateException("deploy.base.local.url property must be set");
        }

        // A width or height of zero or less falls back to 1280x768, and a missing format defaults
        // to png.
        if (data.getWidth()<=0) {
            data.setWidth(1280);
        }
        if (data.getHeight()<=0) {
            data.setHeight(768);
        }
        if (data.getFormat() == null) {
            data.setFormat(DashboardExportExecution.ExportFormat.png);
        }
        // Styles are reset to an empty list when there are none or when there is no markup, so
        // styles are never kept without markup.
        if (data.getJrStyle() == null || data.getMarkup() == null || data.getMarkup().isEmpty()) {
            data.setJrStyle(new ArrayList<>(1));
        }

        // Without markup the export renders a stored dashboard, so uri is mandatory and must
        // resolve to a DashboardModelResource.
        if (data.getMarkup() == null || data.getMarkup().isEmpty()) {
            if (data.getUri() == null || data.getUri().isEmpty()) {
                throw new MandatoryParameterNotFoundException("uri");
            } else {
                checkExistence(data.getUri());
            }
        }

        // The id is also written into data, so the stored execution carries its own id.
        String uuid = UUID.randomUUID().toString();
        data.setId(uuid);

        // The task is registered before the driver adapter is built, so removeExportJob can see
        // this id while construction is still in progress.
        synchronized (tasks) {
           tasks.put(uuid, data);
        }

        String baseUrl;
        if (deployBaseLocalUrl != null && !deployBaseLocalUrl.isEmpty()) {
            baseUrl = deployBaseLocalUrl;
        } else {
            baseUrl = "http://localhost:" + localPort + localContext;
        }

        CallableDriverAdapter driverAdapter
                = new CallableDriverAdapter(data, baseUrl, phantomExec, schedulerCutOffTime, driverUtilizer, user, configurationBean, systemLoggedInUserStorage);

        // If removeExportJob removed the id while the adapter was being built, the adapter is
        // disposed and never submitted. The id is still returned.
        boolean quickCancel;
        synchronized (tasks) {
            quickCancel = !tasks.containsKey(uuid);

        if (quickCancel) {
            driverAdapter.dispose();
        } else {
           processes.put(uuid, driverAdapter);
           dashboardExecutionParametersHolder.putExportJob(data);
           // getExportResult hands out this future, and removeExportJob cancels it.
           results.put(uuid, executor.submit(driverAdapter));
        }
        }

        return uuid;
    }

    /**
    * Removes export task with requested id
    *
    * @param id  - id of export task, which should be removed
    * @return true if task removed successfully, else false
    */
    public boolean removeExportJob(String id){
        // locking on tasks ensures proper activities order
        // asynch. call from client may happen after task creation
        // but before task registration
        final boolean result;
        synchronized (tasks){
            result = tasks.remove(id)!=null;
        // Only a task that was still registered has its process and future dropped. cancel(true)
        // may interrupt an export that is already running.
        if(result){
            processes.remove(id);
            if (results.get(id) != null) {
                results.get(id).cancel(true);
                results.remove(id);
            }
        }
        }
        return result;
    }

    /**
    * Returns all processed or active export tasks
    *
    * @return list of {@link DashboardExportExecution} all processed or active export tasks
    */
    public List<DashboardExportExecution> getExportJobs(){
        List<DashboardExportExecution> res = new ArrayList<DashboardExportExecution>();
        synchronized (tasks) {
            res.addAll(tasks.values());
        }
        return res;
    }

    /**
    * Returns single-processed or active export task
    *
    * @return {@link DashboardExportExecution} single-processed or active export task
    */
    public DashboardExportExecution getExportJob(String id){
        return tasks.get(id);
    }

    /**
    * Returns result of export task
    *
    * @return {@link Future} result of export task
    */
    public Future<CallableDriverAdapter.ByteArrayWrapper> getExportResult(String id) {
        return results.get(id);
    }

    /**
    * Returns progress of export task
    *
    * @return progress of export task
    */
    public int getExportProgress(String id) {
        // An unknown or removed id reports 0.
        return processes.get(id) == null ? 0 : processes.get(id).getProgress();
    }

    /**
     * Throws ResourceNotFoundException both when nothing exists at the uri and when the resource
     * there is not a dashboard.
     */
    private void checkExistence(String dashboardUri) {
        com.brirenex.jasperserver.api.metadata.common.domain.Resource res = repositoryService.getResource(ExecutionContextImpl.getRuntimeExecutionContext(), dashboardUri);
        if (res == null || !(res instanceof DashboardModelResource)) {
            throw new ResourceNotFoundException(dashboardUri);
        }
    }

    public ExportDashboardService setPhantomExec(String phantomExec) {
        this.phantomExec = phantomExec;
        return this;
    }

    /**
     * Any value that does not parse as an integer, including an empty one, falls back to 150.
     */
    @Value("${phantomjs.max.session.time:150}")
    public void setSchedulerCutOffTime(String schedulerCutOffTimeString) {
        try {
            this.schedulerCutOffTime = Integer.parseInt(schedulerCutOffTimeString);
        } catch (Exception e) {
            this.schedulerCutOffTime = 150;
        }
    }

    public ExportDashboardService setRepositoryService(RepositoryService repositoryService) {
        this.repositoryService = repositoryService;
        return this;
    }

    public ExportDashboardService setDashboardExecutionParametersHolder(DashboardExecutionParametersHolder dashboardExecutionParametersHolder) {
        this.dashboardExecutionParametersHolder = dashboardExecutionParametersHolder;
        return this;
    }

}
