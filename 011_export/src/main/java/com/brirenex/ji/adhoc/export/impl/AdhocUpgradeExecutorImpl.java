/*
 * Converts each AdhocReportUnit in the repository into a saved AdhocDataView plus a ReportUnit
 * generated from that view, then points the unit's report options and dashboards at the new
 * report. upgrade() counts matching resources with the shared filter and sorter, and prepare()
 * pages through them and splits them into conversion tasks by whether any dashboard references
 * them. The unreferenced tasks run on a fixed thread pool, then the referenced ones run one at a
 * time. Each task logs in a synthetic administrator and calls convert(), which chains data-view
 * creation, dashboard detachment, options copying, report generation and dashboard re-attachment.
 * The security context, repository cache indicator and run monitors are switched on and off around
 * this work.
 */
package com.brirenex.ji.adhoc.export.impl;

import com.brirenex.commons.adhoc.AdhocField;
import com.brirenex.commons.adhoc.AdhocMetadata;
import com.brirenex.jasperserver.api.common.domain.ExecutionContext;
import com.brirenex.jasperserver.api.common.domain.impl.ExecutionContextImpl;
import com.brirenex.jasperserver.api.common.util.ImportRunMonitor;
import com.brirenex.jasperserver.api.common.util.UpgradeRunMonitor;
import com.brirenex.jasperserver.api.engine.jasperreports.service.impl.ReportLoadingService;
import com.brirenex.jasperserver.api.metadata.common.domain.FileResource;
import com.brirenex.jasperserver.api.metadata.common.domain.FileResourceData;
import com.brirenex.jasperserver.api.metadata.common.domain.Resource;
import com.brirenex.jasperserver.api.metadata.common.domain.ResourceLookup;
import com.brirenex.jasperserver.api.metadata.common.domain.ResourceReference;
import com.brirenex.jasperserver.api.metadata.common.domain.client.FileResourceImpl;
import com.brirenex.jasperserver.api.metadata.common.service.RepositoryService;
import com.brirenex.jasperserver.api.metadata.common.service.impl.hibernate.util.RepositoryCacheIndicator;
import com.brirenex.jasperserver.api.metadata.jasperreports.domain.ReportUnit;
import com.brirenex.jasperserver.api.metadata.olap.domain.XMLAConnection;
import com.brirenex.jasperserver.api.metadata.user.domain.Role;
import com.brirenex.jasperserver.api.metadata.user.domain.User;
import com.brirenex.jasperserver.api.metadata.user.domain.client.RoleImpl;
import com.brirenex.jasperserver.api.metadata.user.domain.client.UserImpl;
import com.brirenex.jasperserver.api.metadata.user.service.impl.ExternalUserService;
import com.brirenex.jasperserver.api.search.BasicTransformerFactory;
import com.brirenex.jasperserver.api.search.SearchCriteria;
import com.brirenex.jasperserver.api.search.SearchCriteriaFactory;
import com.brirenex.jasperserver.api.search.SearchFilter;
import com.brirenex.jasperserver.api.search.SearchSorter;
import com.brirenex.jasperserver.api.search.TransformerFactory;
import com.brirenex.jasperserver.core.util.CipherUtil;
import com.brirenex.jasperserver.export.util.CommandOut;
import com.brirenex.jasperserver.war.cascade.cache.ControlLogicCacheManager;
import com.brirenex.ji.adhoc.AdhocColumn;
import com.brirenex.ji.adhoc.AdhocDataView;
import com.brirenex.ji.adhoc.AdhocParameter;
import com.brirenex.ji.adhoc.AdhocQueryDimension;
import com.brirenex.ji.adhoc.AdhocQueryLevel;
import com.brirenex.ji.adhoc.AdhocReportUnit;
import com.brirenex.ji.adhoc.AdhocState;
import com.brirenex.ji.adhoc.AdhocUnifiedState;
import com.brirenex.ji.adhoc.AdhocUtils;
import com.brirenex.ji.adhoc.CrosstabStateDelegate;
import com.brirenex.ji.adhoc.DashboardContentFrame;
import com.brirenex.ji.adhoc.DashboardResource;
import com.brirenex.ji.adhoc.DashboardState;
import com.brirenex.ji.adhoc.action.vo.ReportDetails;
import com.brirenex.ji.adhoc.service.AdhocDataViewRepositoryService;
import com.brirenex.ji.adhoc.service.AdhocEngineServiceImpl;
import com.brirenex.ji.adhoc.service.AdhocReferenceDetectionService;
import com.brirenex.ji.adhoc.service.AdhocUpgradeExecutor;
import com.brirenex.ji.adhoc.strategy.AdhocDataStrategy;
import com.brirenex.ji.report.options.metadata.ReportOptions;
import com.brirenex.ji.report.options.metadata.ReportOptionsLookup;
import com.brirenex.ji.report.options.metadata.ReportOptionsService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import net.sf.jasperreports.engine.JRReport;

import org.hibernate.criterion.Order;
import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Restrictions;
import org.springframework.context.MessageSource;
import org.springframework.security.Authentication;
import org.springframework.security.context.SecurityContextHolder;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

