/*
 * Intercepts repository calls to keep an ad hoc data view's state in step with a local XML file
 * resource, named stateXML by default. Calls are routed by method name. getResource deserializes
 * the state into the returned view. saveResource serializes the state into its file resource and
 * rebuilds the local dashboard report before the save proceeds. copyResource repoints the copied
 * view's dashboard report from the source to the copy. Other calls pass straight through.
 * Serialization uses the injected EasyXML with UTF-8 bytes, and the collaborators are injected
 * through setters before use.
 */
package com.brirenex.ji.adhoc.service;

import com.brirenex.commons.adhoc.AdhocMetadata;
import com.brirenex.commons.xml.EasyXML;
import com.brirenex.jasperserver.api.common.domain.impl.ExecutionContextImpl;
import com.brirenex.jasperserver.api.metadata.common.domain.FileResource;
import com.brirenex.jasperserver.api.metadata.common.domain.FileResourceData;
import com.brirenex.jasperserver.api.metadata.common.domain.ResourceReference;
import com.brirenex.jasperserver.api.metadata.common.service.RepositoryService;
import com.brirenex.jasperserver.api.metadata.jasperreports.domain.ReportUnit;
import com.brirenex.ji.adhoc.AdhocDataView;
import com.brirenex.ji.adhoc.AdhocState;
import com.brirenex.ji.adhoc.AdhocUnifiedState;
import com.brirenex.ji.adhoc.report.ReportDetails;
import com.brirenex.ji.adhoc.metadata.AdhocMetadataFactory;

import java.util.Iterator;
import java.util.List;

import org.aopalliance.intercept.MethodInterceptor;
import org.aopalliance.intercept.MethodInvocation;
import org.apache.commons.collections.CollectionUtils;
import org.apache.log4j.Logger;
import org.jfree.util.Log;

public class EasyXMLizer implements MethodInterceptor {

    /**
     * Charset used both to write state bytes and to decode them, so stored files round-trip.
     */
    public static final String STATE_ENCODING = "UTF-8";

    private static Logger log = Logger.getLogger(EasyXMLizer.class);

	private EasyXML easyXML;
    private RepositoryService repositoryService;
    private AdhocEngineServiceImpl adhocEngine;
    private AdhocMetadataFactory adhocMetadataFactory;

    /**
     * Serializes and de-serializes the ad hoc state of data views around repository calls.
     * @param call the method call
     * @return whatever result of applying the method call.  For example, getResource actually
     * loads the state and sets the resource
     * @throws Throwable whatever the intercepted call throws
     */
    public Object invoke(MethodInvocation call) throws Throwable {
        // The start time feeds the timing debug message logged after the call.
        long start = System.currentTimeMillis();
        if (log.isDebugEnabled()) {
            // The argument list is built only when debug logging is on, because it calls toString
            // on every argument.
            StringBuilder sb = new StringBuilder();
            sb.append(call.getMethod().getName() + "(");
            boolean first = true;
            for (Object arg : call.getArguments()) {
                if (first) {
                    first = false;
                } else {
                    sb.append(", ");
                }
                sb.append(arg == null ? "null" : arg.toString());
            }
            sb.append(")");
            log.debug(sb.toString());
        }
        Object ret;
        if (call.getMethod().getName().equals("getResource")) {
            // State is loaded only after the call returns, since the view must first be fetched. A
            // view with no stateXML resource gets a null state.
            Object resource = call.proceed();
            if (resource instanceof AdhocDataView) {
                AdhocDataView dataView = (AdhocDataView) resource;
                dataView.setAdhocState(getAdhocStateFromResource(dataView));
            }
            ret = resource;
        }else if (call.getMethod().getName().equals("saveResource")) {
            // For saveResource, the resource to save is the second argument.
            Object resource = call.getArguments()[1];
            if (resource instanceof AdhocDataView) {
                // State bytes and the rebuilt dashboard report are put on the view before
                // proceeding, so they are in place when the save runs.
                saveAdhocStateToResource((AdhocDataView) resource);
                regenerateDashboardReport((AdhocDataView) resource);
            }
            ret = call.proceed();
        }else if (call.getMethod().getName().equals("copyResource")) {
            Object resource = call.proceed();
            if (resource instanceof AdhocDataView) {
                // For copyResource, the second argument is the source URI, which the copy's
                // dashboard report may still target.
                Object sourceURI = call.getArguments()[1];
                setDashboardReportDataSource((AdhocDataView) resource, (String) sourceURI);
            }
            ret = resource;
        } else {
            ret = call.proceed();
        }
        if (log.isDebugEnabled()) {
            long ms = System.currentTimeMillis() - start;
            StringBuilder sb = new StringBuilder();
            sb.append(call.getMethod().getName() + " returned in " + ms + " ms");
            log.debug(sb.toString());
        }

        return ret;
    }

