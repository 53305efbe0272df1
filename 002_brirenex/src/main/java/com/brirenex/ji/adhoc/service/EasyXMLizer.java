/*
 * Intercepts repository calls by method name so that an Adhoc data view's in-memory state and its
 * XML child file stay in step. On getResource the call runs first. The child file's XML is then
 * parsed into state for a returned data view, or for each local data view nested in a returned
 * dashboard that has no state yet. On saveResource the state is written back into that child file
 * and an existing "dashboardReport" local report is rebuilt before the save proceeds. On
 * copyResource that report's data source is repointed from the source URI to the copy, and every
 * other method passes straight through.
 */
package com.brirenex.ji.adhoc.service;

import com.brirenex.commons.adhoc.AdhocMetadata;
import com.brirenex.commons.xml.EasyXML;
import com.brirenex.jasperserver.api.common.domain.ExecutionContext;
import com.brirenex.jasperserver.api.common.domain.impl.ExecutionContextImpl;
import com.brirenex.jasperserver.api.metadata.common.domain.FileResource;
import com.brirenex.jasperserver.api.metadata.common.domain.FileResourceData;
import com.brirenex.jasperserver.api.metadata.common.domain.Resource;
import com.brirenex.jasperserver.api.metadata.common.domain.ResourceReference;
import com.brirenex.jasperserver.api.metadata.common.service.RepositoryService;
import com.brirenex.jasperserver.api.metadata.jasperreports.domain.ReportUnit;
import com.brirenex.jasperserver.multipleTenancy.RepositoryPathTransformer;
import com.brirenex.ji.adhoc.AdhocDataView;
import com.brirenex.ji.adhoc.AdhocState;
import com.brirenex.ji.adhoc.AdhocUnifiedState;
import com.brirenex.ji.adhoc.metadata.AdhocMetadataFactory;
import com.brirenex.ji.adhoc.metadata.IAdhocMetadataFactory;
import com.brirenex.ji.adhoc.report.ReportDetails;
import com.brirenex.ji.dashboard.DashboardModelResource;
import com.brirenex.ji.dashboard.DashboardNestedResource;

import java.util.Iterator;
import java.util.List;

import org.aopalliance.intercept.MethodInterceptor;
import org.aopalliance.intercept.MethodInvocation;
import org.apache.commons.collections.CollectionUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jfree.util.Log;
import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

/**
 * Converts Adhoc data view entities to/from XML
 */
public class EasyXMLizer implements MethodInterceptor, ApplicationContextAware {
	/**
	 * Charset used both to encode state XML on save and to decode it on load, so the two
	 * directions must agree.
	 */
	public static final String STATE_ENCODING = "UTF-8";

	private static Logger log = LogManager.getLogger(EasyXMLizer.class);
	
	private EasyXML easyXML;
	private RepositoryService repositoryService;
	private AdhocEngineServiceImpl adhocEngine;
	private IAdhocMetadataFactory adhocMetadataFactory;
	private ApplicationContext applicationContext;
	private RepositoryPathTransformer pathTransformer;