/**
 * Class default is a read-only SUPPORTS transaction; upgrade() overrides it with a writable
 * SUPPORTS transaction, and convert() with a writable REQUIRED one.
 */
@Transactional(propagation = Propagation.SUPPORTS, readOnly = true)
public class AdhocUpgradeExecutorImpl implements AdhocUpgradeExecutor
{
	/**
	 * Upper bound for the generated data-view name and label; if either is longer, prepareDataView
	 * rebuilds both through generateLabel. For example, a 90-character report label gives the
	 * 103-character label "<label> Ad Hoc View", which exceeds 94.
	 */
	public static final int ALLOWED_RESOURCE_NAME_LENGTH = 94;
	/**
	 * Used as both name and label of the copy of the old main JRXML that createReport attaches to
	 * the generated report.
	 */
	public static final String OLD_ADHOC_JRXML_NAME = "oldAdhocJRXML";
	/**
	 * Appended to the report unit's name, so a unit named "sales" yields a data view named
	 * "sales_AdhocDataView" unless the length limit forces a new name.
	 */
	private static final String ADHOC_DATA_VIEW_NAME_SUFFIX = "_AdhocDataView";
	/**
	 * Filled with String.replace, not MessageFormat, so the label "Sales" gives "Sales Ad Hoc
	 * View" and "Ad Hoc view created from the Sales report".
	 */
	private static final String LABEL_PLACEHOLDER = "{0}";
	private static final String ADHOC_DATA_VIEW_LABEL = LABEL_PLACEHOLDER + " Ad Hoc View";
	private static final String ADHOC_DATA_VIEW_DESCR = "Ad Hoc view created from the " + LABEL_PLACEHOLDER + " report";
	/**
	 * Message key resolved through messageSource; upgrade() returns it only when at least one
	 * AdhocReportUnit is found.
	 */
	private static final String ADHOC_REPORTS_DETECTED_MESSAGE = "ADH_ADHOC_REPORTS_DETECTED";
	
	/**
	 * Prefix of a dashboard frame's source; addReportToDashboards appends the new report's URI to
	 * it.
	 */
	private static final String REPORT_UNIT_SRC_FOR_DASHBOARD =
			CipherUtil.uriDecode("/flow.html?_flowId=viewReportFlow&viewAsDashboardFrame=true&reportUnit=");

	private static CommandOut log = CommandOut.getInstance();

	private RepositoryService repositoryService;
	private SearchCriteriaFactory searchCriteriaFactory;
	private ExternalUserService externalUserService;
	private AdhocEngineServiceImpl adhocEngineService;
	private AdhocDataViewRepositoryService dataViewService;
	private AdhocReferenceDetectionService adhocReferenceDetectionService;
	private ReportOptionsService reportOptionsService;
	private ReportLoadingService reportLoadingService;
	private MessageSource messageSource;
	private ControlLogicCacheManager controlLogicCacheManager;
	private int threadsNumber = 10;
	private int maxResults = 100;

	/**
	 * The sorter, transformer factory and filter list are passed together to every count and page
	 * query, so the count and the pages in prepare() describe the same ordered set.
	 */
	private SearchSorter sorter = new AdhocReportUnitSorter();
	private TransformerFactory transformerFactory = new BasicTransformerFactory();
	List<SearchFilter> filterList = Arrays.asList((SearchFilter) new AdhocReportUnitFilter());
	
	/**
	 * Custom filter for search criteria.
	 */
	class AdhocReportUnitFilter implements SearchFilter {
		/**
		 * Limits the search to rows whose stored resourceType equals the AdhocReportUnit class
		 * name, so only that type is counted and paged.
		 */
		public void applyRestrictions(String type, ExecutionContext context, SearchCriteria criteria) {
			String adhocReportUnitPersistentClass = AdhocReportUnit.class.getName();

			criteria.add(Restrictions.eq("resourceType", adhocReportUnitPersistentClass));
		}
	}
    
    /**
     * Custom sorter for search criteria.
     */
    class AdhocReportUnitSorter implements SearchSorter {
        private static final String ORDER_BY_PROPERTY = "id";

        /**
         * Ascending id order gives offset paging in prepare() a fixed order from page to page; the
         * id projection is added to the same criteria.
         */
        public void applyOrder(String type, ExecutionContext context, SearchCriteria criteria) {
            criteria.addOrder(Order.asc(ORDER_BY_PROPERTY));
            criteria.addProjection(Projections.property(ORDER_BY_PROPERTY));
        }
    }

    /**
     * Converts one unit, identified by URI, on an executor thread. The import-run flag is read on
     * the thread that builds the task and replayed in call() by starting and stopping
     * ImportRunMonitor.
     */
    class AdhocConvertCallable implements Callable<Boolean> {
    	private ExecutionContext executionContext;
		private String adhocReportUri;
		private boolean isImportRun;

    	AdhocConvertCallable(ExecutionContext executionContext, String adhocReportUri, boolean isImportRun) {
    		this.executionContext = executionContext;
    		this.adhocReportUri = adhocReportUri;
    		this.isImportRun = isImportRun;
    	}