    public void saveAdhocStateToResource(final AdhocDataView dataView) throws Exception {
        saveAdhocStateToResource(dataView, "stateXML");
    }

	public void saveAdhocStateToResource(final AdhocDataView dataView, String resourceName) throws Exception {

		// An existing local resource of this name is reused and overwritten. Otherwise a new XML
		// file resource is created, labelled with the same name, and attached to the view.
		FileResource stateXmlResource = dataView.getResourceLocal(resourceName);
        if (stateXmlResource == null) {
            stateXmlResource = (FileResource) getRepositoryService().newResource(null, FileResource.class);
            stateXmlResource.setName(resourceName);
            stateXmlResource.setLabel(resourceName);
            stateXmlResource.setFileType(FileResource.TYPE_XML);
            dataView.addResource(stateXmlResource);
        }
        // A state without a field manager is given metadata from the engine's helper before it is
        // serialized.
        if (dataView.getAdhocState().getFieldManager() == null) {
            AdhocMetadata metadata = adhocEngine.getAdhocHelper().getAdhocMetadata(adhocEngine.getAdhocMetadataFactory(), dataView);
            dataView.getAdhocState().setFieldManager(metadata);
        }
        ((AdhocUnifiedState) dataView.getAdhocState()).setPersisting(true);
        // The persisting flag is raised only while the state is turned into XML, and lowered
        // straight afterwards.
        stateXmlResource.setData(easyXML.toString(dataView.getAdhocState()).getBytes(STATE_ENCODING));
        ((AdhocUnifiedState) dataView.getAdhocState()).setPersisting(false);
	}

    public void regenerateDashboardReport(AdhocDataView dataView) throws Exception {
        // Only an existing, already saved dashboard report is rebuilt; a missing or new one is
        // left as it is.
        ReportUnit report = getDashboardReport(dataView.getReports());
        if (report != null && !report.isNew()) {
            // Name, label and description are captured before the old reference is removed, so the
            // rebuilt report keeps them alongside this view's URI.
            ReportDetails details = new ReportDetails(report.getName(), dataView.getURIString(), null);
            details.setLabel(report.getLabel());
            details.setDescription(report.getDescription());
            removeDashboardReport(dataView.getReports());
            adhocEngine.createLocalReportFromDataView(ExecutionContextImpl.getRuntimeExecutionContext(), dataView, details);
        }
    }

    public void setDashboardReportDataSource(AdhocDataView dataView, String originalURI) throws Exception {
        ReportUnit report = getDashboardReport(dataView.getReports());
        // The report is repointed to the copy and saved only if its data source still targets the
        // source URI. A report with no data source, or with another target, is left untouched.
        if (report != null && report.getDataSource() != null &&
                report.getDataSource().getTargetURI().equals(originalURI)) {
            report.setDataSource(new ResourceReference(dataView.getURIString()));
            getRepositoryService().saveResource(null, report);
        }
    }

    /**
     * Returns the first local reference whose resource is named dashboardReport. It returns null
     * for a null or empty list or when nothing matches. Each local resource is cast to ReportUnit.
     */
    private ReportUnit getDashboardReport(List<ResourceReference> reports) {
        if (CollectionUtils.isEmpty(reports)) {
            return null;
        }

        for (Iterator<ResourceReference> it = reports.iterator(); it.hasNext(); ) {
            ResourceReference ref = it.next();
            if (ref.isLocal()) {
                ReportUnit res = (ReportUnit) ref.getLocalResource();
                if (res.getName().equals("dashboardReport")) {
                    return res;
                }
            }
        }
        return null;
    }