	/**
	 * Dispatches on method name only, not on signature. For getResource and copyResource the
	 * target runs first and its result is adjusted afterwards. For saveResource the data view is
	 * changed before proceed, so the stored resource carries the fresh XML. Call arguments and
	 * elapsed time are logged only at debug level.
	 */
	public Object invoke(MethodInvocation call) throws Throwable {
		Object ret;

		long start = System.currentTimeMillis();
		// Builds a string such as "saveResource(ctx, view)", printing each null argument as
		// "null".
		if (log.isDebugEnabled()) {
			StringBuilder sb = new StringBuilder();
			sb.append(call.getMethod().getName() + "(");
			boolean first = true;
			for (Object arg: call.getArguments()) {
				if (first) {
					first = false;
				} else {
					sb.append(", ");
				}
				sb.append(arg == null? "null": arg.toString());
				
			}
			sb.append(")");
			log.debug(sb.toString());
		}
			
		if (call.getMethod().getName().equals("getResource")) {
			Object resource = call.proceed();
			// The context is passed on only when the first argument is an ExecutionContext;
			// otherwise null reaches getResourceData.
			ExecutionContext ctx = call.getArguments()[0] instanceof ExecutionContext? (ExecutionContext)call.getArguments()[0]: null;
			if (resource instanceof AdhocDataView) {
				AdhocDataView dataView = (AdhocDataView)resource;
				dataView.setAdhocState(getAdhocStateFromResource(ctx, dataView));
			} else if (resource instanceof DashboardModelResource) {
				DashboardModelResource dashboard = (DashboardModelResource)resource;
				if (dashboard.getResources() != null)
					for (DashboardNestedResource nestedResource: dashboard.getResources()) {
						Resource localResource = nestedResource.getResource().getLocalResource();
						if (localResource instanceof AdhocDataView) {
							AdhocDataView view = (AdhocDataView)localResource;
							// Nested views that already carry state keep it, so stored XML never
							// overwrites state already set on them.
							if (view.getAdhocState() == null) {
								view.setAdhocState(getAdhocStateFromResource(ctx, view));
							}
						}
					}
			}
			ret = resource;
		} else if (call.getMethod().getName().equals("saveResource")) {
			// The saved resource is read from the second argument; only data views get their state
			// XML and dashboard report refreshed.
			Object resource = call.getArguments()[1];
			if (resource instanceof AdhocDataView) {
				saveAdhocStateToResource((AdhocDataView)resource);
				regenerateDashboardReport((AdhocDataView)resource);
			}
			ret = call.proceed();
		} else if (call.getMethod().getName().equals("copyResource")) {
			Object resource = call.proceed();
			if (resource instanceof AdhocDataView) {
				// The second argument is cast to String and used as the URI the copy was made
				// from.
				Object sourceURI = call.getArguments()[1];
				setDashboardReportDataSource((AdhocDataView)resource, (String)sourceURI);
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

	/**
	 * Uses the same default child name, "stateXML", that the loader reads.
	 */
	public void saveAdhocStateToResource(AdhocDataView aru) 
			throws Exception {
		saveAdhocStateToResource(aru, "stateXML");
	}
	
	public void saveAdhocStateToResource(AdhocDataView aru, String resourceName) 
			throws Exception {
		// Reuses the view's existing child file. If there is none, a new xml FileResource is
		// created with name and label equal to resourceName and attached to the view, so later
		// saves find it.
		FileResource stateXmlResource = (FileResource)aru.getResourceLocal(resourceName);
		if (stateXmlResource == null) {
			stateXmlResource = (FileResource)getRepositoryService().newResource(null, FileResource.class);
			stateXmlResource.setName(resourceName);
			stateXmlResource.setLabel(resourceName);
			stateXmlResource.setFileType("xml");
			aru.addResource(stateXmlResource);
		}
		
		// With null state the child file is still created if missing, but its data is left unset.
		if (aru.getAdhocState() != null) {
			// When the state has no field manager, metadata is looked up while the view is in
			// external-path form and set on the state. The view is then converted back to internal
			// paths.
			if (aru.getAdhocState().getFieldManager() == null) {
				aru = toExternalPath(aru);
				AdhocMetadata metadata = adhocEngine.getAdhocHelper().getAdhocMetadata(getAdhocMetadataFactory(), aru);
				aru.getAdhocState().setFieldManager(metadata);
				aru = toInternalPath(aru);
			}
			((AdhocUnifiedState)aru.getAdhocState()).setPersisting(true);
			// The persisting flag is set only around serialization and is reset after toString and
			// getBytes complete.
			stateXmlResource.setData(easyXML.toString(aru.getAdhocState()).getBytes(STATE_ENCODING));
			((AdhocUnifiedState)aru.getAdhocState()).setPersisting(false);
		}
	}

	/**
	 * Only a dashboard report that already exists (not new) is rebuilt. It keeps its name, label
	 * and description and is based on the view's external URI.
	 */
	public void regenerateDashboardReport(AdhocDataView aru) throws Exception {
		ReportUnit report = getDashboardReport(aru.getReports());
		if ((report != null) && !report.isNew()) {
			aru = toExternalPath(aru);
			ReportDetails details = new ReportDetails(report.getName(), aru.getURIString(), null);
			details.setLabel(report.getLabel());
			details.setDescription(report.getDescription());
			// The old entry is taken out of the view's report list before the engine creates the
			// replacement report.
			removeDashboardReport(aru.getReports());
			adhocEngine.createLocalReportFromDataView(ExecutionContextImpl.getRuntimeExecutionContext(), aru, details);
			toInternalPath(aru);
		}
	}

	/**
	 * Repoints the report only when its data source target equals originalURI. For example,
	 * copying /a/view to /b/view turns a data source of "/a/view" into "/b/view", and the report
	 * is then saved with a null context.
	 */
	public void setDashboardReportDataSource(AdhocDataView aru, String originalURI) throws Exception {
		ReportUnit report = getDashboardReport(aru.getReports());
		if ((report != null) && (report.getDataSource() != null) && 
				report.getDataSource().getTargetURI().equals(originalURI)) {
			report.setDataSource(new ResourceReference(aru.getURIString()));
			getRepositoryService().saveResource(null, report);
		}
	}
	
	/**
	 * Returns the first local reference whose resource is named "dashboardReport", or null for a
	 * null or empty list or no match. Every local reference is cast to ReportUnit.
	 */
	private ReportUnit getDashboardReport(List<ResourceReference> reports) {
		if (CollectionUtils.isEmpty(reports))
			return null;
		
		Iterator<ResourceReference> it = reports.iterator();
		while (it.hasNext()) {
			ResourceReference ref = it.next();
			if (ref.isLocal()) {
				ReportUnit res = (ReportUnit)ref.getLocalResource();
				if (res.getName().equals("dashboardReport"))
					return res;
			}
		}
		
		return null;
	}

	/**
	 * Matches like getDashboardReport but removes the entry through the iterator, changing the
	 * caller's list in place, and returns the removed report or null.
	 */
	private ReportUnit removeDashboardReport(List<ResourceReference> reports) {
		if (CollectionUtils.isEmpty(reports))
			return null;
		
		Iterator<ResourceReference> it = reports.iterator();
		while (it.hasNext()) {
			ResourceReference ref = it.next();
			if (ref.isLocal()) {
				ReportUnit res = (ReportUnit)ref.getLocalResource();
				if (res.getName().equals("dashboardReport")) {
					it.remove();
					return res;
				}
			}
		}
		
		return null;
	}
	
	/**
	 * The cast relies on the transformer returning a data view for a data view.
	 */
	private AdhocDataView toExternalPath(AdhocDataView aru) {
		return (AdhocDataView)pathTransformer.toExternal(aru);
	}
	
	private AdhocDataView toInternalPath(AdhocDataView aru) {
		return (AdhocDataView)pathTransformer.toInternal(aru);
	}
	
	/**
	 * Serializes the given state into a new xml file named resourceName, places it in the same
	 * folder as the view's "topicJRXML" local file, and saves it with a null context. The state
	 * must be an AdhocUnifiedState and the view must have a topicJRXML file.
	 */
	public void saveAdhocStateToNewResource(String dataViewUri, String resourceName, AdhocState state) 
			throws Exception {
		FileResource stateXmlResource = (FileResource)getRepositoryService().newResource(null, FileResource.class);
		stateXmlResource.setName(resourceName);
		stateXmlResource.setLabel(resourceName);
		stateXmlResource.setFileType("xml");
		AdhocDataView dataView = (AdhocDataView)getRepositoryService().getResource(null, dataViewUri);
		((AdhocUnifiedState)state).setPersisting(true);
		stateXmlResource.setData(easyXML.toString(state).getBytes(STATE_ENCODING));
		((AdhocUnifiedState)state).setPersisting(false);
		Log.debug("saving resource " + resourceName + ", size = " + stateXmlResource.getData().length);
		FileResource topicJRXML = (FileResource)dataView.getResourceLocal("topicJRXML");
		stateXmlResource.setParentFolder(topicJRXML.getParentFolder());
		getRepositoryService().saveResource(null, stateXmlResource);
	}
	
	public AdhocUnifiedState getAdhocStateFromResource(ExecutionContext ctx, AdhocDataView aru) 
			throws Exception {
		return getAdhocStateFromResource(ctx, aru, "stateXML");
	}
	
	/**
	 * Returns null when the view has no such child file. Otherwise the bytes are fetched through
	 * the repository with ctx, decoded as UTF-8, parsed and cast to AdhocUnifiedState, and
	 * initAdhocQueryDimension runs before the state is returned.
	 */
	public AdhocUnifiedState getAdhocStateFromResource(ExecutionContext ctx, AdhocDataView aru, String resourceName) 
			throws Exception {
		AdhocUnifiedState state = null;
		FileResource stateXmlResource = (FileResource)aru.getResourceLocal(resourceName);
		if (stateXmlResource != null) {
			FileResourceData stateXmlData = getRepositoryService().getResourceData(ctx, stateXmlResource.getURIString());
			state = (AdhocUnifiedState)easyXML.toObject(new String(stateXmlData.getData(), STATE_ENCODING));
			state.initAdhocQueryDimension();
		}
				
		return state;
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

	public IAdhocMetadataFactory getAdhocMetadataFactory() {
		// Falls back on every call to the context bean "adhocMetadataFactory" when no factory was
		// injected, which requires setApplicationContext to have run.
		return adhocMetadataFactory != null? adhocMetadataFactory: (AdhocMetadataFactory)applicationContext.getBean("adhocMetadataFactory");
	}

	public void setAdhocMetadataFactory(IAdhocMetadataFactory adhocMetadataFactory) {
		this.adhocMetadataFactory = adhocMetadataFactory;
	}

	public void setPathTransformer(RepositoryPathTransformer pathTransformer) {
		this.pathTransformer = pathTransformer;
	}

	public RepositoryPathTransformer getPathTransformer() {
		return pathTransformer;
	}

	@Override
	public void setApplicationContext(ApplicationContext applicationContext)
			throws BeansException {
		this.applicationContext = applicationContext;
	}
	
	
}