		@Override
		public Boolean call() throws Exception {
			try {
				// Each conversion starts with an empty control-logic cache and with the repository
				// cache indicator off until the task ends.
				controlLogicCacheManager.clearCache();
				RepositoryCacheIndicator.off();
				if (isImportRun) {
					ImportRunMonitor.start();
				}
				// Authentication is set up on the executor thread itself, and cleared again after
				// the conversion on the normal path.
				authenticateUser();
				log.info("Processing: " + adhocReportUri);
				AdhocReportUnit adhocReportUnit = (AdhocReportUnit) repositoryService.getResource(executionContext, adhocReportUri);
				boolean success;
				// Units whose final data source is an XML/A connection are not converted, and the
				// task reports false.
				if (canBeConvertedDuringUpgrade(executionContext, adhocReportUnit)) {
					success = convert(executionContext, adhocReportUnit);
				} else {
					log.info("Conversion skipped. Refer to the documentation for details.");
					success = false;
				}
				unauthenticateUser();
				RepositoryCacheIndicator.on();
				if (isImportRun) {
					ImportRunMonitor.stop();
				}
				return success;
			} catch (Exception e) {
				log.error("Unexpected runtime error occurred during processing AdhocReportUnit.", e);
				RepositoryCacheIndicator.on();
				if (isImportRun) {
					ImportRunMonitor.stop();
				}
				return false;
			}
		}
	}
    
    @Override
    @Transactional(propagation = Propagation.SUPPORTS, readOnly = false)
    public List<String> upgrade() {
    	// Holds at most one message, added when units are found; an empty list means there was
    	// nothing to upgrade.
    	List<String> messages = new ArrayList<String>();
    	// The caller's authentication is saved here and put back at the end, because
    	// authenticateUser() replaces it and the tasks clear their own context.
    	Authentication callerAuthentication = SecurityContextHolder.getContext().getAuthentication();
    	log.info("Starting the upgrade process for AdhocReportUnit objects. This process may be very time-consuming, " +
    				"depending on the number of Ad Hoc reports in your repository.");
        authenticateUser();
    	ExecutionContext executionContext = getExecutionContext();
		
    	// This count gates the whole run, sizes the list and bounds the paging loop in prepare().
    	int count = repositoryService.getResourcesCount(executionContext, searchCriteriaFactory, filterList, sorter, transformerFactory);
    	log.info("Number of AdhocReportUnits found: " + count);

    	if (count > 0) {
    		messages.add(messageSource.getMessage(ADHOC_REPORTS_DETECTED_MESSAGE, null, executionContext.getLocale()));
    		List<AdhocConvertCallable> adhocCallableList = new ArrayList<AdhocConvertCallable>(count);
    		List<AdhocConvertCallable> referencedFromDashboardAdhocCallableList = new ArrayList<AdhocConvertCallable>();
    		prepare(executionContext, count, adhocCallableList, referencedFromDashboardAdhocCallableList);
    		// Randomizes the order in which pool threads pick up the unreferenced tasks.
    		Collections.shuffle(adhocCallableList);
    		long startTime = System.currentTimeMillis();
			int errorNumber = 0;
			// Units referenced from dashboards go to a single-thread executor, so their dashboard
			// loads, edits and saves happen one conversion at a time. The others run on
			// threadsNumber threads.
			ExecutorService executor = Executors.newFixedThreadPool(threadsNumber);
			ExecutorService singleThreadExecutor = Executors.newSingleThreadExecutor();
			try {
				log.info("Starting processing of AdhocReportUnit objects which are not referenced from dashboard");
				log.info("Number of objects to process " + adhocCallableList.size());
				// invokeAll blocks until every task finishes, so the dashboard-referenced phase
				// starts only after the parallel phase is done.
				List<Future<Boolean>> conversionResults = executor.invokeAll(adhocCallableList);
				for (Future<Boolean> conversionResult : conversionResults) {
					errorNumber += extractErrorNumber(conversionResult);
				}
				log.info("Starting processing of AdhocReportUnit objects which are referenced from dashboard");
				log.info("Number of objects to process " + referencedFromDashboardAdhocCallableList.size());
				conversionResults = singleThreadExecutor.invokeAll(referencedFromDashboardAdhocCallableList);
				for (Future<Boolean> conversionResult : conversionResults) {
					errorNumber += extractErrorNumber(conversionResult);
				}
			} catch (InterruptedException e) {
				log.error("Interruption error during running conversion tasks", e);
			}

			log.info("Shutting down conversion task executors");
			// Both executors are shut down after invokeAll returns, so no queued tasks remain
			// unless an interruption cut the run short.
			executor.shutdown();
			singleThreadExecutor.shutdown();

			unauthenticateUser();

			if (errorNumber == 0) {
				log.info("Upgrade process for AdhocReportUnit objects completed successfully.");
			} else {
				log.warn("Upgrade process for AdhocReportUnit objects completed. There are " + errorNumber + " objects of " +
						count + " for which there were some errors during the conversion. Switch on debug for more information.");
			}
			long endTime = System.currentTimeMillis();
			long timeToUpgrade = endTime - startTime;
			// The average divides by successful conversions: 10000 ms with count 12 and 2 errors
			// gives 1000 ms. The zero check returns 0 when every unit failed or was skipped, which
			// avoids division by zero.
			log.info("Upgrade process took " + timeToUpgrade + "ms. Average is (without failed or skipped conversions) " +
					(((count - errorNumber) == 0) ? 0L : (timeToUpgrade/(count - errorNumber)) ) + "ms");
		}
		// Runs whether or not any units were found, undoing the authenticateUser() call made
		// above.
		SecurityContextHolder.getContext().setAuthentication(callerAuthentication);

		return messages;
    }