    /**
     * Same search as getDashboardReport, but it also removes the match from the list through the
     * iterator, which keeps the loop valid.
     */
    private ReportUnit removeDashboardReport(List<ResourceReference> reports) {
        if (CollectionUtils.isEmpty(reports)) {
            return null;
        }

        for (Iterator<ResourceReference> it = reports.iterator(); it.hasNext(); ) {
            ResourceReference ref = it.next();
            if (ref.isLocal()) {
                ReportUnit res = (ReportUnit) ref.getLocalResource();
                if (res.getName().equals("dashboardReport")) {
                    it.remove();
                    return res;
                }
            }
        }
        return null;
    }

    public void saveAdhocStateToNewResource(String dataViewUri, String resourceName, final AdhocState state) throws Exception {
        // Unlike saveAdhocStateToResource, this writes a standalone file resource for the given
        // state instead of attaching it to the view.
        FileResource stateXmlResource = (FileResource) getRepositoryService().newResource(null, FileResource.class);
        stateXmlResource.setName(resourceName);
        stateXmlResource.setLabel(resourceName);
        stateXmlResource.setFileType(FileResource.TYPE_XML);
        AdhocDataView dataView = (AdhocDataView) getRepositoryService().getResource(null, dataViewUri);
        ((AdhocUnifiedState) state).setPersisting(true);
        stateXmlResource.setData(easyXML.toString(state).getBytes(STATE_ENCODING));
        ((AdhocUnifiedState) state).setPersisting(false);
        Log.debug("saving resource " + resourceName + ", size = " + stateXmlResource.getData().length);
        // The new file is saved in the same folder as the view's local topicJRXML resource, which
        // must exist.
        FileResource topicJRXML = dataView.getResourceLocal("topicJRXML");
        stateXmlResource.setParentFolder(topicJRXML.getParentFolder());
        getRepositoryService().saveResource(null, stateXmlResource);
    }

    public AdhocUnifiedState getAdhocStateFromResource(AdhocDataView dataView) throws Exception {
        return getAdhocStateFromResource(dataView, "stateXML");
    }

    public AdhocUnifiedState getAdhocStateFromResource(AdhocDataView dataView, String resourceName) throws Exception {
        // Returns null when the view has no local resource of that name. Otherwise it reads the
        // data through the repository by URI, decodes it as UTF-8 and deserializes it.
        FileResource stateXmlResource = dataView.getResourceLocal(resourceName);
        if (stateXmlResource != null) {
            FileResourceData stateXmlData = getRepositoryService().getResourceData(null, stateXmlResource.getURIString());
            AdhocUnifiedState state = (AdhocUnifiedState) easyXML.toObject(new String(stateXmlData.getData(), STATE_ENCODING));
            // Query dimensions are initialised on the freshly deserialized state before it is
            // returned.
            state.initAdhocQueryDimension();
            return state;
        } else {
            return null;
        }
    }

    public EasyXML getEasyXML() {
        return easyXML;
    }

    public void setEasyXML(EasyXML easyXML) {
        this.easyXML = easyXML;
    }

    public RepositoryService getRepositoryService() {
        return repositoryService;
    }

    public void setRepositoryService(RepositoryService repositoryService) {
        this.repositoryService = repositoryService;
    }

    public AdhocEngineServiceImpl getAdhocEngine() {
        return adhocEngine;
    }

    public void setAdhocEngine(AdhocEngineServiceImpl adhocEngine) {
        this.adhocEngine = adhocEngine;
    }

    public AdhocMetadataFactory getAdhocMetadataFactory() {
        return adhocMetadataFactory;
    }

    public void setAdhocMetadataFactory(AdhocMetadataFactory adhocMetadataFactory) {
        this.adhocMetadataFactory = adhocMetadataFactory;
    }
}