	/**
	 * Pages through matching resources at offsets 0, maxResults, 2*maxResults and so on, stopping
	 * at count or at an empty page. With count 250 and maxResults 100 it reads pages at 0, 100 and
	 * 200, and the last page of 50 brings processedNumber to 250. A unit that fails to load or
	 * inspect is logged and left out, but still advances the offset.
	 */
	private void prepare(ExecutionContext executionContext, int count, List<AdhocConvertCallable> adhocCallableList, List<AdhocConvertCallable> referencedFromDashboardAdhocCallableList) {
		int processedNumber = 0;
		List<ResourceLookup> resources;
		while (processedNumber < count) {
			resources = repositoryService.getResources(executionContext, searchCriteriaFactory, filterList, sorter, transformerFactory, processedNumber, maxResults);
			if (resources.isEmpty()) {
				break;
			}
			for (ResourceLookup resourceLookup : resources) {
				try {
					AdhocReportUnit adhocReportUnit = (AdhocReportUnit) repositoryService.getResource(executionContext, resourceLookup.getURIString());
					// The number of referencing dashboards decides the executor: zero goes to the
					// parallel list, any other value to the sequential one.
					int dashboardsCount = adhocReferenceDetectionService.findDashboardsCount(executionContext, adhocReportUnit);
					if (dashboardsCount == 0) {
						adhocCallableList.add(new AdhocConvertCallable(executionContext, resourceLookup.getURIString(), ImportRunMonitor.isImportRun()));
					} else {
						referencedFromDashboardAdhocCallableList.add(new AdhocConvertCallable(executionContext, resourceLookup.getURIString(), ImportRunMonitor.isImportRun()));
					}
				} catch (Exception e) {
					log.error("Unexpected runtime error occurred during preparing AdhocReportUnit for processing", e);
				}
			}
			processedNumber += resources.size();
		}
	}

	/**
	 * Maps one task result to 0 or 1: 1 when the task returned false or get() threw, otherwise 0.
	 */
	private int extractErrorNumber(Future<Boolean> conversionResult) {
		int errorNumber = 0;
		try {
			if (!conversionResult.get()) {
                errorNumber++;
            }
        } catch (InterruptedException e) {
            errorNumber++;
            log.error("Unexpected runtime error occurred during processing conversion result.", e);
        } catch (ExecutionException e) {
            errorNumber++;
            log.error("Unexpected runtime error occurred during processing conversion result.", e);
        }
		return errorNumber;
	}

	protected boolean canBeConvertedDuringUpgrade(ExecutionContext executionContext, AdhocReportUnit adhocReportUnit) {
		// getFinalResource resolves the unit's data source to the resource it refers to, so the
		// XML/A check applies to the actual connection. The method is protected, so subclasses can
		// change the rule.
		Resource dataSource = adhocEngineService.getFinalResource(executionContext, adhocReportUnit.getDataSource(), Resource.class);
		if (dataSource instanceof XMLAConnection) {
			log.warn("Current AdhocReportUnit cannot be converted during upgrade process because it has XML/A datasource.");
			return false;
		}
		return true;
	}
    
	/**
	 * Initialize Ad Hoc report parameters of created report unit before conversion.
	 *
	 * @param adhocReportUnit report unit to convert
	 */
	private void initReportUnitParams(ExecutionContext executionContext, AdhocReportUnit adhocReportUnit) throws Exception {
		log.debug("Initialization of report parameters.");
		// Only unified states get parameters. The main JRXML is loaded and compiled without
		// caching, and the resulting JRReport is handed to resolveAdhocParameters. If the unit has
		// no local main report, the method does nothing.
		if (adhocReportUnit.getAdhocState() instanceof AdhocUnifiedState) {
			AdhocUnifiedState state = (AdhocUnifiedState) adhocReportUnit.getAdhocState();

			FileResource adhocJrxml = getAdhocJrxml(adhocReportUnit);
			if(adhocJrxml != null){
				JRReport jrReport = reportLoadingService.getJasperReport(executionContext, adhocJrxml, false);
				adhocEngineService.resolveAdhocParameters(executionContext, state, adhocReportUnit, jrReport, null);
			}
		} else {
			log.warn("Not unified state - can't init report parameters.");
		}
	}
	
    private FileResource getAdhocJrxml(AdhocReportUnit adhocReportUnit) {
    	FileResource adhocJrxml = null;
		// Returns null when the unit has no main report or its main report is not a local
		// resource. The lookup passes a null execution context.
		if (adhocReportUnit.getMainReport() != null && adhocReportUnit.getMainReport().getLocalResource() != null) {
			adhocJrxml = (FileResource) reportLoadingService.getRepositoryService().getResource(null, adhocReportUnit.getMainReport().getLocalResource().getURIString(), FileResource.class);
		}
		return adhocJrxml;
    }

	protected ExecutionContext getExecutionContext() {
		// The runtime execution context gets the JVM default locale and time zone; that locale is
		// later used for the detection message and for loading data-view metadata.
		ExecutionContextImpl context = (ExecutionContextImpl) ExecutionContextImpl.getRuntimeExecutionContext();
		context.setLocale(Locale.getDefault());
		context.setTimeZone(TimeZone.getDefault());
		return context;
	}

    @Transactional(propagation = Propagation.REQUIRED, readOnly = false)
    public boolean convert(ExecutionContext executionContext, AdhocReportUnit adhocReportUnit) {
    	if (adhocReportUnit == null) {
    		return false;
    	}

		// UpgradeRunMonitor stays started for the whole conversion and is stopped on both the
		// success and the failure path.
		UpgradeRunMonitor.start();
    	try {
    		// Adhoc styles are not used. Log a warning.
			if (adhocReportUnit.getAdhocState() != null && !adhocReportUnit.getAdhocState().hasDefaultTheme()) {
				log.warn("Ad Hoc styles are deprecated. The server will apply the default styles to the report.");
			}
			initReportUnitParams(executionContext, adhocReportUnit);

			AdhocDataView adhocDataView = createAdhocDataView(executionContext, adhocReportUnit);

			Map<String, Integer> dashboardToReportIndexMap = removeReportFromDashboards(executionContext, adhocReportUnit);
			List<ReportOptions> reportOptionsList = createReportOptionsList(executionContext, adhocReportUnit);

			ReportUnit reportUnit = createReport(executionContext, adhocReportUnit, adhocDataView);
			
			updateReportOptionsWithNewReportReference(executionContext, reportOptionsList, reportUnit);

			addReportToDashboards(executionContext, dashboardToReportIndexMap, reportUnit);

			UpgradeRunMonitor.stop();
			return true;
		} catch (Throwable t) {
			UpgradeRunMonitor.stop();
			log.error("Error converting AdhocReportUnit (URL=" + adhocReportUnit.getURIString() + ") to AdhocDataView + ReportUnit", t);
			return false;
		}
	}

	private FileResource createAdhocJrxmlCopy(ExecutionContext executionContext, AdhocReportUnit adhocReportUnit) {
		// Builds an unsaved copy of the old main JRXML under the fixed name oldAdhocJRXML with
		// version -1. Its bytes come from a separate getResourceData call. Returns null when the
		// unit has no local JRXML.
		FileResource adhocJrxml = getAdhocJrxml(adhocReportUnit);
		FileResource fileResource = null;
		if (adhocJrxml != null) {
			FileResourceData adhocJrxmlData = repositoryService.getResourceData(executionContext, adhocJrxml.getURIString());
			fileResource = new FileResourceImpl((FileResourceImpl) adhocJrxml);
			fileResource.setVersion(-1);
			fileResource.setData(adhocJrxmlData.getData());
			fileResource.setName(OLD_ADHOC_JRXML_NAME);
			fileResource.setLabel(OLD_ADHOC_JRXML_NAME);
		}
		return fileResource;
	}

	private void addReportToDashboards(ExecutionContext executionContext, Map<String, Integer> dashboardToReportIndexMap, ReportUnit  reportUnit) throws Exception {
		// For each recorded dashboard, frames whose resourceName equals the new report's label get
		// its resource type and a source URL built from its URI. The report reference is inserted
		// back at the index it was removed from, e.g. position 2 again, and the dashboard is
		// saved.
		for (String dashboardUri : dashboardToReportIndexMap.keySet()) {
			DashboardResource dashboard = (DashboardResource) repositoryService.getResource(executionContext, dashboardUri);
			DashboardState state = (DashboardState) dashboard.getAdhocState();
			for (Object frame : state.getContentFrames()) {
				DashboardContentFrame contentFrame = (DashboardContentFrame) frame;
				// This match works because createReport gives the new report the old unit's label.
				if (contentFrame.getResourceName().equals(reportUnit.getLabel())) {
					contentFrame.setResourceType(reportUnit.getResourceType());
					contentFrame.setSource(REPORT_UNIT_SRC_FOR_DASHBOARD + reportUnit.getURIString());
				}
			}
			dashboard.getResources().add(dashboardToReportIndexMap.get(dashboardUri), new ResourceReference(reportUnit.getURIString()));
			repositoryService.saveResource(executionContext, dashboard);
		}
	}

	private List<ReportOptions> createReportOptionsList(ExecutionContext executionContext, AdhocReportUnit adhocReportUnit) {
		// Returns an empty list when the lookup array is null or empty. Otherwise each options
		// resource is loaded and copied into a new, unsaved ReportOptions with the same name,
		// label, description, folder, options name and input values; the report link is set later,
		// just before saving.
		ReportOptionsLookup[] reportOptionsLookups = reportOptionsService.getReportOptionsList(executionContext, adhocReportUnit.getURIString());
		if (reportOptionsLookups == null || reportOptionsLookups.length == 0) {
			log.debug("No ReportOptions associated with AdhocReportUnit");
			return Collections.emptyList();
		}

		log.debug("Number of ReportOptions associated with AdhocReportUnit: " + reportOptionsLookups.length);
		List<ReportOptions> reportOptionsList = new ArrayList<ReportOptions>(reportOptionsLookups.length);
		for (ReportOptionsLookup reportOptionsLookup : reportOptionsLookups) {
			ReportOptions reportOptions = reportOptionsService.loadReportOptions(executionContext, reportOptionsLookup.getURIString());

			ReportOptions newReportOptions = (ReportOptions) repositoryService.newResource(executionContext, ReportOptions.class);
			newReportOptions.setName(reportOptions.getName());
			newReportOptions.setLabel(reportOptions.getLabel());
			newReportOptions.setDescription(reportOptions.getDescription());
			newReportOptions.setParentFolder(reportOptions.getParentFolder());
			newReportOptions.setOptionsName(reportOptions.getOptionsName());
			newReportOptions.setInputValues(reportOptions.getInputValues());

			reportOptionsList.add(newReportOptions);
		}
		return reportOptionsList;
	}

	private Map<String, Integer> removeReportFromDashboards(ExecutionContext executionContext, AdhocReportUnit adhocReportUnit) {
		// Removes the unit's reference from every referencing dashboard and returns a map from
		// dashboard URI to the position of the first matching reference. The loop runs
		// ceil(count/maxResults) rounds, each requesting matches from offset 0; with count 150 and
		// maxResults 100 that gives two rounds. Each dashboard is saved right after its reference
		// is removed.
		int count = adhocReferenceDetectionService.findDashboardsCount(executionContext, adhocReportUnit);
		log.debug("Dashboards which have reference to this AdhocReportUnit: " + count);
		Map<String, Integer> dashboardToReportIndexMap = new HashMap<String, Integer>(count);
		for (int index = 0; index < count; index+=maxResults) {
			List<ResourceLookup> dashboardLookups = adhocReferenceDetectionService.findDashboards(executionContext, adhocReportUnit, 0, maxResults);
			for (ResourceLookup dashboardLookup : dashboardLookups) {
				DashboardResource dashboard = (DashboardResource) repositoryService.getResource(executionContext, dashboardLookup.getURIString());
				List<ResourceReference> resources = dashboard.getResources();
				for (int i = 0; i < resources.size(); i++) {
					ResourceReference resourceReference = resources.get(i);
					if (resourceReference.getReferenceURI().equals(adhocReportUnit.getURIString())) {
						dashboardToReportIndexMap.put(dashboard.getURIString(), i);
						break;
					}
				}
				// Reads back the position recorded just above for this dashboard and removes the
				// reference at that index.
				int resourceToRemove = dashboardToReportIndexMap.get(dashboard.getURIString());
				resources.remove(resourceToRemove);
				repositoryService.saveResource(executionContext, dashboard);
			}
		}
		return dashboardToReportIndexMap;
	}

	private void updateReportOptionsWithNewReportReference(ExecutionContext executionContext, List<ReportOptions> reportOptionsList, ReportUnit reportUnit) {
		// Each copied options resource is linked to the new report's URI before it is saved
		// through the options service.
		for (ReportOptions reportOptions : reportOptionsList) {
			reportOptions.setReport(reportUnit.getURIString());
			reportOptionsService.saveOptions(executionContext, reportOptions);

			log.debug("ReportOptions updated with ReportUnit reference: " + reportOptions.getURIString());
		}
	}

	private AdhocDataView createAdhocDataView(ExecutionContext executionContext, AdhocReportUnit adhocReportUnit) throws Exception {
		// The data view is built, initialised by the engine and saved; its URI then becomes the
		// source of the generated report.
		AdhocDataView adhocDataView = prepareDataView(executionContext, adhocReportUnit);
		adhocEngineService.initNewDataView(executionContext, adhocDataView);
		adhocEngineService.saveDataView(executionContext, adhocDataView);

		log.debug("Created AdhocDataView: " + adhocDataView.getURIString());
		return adhocDataView;
	}

	private AdhocDataView prepareDataView(ExecutionContext executionContext, AdhocReportUnit adhocReportUnit) throws Exception {
		// Name and label are derived from the unit: a unit named "sales" with label "Sales" gives
		// "sales_AdhocDataView" and "Sales Ad Hoc View", both within 94 characters, so they are
		// kept.
		AdhocDataView adhocDataView = (AdhocDataView) repositoryService.newResource(executionContext, AdhocDataView.class);
		
		String name = adhocReportUnit.getName() + ADHOC_DATA_VIEW_NAME_SUFFIX;
		String label = ADHOC_DATA_VIEW_LABEL.replace(LABEL_PLACEHOLDER, adhocReportUnit.getLabel());
		
		if (name.length() > ALLOWED_RESOURCE_NAME_LENGTH || label.length() > ALLOWED_RESOURCE_NAME_LENGTH) {
			// truncate the label and add an index to it to guarantee uniqueness,
			// then generate the name anew
			label = generateLabel(executionContext, adhocReportUnit.getParentFolder(), label);
			name = AdhocUtils.prepareResourceName(label);
		}
		
		// The description always uses the full, untruncated unit label.
		String description = ADHOC_DATA_VIEW_DESCR.replace(LABEL_PLACEHOLDER, adhocReportUnit.getLabel());

		adhocDataView.setName(name);
		adhocDataView.setLabel(label);
		adhocDataView.setDescription(description);
		adhocDataView.setParentFolder(adhocReportUnit.getParentFolder());
		adhocDataView.setInputControlRenderingView(adhocReportUnit.getInputControlRenderingView());
		adhocDataView.setAlwaysPromptControls(adhocReportUnit.isAlwaysPromptControls());
		adhocDataView.setControlsLayout(adhocReportUnit.getControlsLayout());
		adhocDataView.setAdhocState(prepareAdhocState(executionContext, adhocReportUnit));
		
		return adhocDataView;
	}

	private AdhocState prepareAdhocState(ExecutionContext executionContext, AdhocReportUnit adhocReportUnit) throws Exception {
		// The unit's own state object is reused and changed in place: its field manager is
		// replaced by data-view metadata loaded for the unit's URI and locale, and its parameters,
		// sub-filters and version are then updated.
		AdhocState adhocState = adhocReportUnit.getAdhocState();
		// rebuild the field manager from the data view metadata
		AdhocMetadata adhocMetadata = adhocEngineService.getAdhocMetadataFactory().getDataViewMetadata(adhocReportUnit.getURIString(), executionContext.getLocale());
		adhocState.setFieldManager(adhocMetadata);
		initParamsAndSubFilters(adhocState);
		upgradeState(adhocState);
		return adhocState;
	}

	private void initParamsAndSubFilters(AdhocState adhocState) throws Exception {
		// Flattens the state's AdhocParameter map to name-to-value pairs, which the data strategy
		// needs before it can initialise parameters and the sub-filter list.
		Map<String, Object> reportParameters = new HashMap<String, Object>();
		for (Map.Entry<String, AdhocParameter> entry : adhocState.getReportParameters().entrySet()) {
			reportParameters.put(entry.getKey(), entry.getValue().getValue());
		}
		AdhocDataStrategy adhocDataStrategy = adhocEngineService.getDataStrategy(adhocState.getFieldManager(), adhocState, reportParameters);
		adhocDataStrategy.initParameters();
		adhocDataStrategy.initSubFilterList();
	}
	
	/**
	 * Upgrade state to the last version.
	 * @param adhocState state to upgrade
	 */
	private void upgradeState(AdhocState adhocState) {
		// A null state stops the conversion; convert() catches the exception and returns false.
		if (adhocState == null) {
			throw new IllegalStateException("Adhoc state should not be null.");
		}

		// Only unified states get measure and crosstab-expansion upgrades; other states pass
		// through unchanged.
		if (adhocState instanceof AdhocUnifiedState) {
			AdhocUnifiedState adhocUnifiedState = (AdhocUnifiedState)adhocState;

			upgradeMeasures(adhocUnifiedState);
			upgradeExpansion(adhocUnifiedState);
		}
	}
	
	private void upgradeMeasures(AdhocUnifiedState state) {
		// A column is marked as a measure when its name is among the state's measure columns and
		// also among the field manager's measures. With columns "amount" and "qty" and metadata
		// measures "amount" and "price", only "amount" gets setMeasure(true). A missing field
		// manager with non-null measures throws.
		if (state.getMeasures() != null) {
			Set<String> namesUsed = new HashSet<String>(state.getMeasures().size());
			for (AdhocColumn column : state.getMeasures()) {
				namesUsed.add(column.getName());
			}
			
			if (state.getFieldManager() == null) {
				throw new IllegalStateException("Field manager should not be null.");
			}
			
			List<AdhocField> adhocFields = state.getFieldManager().getMeasures();
			if (adhocFields != null) {
			    for (AdhocField measure : adhocFields) {
					if (measure != null) {
					    if (namesUsed.contains(measure.getName())) {
					        AdhocColumn column = state.getMeasure(measure.getName());
					        if (column != null) {
					            column.setMeasure(true);
					        }
					    }
					}
				}		
			}
		}		
	}
	
	private void upgradeExpansion(AdhocUnifiedState state) {
		CrosstabStateDelegate crosstabState = state.getCrosstabState();
		
		// Expansion is changed only when the crosstab state carries its upgrade flag and the
		// state's mode is exactly "crosstab".
		if (crosstabState.isUpgradeForAdhocBefore37() && "crosstab".equals(state.getMode()) ) {
			log.info("Ad Hoc report created before JRS 3.7. Updating its levels expansion.");
			upgradeExpansionForNonOlapLevels(crosstabState.getRowDimensions());
			upgradeExpansionForNonOlapLevels(crosstabState.getColumnDimensions());
			
		}
		
	}

	private void upgradeExpansionForNonOlapLevels(List<AdhocQueryDimension> dimensions) {
		// For each non-OLAP dimension with exactly one level, that level is set as expanded on its
		// query dimension; dimensions with more levels are logged and left unchanged.
		for (AdhocQueryDimension dimension : dimensions) {
			if (dimension.getLevels().size() == 1) {
				AdhocQueryLevel level = (AdhocQueryLevel) dimension.getLevels().get(0);
				level.getQueryDimension().setLevelExpansion(level.getName(), true);
			} else {
				log.warn("Non-OLAP crosstab dimension '" + dimension.getName() + "' contains more then one " +
                                "level. Number of levels is " + dimension.getLevels().size());
			}
		}
	}

	private String generateLabel(ExecutionContext executionContext, String folderUri, String label) {
		// Truncates the label to at most 94 characters and appends "_1", "_2" and so on until the
		// folder has no resource with the name derived from the candidate. A 103-character label
		// first becomes 94 characters plus "_1", 96 in all. The loop has no upper bound.
		String generatedLabel = "";
		int index = 0;
		while (true)
		{
			index++;

			generatedLabel = label.substring(0, Math.min(ALLOWED_RESOURCE_NAME_LENGTH, label.length())) + "_" + index;
			String uri = folderUri + "/" + AdhocUtils.prepareResourceName(generatedLabel);

			boolean exists = repositoryService.resourceExists(executionContext, uri);
			if (!exists)
				break;
		}

		return generatedLabel;
	}

	private ReportUnit createReport(ExecutionContext executionContext, AdhocReportUnit adhocReportUnit, AdhocDataView adhocDataView) throws Exception {
		// The new report takes the unit's name, label, description and folder, with overwrite off,
		// and uses the saved data view as its source. The old JRXML copy is attached as an
		// additional resource when one exists.
		ReportDetails reportDetails = new ReportDetails();
		reportDetails.setName(adhocReportUnit.getName());
		reportDetails.setLabel(adhocReportUnit.getLabel());
		reportDetails.setDescription(adhocReportUnit.getDescription());
		reportDetails.setOverwrite(false);
		reportDetails.setLocation(adhocReportUnit.getParentFolder());
		reportDetails.setSourceURI(adhocDataView.getURIString());
		
		FileResource adhocJrxmlFileResource = createAdhocJrxmlCopy(executionContext, adhocReportUnit);
		if (adhocJrxmlFileResource != null) {
			reportDetails.getAdditionalResources().add(new ResourceReference(adhocJrxmlFileResource));
		}
		
		ReportUnit reportUnit = dataViewService.generateReport(executionContext, reportDetails);
		// A null result is turned into an exception, so convert() logs it and returns false.
		if (reportUnit == null) {
			throw new RuntimeException("Unexpected error during report generation. ReportUnit is null.");
		}
		
		log.debug("Created ReportUnit: " + reportUnit.getURIString());
		return reportUnit;
	}

	private void authenticateUser() {
    	// Logs in a synthetic user holding administrator and superuser roles through the external
    	// user service; upgrade() calls this once and each task calls it again on its own thread.
    	User user = new UserImpl();
    	user.setUsername("AdhocUpgradeUser");

    	Role adminRole = new RoleImpl();
    	adminRole.setRoleName("ROLE_ADMINISTRATOR");

    	Role superRole = new RoleImpl();
    	superRole.setRoleName("ROLE_SUPERUSER");

    	user.addRole(adminRole);
    	user.addRole(superRole);

    	externalUserService.makeUserLoggedIn(user);
    }

    private void unauthenticateUser() {
    	// Clears the current thread's authentication rather than restoring a previous one;
    	// upgrade() restores the caller's separately.
    	SecurityContextHolder.getContext().setAuthentication(null);
    }

	public void setRepositoryService(RepositoryService repositoryService) {
		this.repositoryService = repositoryService;
	}

	public void setSearchCriteriaFactory(SearchCriteriaFactory searchCriteriaFactory) {
		this.searchCriteriaFactory = searchCriteriaFactory;
	}

	public void setExternalUserService(ExternalUserService externalUserService) {
		this.externalUserService = externalUserService;
	}

	public void setAdhocEngineService(AdhocEngineServiceImpl adhocEngineService) {
		this.adhocEngineService = adhocEngineService;
	}

	public void setDataViewService(AdhocDataViewRepositoryService dataViewService) {
		this.dataViewService = dataViewService;
	}

	public void setAdhocReferenceDetectionService(AdhocReferenceDetectionService adhocReferenceDetectionService) {
		this.adhocReferenceDetectionService = adhocReferenceDetectionService;
	}

	public void setReportOptionsService(ReportOptionsService reportOptionsService) {
		this.reportOptionsService = reportOptionsService;
	}

	public void setReportLoadingService(ReportLoadingService reportLoadingService) {
		this.reportLoadingService = reportLoadingService;
	}

	public void setMessageSource(MessageSource messageSource) {
		this.messageSource = messageSource;
	}

	/**
	 * Read only when upgrade() creates its fixed pool, so a change takes effect on the next run.
	 */
	public void setThreadsNumber(int threadsNumber) {
		this.threadsNumber = threadsNumber;
	}

	/**
	 * Page size for both the unit paging in prepare() and the dashboard lookups in
	 * removeReportFromDashboards.
	 */
	public void setMaxResults(int maxResults) {
		this.maxResults = maxResults;
	}

	public void setControlLogicCacheManager(ControlLogicCacheManager controlLogicCacheManager) {
		this.controlLogicCacheManager = controlLogicCacheManager;
	}
}
