/*
 * Converts each stored AdhocReportUnit into a saved AdhocDataView plus a newly generated
 * ReportUnit, and moves the unit's report options to the new report. upgrade() counts matching
 * resources and pages through them with prepare(), building one AdhocConvertCallable per URI. It
 * runs them all on a fixed thread pool and sums the failures. Each callable logs in a synthetic
 * administrator, loads the unit, checks canBeConvertedDuringUpgrade and calls convert. convert
 * chains parameter initialisation, data view creation, report options copying, report generation
 * and report options re-pointing in that order. The caller's Spring Security authentication is
 * saved on entry to upgrade() and put back before it returns.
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
import com.brirenex.jasperserver.api.metadata.common.domain.ResourceLookup;
import com.brirenex.jasperserver.api.metadata.common.domain.ResourceReference;
import com.brirenex.jasperserver.api.metadata.common.domain.client.FileResourceImpl;
import com.brirenex.jasperserver.api.metadata.common.service.RepositoryService;
import com.brirenex.jasperserver.api.metadata.common.service.impl.hibernate.util.RepositoryCacheIndicator;
import com.brirenex.jasperserver.api.metadata.jasperreports.domain.ReportUnit;
import com.brirenex.jasperserver.api.metadata.olap.domain.XMLAConnection;
import com.brirenex.jasperserver.api.metadata.user.domain.Role;
import com.brirenex.jasperserver.api.metadata.user.domain.Tenant;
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
import com.brirenex.jasperserver.export.BaseExporterImporter;
import com.brirenex.jasperserver.export.util.CommandOut;
import com.brirenex.jasperserver.inputcontrols.cascade.cache.ControlLogicCacheManager;
import com.brirenex.jasperserver.multipleTenancy.MultiTenancyPathTransformer;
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
import com.brirenex.ji.adhoc.DesignModeStateAdapter;
import com.brirenex.ji.adhoc.query.CompiledQuery;
import com.brirenex.ji.adhoc.report.ReportDetails;
import com.brirenex.ji.adhoc.service.AdhocDataViewRepositoryService;
import com.brirenex.ji.adhoc.service.AdhocEngineServiceImpl;
import com.brirenex.ji.adhoc.service.AdhocUpgradeExecutor;
import com.brirenex.ji.adhoc.strategy.AdhocDataStrategy;
import com.brirenex.ji.adhoc_engine.migration.converter.StateAdapterFactory;
import com.brirenex.ji.report.options.metadata.ReportOptions;
import com.brirenex.ji.report.options.metadata.ReportOptionsLookup;
import com.brirenex.ji.report.options.metadata.ReportOptionsService;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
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

import javax.annotation.Resource;

import net.sf.jasperreports.engine.JRReport;

import org.apache.commons.lang.exception.ExceptionUtils;
import org.hibernate.criterion.Disjunction;
import org.hibernate.criterion.MatchMode;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Restrictions;
import org.springframework.context.MessageSource;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

/**
 * Class-level default is a read-only transaction that only joins an existing one; upgrade() and
 * convert() override it with readOnly=false, and convert() uses REQUIRED so it starts a
 * transaction when none is active.
 */
@Transactional(propagation= Propagation.SUPPORTS, readOnly = true)
public class AdhocUpgradeExecutorImpl implements AdhocUpgradeExecutor {
    /**
     * Upper bound checked in prepareDataView for both the data view name and label; generateLabel
     * cuts labels to this many characters before appending "_" and a counter.
     */
    public final static int ALLOWED_RESOURCE_NAME_LENGTH = 94;
    /**
     * Used as both name and label of the JRXML copy that createReport attaches to the new report.
     */
    public final static String OLD_ADHOC_JRXML_NAME = "oldAdhocJRXML";

    /**
     * Data view name will be report name with the following suffix.
     */
    private final static String ADHOC_DATA_VIEW_NAME_SUFFIX = "_AdhocDataView";
    /**
     * Substituted with String.replace rather than a message formatter, so every literal occurrence
     * is replaced. For example, label "Sales" turns the label template into "Sales Ad Hoc View".
     */
    private static final String LABEL_PLACEHOLDER = "{0}";
    /**
     * Data view label will be report label with the following suffix.
     */
    private final static String ADHOC_DATA_VIEW_LABEL = "{0} Ad Hoc View";
    /**
     * Data view description will look like that.
     */
    private final static String ADHOC_DATA_VIEW_DESCR = "Ad Hoc view created from the {0} report";

    /**
     * Message key resolved through messageSource in the execution context's locale; it is added to
     * the result list only once, and only when at least one unit is found.
     */
    private final static String ADHOC_REPORTS_DETECTED_MESSAGE = "ADH_ADHOC_REPORTS_DETECTED";

    /**
     * Restricts the search to rows whose resourceType column equals the fully qualified
     * AdhocReportUnit class name; it is the only entry of filterList.
     */
    class AdhocReportUnitFilter implements SearchFilter, Serializable {
        public void applyRestrictions(String resourceType, ExecutionContext context, SearchCriteria searchCriteria) {
            String adhocReportUnitPersistentClass = AdhocReportUnit.class.getName();
            searchCriteria.add(Restrictions.eq("resourceType", adhocReportUnitPersistentClass));
        }
    }

    /**
     * Orders results by id ascending, so the offset/limit pages requested by prepare() follow one
     * fixed order.
     */
    class AdhocReportUnitSorter extends SearchSorter implements Serializable {

        private static final String ORDER_BY_PROPERTY = "id";

        protected void addOrder(String resourceType, ExecutionContext context, SearchCriteria searchCriteria) {
            searchCriteria.addOrder(Order.asc(ORDER_BY_PROPERTY));
        }

        /**
         * Left empty, so this sorter adds no projection to the criteria.
         */
        protected void addProjection(String resourceType, ExecutionContext context, SearchCriteria searchCriteria) {
            // Ignore
        }
    }


    /**
     * One conversion unit of work per repository URI, run on a pool thread; everything it needs is
     * captured when prepare() builds it on the upgrading thread.
     */
    class AdhocConvertCallable implements Callable<Boolean> {

        private ExecutionContext executionContext;
        private String adhocReportUri;
        private boolean isImportRun;
        private final Tenant contextTenant;

        AdhocConvertCallable(ExecutionContext executionContext, String adhocReportUri, boolean isImportRun) {
            this.executionContext = executionContext;
            this.adhocReportUri = adhocReportUri;
            this.isImportRun = isImportRun;
            // The tenant is read here, on the thread that builds the task, because call() runs on
            // a different pool thread and re-applies it there for import runs.
            this.contextTenant = BaseExporterImporter.getTenant();
        }

        /**
         * Returns true only when the unit was converted; a skipped unit or any Exception yields
         * false, which upgrade() counts as one error.
         */
        public Boolean call() throws Exception {
            try {
                // Caches are cleared and the repository cache indicator switched off before the
                // unit is read; both the success path and the catch path switch it back on.
                controlLogicCacheManager.clearCache();
                RepositoryCacheIndicator.off();

                // For import runs the monitor is started and the captured tenant set on this
                // worker thread before any repository access.
                if (isImportRun) {
                    ImportRunMonitor.start();
                    BaseExporterImporter.setTenant(contextTenant);
                }

                // The synthetic user is logged in on this pool thread; the login on the upgrading
                // thread is separate.
                authenticateUser();
                log.info("Processing: " + adhocReportUri);
                // The URI came from a search filtered by AdhocReportUnit class, so the cast is
                // expected to hold; a failing cast is caught below and returns false.
                AdhocReportUnit adhocReportUnit = (AdhocReportUnit) repositoryService.getResource(executionContext, adhocReportUri);

                boolean success;
                // Units whose final data source is an XML/A connection are skipped and reported as
                // failures.
                if (canBeConvertedDuringUpgrade(executionContext, adhocReportUnit)) {
                    success = convert(executionContext, adhocReportUnit);
                } else {
                    log.info("Conversion skipped. Refer to the documentation for details.");
                    success = false;
                }

                // Clears this thread's authentication before the thread returns to the pool for
                // the next task.
                unauthenticateUser();
                RepositoryCacheIndicator.on();

                if (isImportRun) {
                    ImportRunMonitor.stop();
                }

                return success;
            } catch (Exception e){
                log.error("Unexpected runtime error occurred during processing AdhocReportUnit.", e);
                RepositoryCacheIndicator.on();
                if (isImportRun) {
                    ImportRunMonitor.stop();
                }
                return false;
            }
        }
    }

    /**
     * Single shared CommandOut instance used by the upgrading thread and every pool thread.
     */
    private static CommandOut log = CommandOut.getInstance();

    private RepositoryService repositoryService;
    private SearchCriteriaFactory searchCriteriaFactory;

    private ExternalUserService externalUserService;
    private AdhocEngineServiceImpl adhocEngineService;
    private AdhocDataViewRepositoryService dataViewService;
    private ReportOptionsService reportOptionsService;
    private ReportLoadingService reportLoadingService;
    private MessageSource messageSource;
    private ControlLogicCacheManager controlLogicCacheManager;
    private MultiTenancyPathTransformer pathTransformer;

    /**
     * threadsNumber sizes the conversion pool; maxResults is the page size for each search in
     * prepare().
     */
    private int threadsNumber = 10;
    private int maxResults = 100;

    /**
     * Sorter and transformer factory are shared across the count query and every page query.
     */
    private SearchSorter sorter = new AdhocReportUnitSorter();
    private TransformerFactory transformerFactory = new BasicTransformerFactory();
    /**
     * Immutable one-element list; getFilterList() copies it into a new list whenever a tenant
     * filter has to be added.
     */
    private final List<SearchFilter> filterList = Collections.unmodifiableList(Collections.singletonList((SearchFilter) new AdhocReportUnitFilter()));

    /**
     * Injected by bean name; supplies the design-mode adapter used to compile the query in
     * initParamsAndSubFilters.
     */
    @Resource(name = "stateAdapterFactory")
    private StateAdapterFactory stateAdapterFactory;

    /**
     * Association name and its alias used by the tenant folder filter built in getFilterList().
     */
    private static final String PARENT_FIELD_NAME = "parent";
    private static final String PARENT_FIELD_ALIAS = "folder";

    /**
     * Runs the whole upgrade and returns the user-facing messages; the list is empty when no
     * AdhocReportUnit matches.
     */
    @Transactional(propagation = Propagation.SUPPORTS, readOnly = false)
    public List<String> upgrade() {
        List<String> messages = new ArrayList<String>();
        // Saved so it can be restored at the end whatever count turns out to be, since
        // authenticateUser() replaces it.
        Authentication callerAuthentication = SecurityContextHolder.getContext().getAuthentication();

        log.info("Starting the upgrade process for AdhocReportUnit objects. " +
                "This process may be very time-consuming, depending on the number of Ad Hoc reports in your repository.");
        authenticateUser();

        ExecutionContext executionContext = getExecutionContext();

        // The same filter list is used for the count and for the page queries, so both see the
        // same tenant restriction.
        int count = repositoryService.getResourcesCount(executionContext, searchCriteriaFactory, getFilterList(), sorter, transformerFactory);
        log.info("Number of AdhocReportUnits found: " + count);

        // With a zero count no executors are created and the method goes straight to restoring the
        // caller's authentication.
        if (count > 0) {
            messages.add(messageSource.getMessage(ADHOC_REPORTS_DETECTED_MESSAGE, null, executionContext.getLocale()));

            List<AdhocConvertCallable> adhocCallableList = new ArrayList<AdhocConvertCallable>(count);

            // Fills adhocCallableList page by page; units whose task could not be built are logged
            // and left out of the list.
            prepare(executionContext, count, adhocCallableList);

            // The tasks reach the pool in random order instead of id order.
            Collections.shuffle(adhocCallableList);

            long startTime = System.currentTimeMillis();

            int errorNumber = 0;
            // Fixed pool of threadsNumber threads; Executors.newFixedThreadPool rejects a value of
            // zero or less with IllegalArgumentException.
            ExecutorService executor = Executors.newFixedThreadPool(threadsNumber);
            ExecutorService singleThreadExecutor = Executors.newSingleThreadExecutor();

            try {
                log.info("Starting processing of AdhocReportUnit objects which are not referenced from dashboard");
                log.info("Number of objects to process " + adhocCallableList.size());
                // invokeAll blocks until every task has finished and returns the futures in the
                // same order as the list.
                List<Future<Boolean>> conversionResults = executor.invokeAll(adhocCallableList);

                // Process invocation results
                for (Future<Boolean> conversionResult : conversionResults) {
                    // Each false result or failed future adds exactly one to errorNumber.
                    errorNumber += extractErrorNumber(conversionResult);
                }
            } catch (InterruptedException e) {
                log.error("Interruption error during running conversion tasks",e);
            }

            log.info("Shutting down conversion task executors");
            executor.shutdown();
            singleThreadExecutor.shutdown();

            // Clears authentication on this thread; the caller's own authentication is restored
            // after the if block.
            unauthenticateUser();

            if (errorNumber == 0) {
                log.info("Upgrade process for AdhocReportUnit objects completed successfully.");
            } else {
                log.warn("Upgrade process for AdhocReportUnit objects completed. " +
                        "There are " + errorNumber + " objects of " + count + " for which there were some errors" +
                        " during the conversion. Switch on debug for more information.");
            }

            // Elapsed time runs from just before the pools were created to after shutdown and
            // logging. Example: 5000 ms for count 10 with 2 errors gives 5000/8 = 625 ms; when
            // every unit failed the average is printed as 0 instead of dividing by zero.
            long endTime = System.currentTimeMillis();
            long timeToUpgrade = endTime - startTime;
            log.info("Upgrade process took " + timeToUpgrade + "ms. Average is "
                    + "(without failed or skipped conversions) "
                    + ((count - errorNumber) == 0 ? 0 : timeToUpgrade/(count - errorNumber))
                    + "ms");
        }
        // Runs for both zero and non-zero counts, so the caller's authentication is always put
        // back on the normal return path.
        SecurityContextHolder.getContext().setAuthentication(callerAuthentication);
        return messages;
    }

    /**
     * Pages through matching units by offset. Example: count 250 with maxResults 100 queries
     * offsets 0, 100 and 200, getting 100, 100 and 50 results. An empty page ends the loop early,
     * for instance when units disappear between the count and the page queries.
     */
    private void prepare(ExecutionContext executionContext,
                         int count,
                         List<AdhocConvertCallable> adhocCallableList) {
        List<ResourceLookup> resources;
        int processedNumber = 0;

        while (processedNumber < count) {
            resources = repositoryService.getResources(executionContext, searchCriteriaFactory, getFilterList(), sorter, transformerFactory, processedNumber, maxResults);
            if (resources.isEmpty()) {
                break;
            }

            for (ResourceLookup resourceLookup : resources) {
                try {
                    adhocCallableList.add(
                            new AdhocConvertCallable(executionContext, resourceLookup .getURIString(), ImportRunMonitor.isImportRun())
                    );
                } catch (Exception e) {
                    log.error("Unexpected runtime error occurred during preparing AdhocReportUnit for processing", e);
                }
            }

            // Offset advances by the actual page size rather than maxResults, so a short page
            // still moves the offset correctly.
            processedNumber += resources.size();
        }
    }

    /**
     * Turns one future into 0 or 1. get() blocks until the task is done, and a false result, an
     * interruption or an exception thrown by the task each count as one.
     */
    private int extractErrorNumber(Future<Boolean> conversionResult) {
        int errorNumber = 0;
        try {
            if (!conversionResult.get()) {
                ++errorNumber;
            }
        } catch (InterruptedException e) {
            ++errorNumber;
            log.error("Unexpected runtime error occurred during processing conversion result.", e);
        } catch (ExecutionException e) {
            ++errorNumber;
            log.error("Unexpected runtime error occurred during processing conversion result.", e);
        }
        return errorNumber;
    }

    /**
     * Resolves the unit's data source through adhocEngineService.getFinalResource and refuses only
     * XMLAConnection sources; every other data source type passes. It is protected, so a subclass
     * can add further checks.
     */
    protected boolean canBeConvertedDuringUpgrade(ExecutionContext executionContext, AdhocReportUnit adhocReportUnit) {
        com.brirenex.jasperserver.api.metadata.common.domain.Resource dataSource = adhocEngineService.getFinalResource(executionContext,
                adhocReportUnit.getDataSource(), com.brirenex.jasperserver.api.metadata.common.domain.Resource.class);

        if (dataSource instanceof XMLAConnection) {
            log.warn("Current AdhocReportUnit cannot be converted during upgrade process because it has XML/A datasource.");
            return false;
        }

        return true;
    }

    /**
     * Works only on AdhocUnifiedState. The main JRXML is loaded as a JRReport and the ad hoc
     * parameters are resolved into the state from it. Without a local JRXML it does nothing, and
     * exceptions propagate to convert, which returns false.
     */
    private void initReportUnitParams(ExecutionContext executionContext, AdhocReportUnit adhocReportUnit) throws Exception {
        log.debug("Initialization of report parameters.");
        if (adhocReportUnit.getAdhocState() instanceof AdhocUnifiedState) {
            AdhocUnifiedState state = (AdhocUnifiedState)adhocReportUnit.getAdhocState();
            FileResource adhocJrxml = getAdhocJrxml(adhocReportUnit);
            if (null != adhocJrxml) {
                JRReport jrReport = reportLoadingService.getJasperReport(executionContext, adhocJrxml, false);
                adhocEngineService.resolveAdhocParameters(executionContext, state, adhocReportUnit, jrReport, null);
            }
        } else {
            log.warn("Not unified state - can't init report parameters.");
        }
    }

    /**
     * Returns null when the unit has no main report or the main report has no local resource. The
     * lookup goes through the loading service's repository service with a null execution context.
     */
    private FileResource getAdhocJrxml(AdhocReportUnit adhocReportUnit) {
        FileResource adhocJrxml = null;
        if ((adhocReportUnit.getMainReport() != null) && (adhocReportUnit.getMainReport().getLocalResource() != null)) {
            adhocJrxml = (FileResource) reportLoadingService.getRepositoryService().getResource(null,
                    adhocReportUnit.getMainReport().getLocalResource().getURIString(), FileResource.class);
        }
        return adhocJrxml;
    }

    /**
     * The runtime context's locale and time zone are set to the JVM defaults. This locale picks
     * the language of the detected-reports message and of the data view metadata.
     */
    protected ExecutionContext getExecutionContext() {
        ExecutionContextImpl context = (ExecutionContextImpl) ExecutionContextImpl.getRuntimeExecutionContext();
        context.setLocale(Locale.getDefault());
        context.setTimeZone(TimeZone.getDefault());
        return context;
    }

    /**
     * Returns false for a null unit or any Throwable and true after all steps succeed;
     * UpgradeRunMonitor is stopped on both paths. The data view must be saved before createReport,
     * which uses its URI as the report source. Options copies are built before the report exists
     * and saved only once its URI is known.
     */
    @Transactional(propagation = Propagation.REQUIRED, readOnly = false)
    public boolean convert(ExecutionContext executionContext, AdhocReportUnit adhocReportUnit) {
        if (adhocReportUnit == null) {
            return false;
        }
        UpgradeRunMonitor.start();
        try {
            // A non-default theme only produces a warning; no theme data is carried into the new
            // objects.
            if ((adhocReportUnit.getAdhocState() != null) && !adhocReportUnit.getAdhocState().hasDefaultTheme()) {
                log.warn("Ad Hoc styles are deprecated. The server will apply the default styles to the report.");
            }

            initReportUnitParams(executionContext, adhocReportUnit);

            //Create AdhocDataView which will be linked to the new ReportUnit
            AdhocDataView adhocDataView = createAdhocDataView(executionContext, adhocReportUnit);

            // Create ReportOption copies to save references
            List<ReportOptions> reportOptionsList = createReportOptionsList(executionContext, adhocReportUnit);

            ReportUnit reportUnit = createReport(executionContext, adhocReportUnit, adhocDataView);

            updateReportOptionsWithNewReportReference(executionContext, reportOptionsList, reportUnit);
            UpgradeRunMonitor.stop();
            return true;
        } catch (Throwable t) {
            UpgradeRunMonitor.stop();
            int classNotFoundThrowableIndex = ExceptionUtils.indexOfThrowable(t, ClassNotFoundException.class);
            if (classNotFoundThrowableIndex >= 0 && ExceptionUtils.getThrowables(t)[classNotFoundThrowableIndex].getMessage().contains("Driver")) {
                log.error("Error converting AdhocReportUnit (URL="
                        + adhocReportUnit.getURIString() + ") to AdhocDataView + ReportUnit." + " Driver " + ExceptionUtils.getThrowables(t)[classNotFoundThrowableIndex].getMessage() + " not found.", t);
            } else {
                log.error("Error converting AdhocReportUnit (URL="
                        + adhocReportUnit.getURIString() + ") to AdhocDataView + ReportUnit", t);
            }
            return false;
        }
    }

    /**
     * Builds an unsaved copy of the main JRXML resource, or returns null when there is none.
     * Properties come from the FileResourceImpl copy constructor and the bytes from a separate
     * getResourceData call. Version is set to -1 and name and label to OLD_ADHOC_JRXML_NAME.
     */
    private FileResource createAdhocJrxmlCopy(ExecutionContext executionContext, AdhocReportUnit adhocReportUnit) {
        FileResource adhocJrxml = getAdhocJrxml(adhocReportUnit);
        FileResource fileResource = null;
        if (null != adhocJrxml) {
            FileResourceData adhocJrxmlData = repositoryService.getResourceData(executionContext, adhocJrxml.getURIString());
            fileResource = new FileResourceImpl((FileResourceImpl) adhocJrxml);
            fileResource.setVersion(-1);
            fileResource.setData(adhocJrxmlData.getData());
            fileResource.setName(OLD_ADHOC_JRXML_NAME);
            fileResource.setLabel(OLD_ADHOC_JRXML_NAME);
        }
        return fileResource;
    }

    /**
     * For each options entry of the unit it loads the full ReportOptions and builds a new, unsaved
     * instance. The copy takes name, label, description, parent folder, options name and input
     * values. The report reference is left unset for updateReportOptionsWithNewReportReference. A
     * null or empty lookup array gives an immutable empty list.
     */
    private List<ReportOptions> createReportOptionsList(ExecutionContext executionContext,
                                                        AdhocReportUnit adhocReportUnit) {
        ReportOptionsLookup[] reportOptionsLookups =
                reportOptionsService.getReportOptionsList(executionContext, adhocReportUnit.getURIString());
        if ((reportOptionsLookups == null) || (reportOptionsLookups.length == 0)) {
            log.debug("No ReportOptions associated with AdhocReportUnit");
            return Collections.emptyList();
        }

        log.debug("Number of ReportOptions associated with AdhocReportUnit: " + reportOptionsLookups.length);

        List<ReportOptions> reportOptionsList = new ArrayList<ReportOptions>(reportOptionsLookups.length);
        for (ReportOptionsLookup reportOptionsLookup : reportOptionsLookups) {
            ReportOptions reportOptions =
                    reportOptionsService.loadReportOptions(executionContext, reportOptionsLookup.getURIString());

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

    /**
     * Points every copied options object at the new report URI and saves it; an empty list saves
     * nothing.
     */
    private void updateReportOptionsWithNewReportReference(ExecutionContext executionContext,
                                                           List<ReportOptions> reportOptionsList,
                                                           ReportUnit reportUnit) {
        for (ReportOptions reportOptions : reportOptionsList) {
            reportOptions.setReport(reportUnit.getURIString());

            reportOptionsService.saveOptions(executionContext, reportOptions);

            log.debug("ReportOptions updated with ReportUnit reference: " + reportOptions.getURIString());
        }
    }

    /**
     * The data view is prepared, initialised by the engine and saved, in that order, before its
     * URI is logged and used by createReport.
     */
    private AdhocDataView createAdhocDataView(ExecutionContext executionContext,
                                              AdhocReportUnit adhocReportUnit) throws Exception {
        AdhocDataView adhocDataView = prepareDataView(executionContext, adhocReportUnit);
        adhocEngineService.initNewDataView(executionContext, adhocDataView);
        adhocEngineService.saveDataView(executionContext, adhocDataView);

        log.debug("Created AdhocDataView: " + adhocDataView.getURIString());

        return adhocDataView;
    }

    /**
     * Builds an unsaved data view in the unit's folder. Normally name is the unit name plus
     * "_AdhocDataView" and label follows the label template. Example: a 90-character label becomes
     * 102 characters with " Ad Hoc View", which exceeds 94. The label is then regenerated by
     * generateLabel, and the name is derived from that label. The description always uses the
     * unit's original label.
     */
    private AdhocDataView prepareDataView(ExecutionContext executionContext,
                                          AdhocReportUnit adhocReportUnit) throws Exception {
        AdhocDataView adhocDataView = (AdhocDataView) repositoryService.newResource(executionContext, AdhocDataView.class);

        String name = adhocReportUnit.getName() + ADHOC_DATA_VIEW_NAME_SUFFIX;
        String label = ADHOC_DATA_VIEW_LABEL.replace(LABEL_PLACEHOLDER, adhocReportUnit.getLabel());

        if (name.length() > ALLOWED_RESOURCE_NAME_LENGTH || label.length() > ALLOWED_RESOURCE_NAME_LENGTH) {
            label = generateLabel(executionContext, adhocReportUnit.getParentFolder(), label);
            name = AdhocUtils.prepareResourceName(label);
        }
        String description = ADHOC_DATA_VIEW_DESCR.replace(LABEL_PLACEHOLDER, adhocReportUnit.getLabel());

        adhocDataView.setName(name);
        adhocDataView.setLabel(label);
        adhocDataView.setDescription(description);
        adhocDataView.setParentFolder(adhocReportUnit.getParentFolder());

        // Input control view, prompt flag and controls layout are copied from the unit unchanged.
        adhocDataView.setInputControlRenderingView(adhocReportUnit.getInputControlRenderingView());
        adhocDataView.setAlwaysPromptControls(adhocReportUnit.isAlwaysPromptControls());
        adhocDataView.setControlsLayout(adhocReportUnit.getControlsLayout());
        adhocDataView.setAdhocState(prepareAdhocState(executionContext, adhocReportUnit));

        return adhocDataView;
    }

    /**
     * Reuses and mutates the unit's own AdhocState instance rather than building a new one. It
     * attaches data view metadata built for the context's locale and time zone, then initialises
     * parameters and sub-filters, then applies the state upgrades. The field manager has to be set
     * first because initParamsAndSubFilters reads it.
     */
    private AdhocState prepareAdhocState(ExecutionContext executionContext,
                                         AdhocReportUnit adhocReportUnit) throws Exception {
        AdhocState adhocState = adhocReportUnit.getAdhocState();
        AdhocMetadata adhocMetadata = adhocEngineService.getAdhocMetadataFactory().getDataViewMetadata(adhocReportUnit, executionContext.getLocale(), executionContext.getTimeZone());

        adhocState.setFieldManager(adhocMetadata);
        initParamsAndSubFilters(adhocState, executionContext);
        upgradeState(adhocState);

        return adhocState;
    }

    /**
     * Flattens the AdhocParameter map to name→value, builds the data strategy and design-mode
     * adapter, compiles the query, and lets the compiled query fill the state's sub-filter list.
     * The casts require an AdhocUnifiedState; any other state throws here and convert returns
     * false.
     */
    private void initParamsAndSubFilters(AdhocState adhocState, ExecutionContext executionContext) throws Exception {
        Map<String, Object> reportParameters = new HashMap<String, Object>();
        for (Map.Entry<String, AdhocParameter> entry : adhocState.getReportParameters().entrySet()) {
            reportParameters.put(entry.getKey(), entry.getValue().getValue());
        }

        AdhocDataStrategy adhocDataStrategy = adhocEngineService.getDataStrategy(adhocState.getFieldManager(), adhocState, reportParameters);
        DesignModeStateAdapter designModeStateAdapter = stateAdapterFactory.getDesignModeStateAdapter((AdhocUnifiedState) adhocState, adhocDataStrategy, executionContext.getLocale(), executionContext.getTimeZone());
        CompiledQuery cq = designModeStateAdapter.compile();
        cq.initSubFilterList((AdhocUnifiedState)adhocState);
    }

    /**
     * A null state throws IllegalStateException; states that are not AdhocUnifiedState are
     * returned unchanged.
     */
    private void upgradeState(AdhocState adhocState) {
        if (null == adhocState) {
            throw new IllegalStateException("Adhoc state should not be null.");
        }
        if (adhocState instanceof AdhocUnifiedState) {
            AdhocUnifiedState adhocUnifiedState = (AdhocUnifiedState)adhocState;
            upgradeMeasures(adhocUnifiedState);
            upgradeExpansion(adhocUnifiedState);
        }
    }

    /**
     * Flags a state column as a measure when its name also appears among the metadata's measure
     * fields. Example: state measures "amount" and "region" with metadata measures ["amount"] flag
     * only "amount". A null measures list skips everything, and a null field manager throws.
     */
    private void upgradeMeasures(AdhocUnifiedState state) {
        if (state.getMeasures() != null) {
            Set<String> namesUsed = new HashSet<String>(state.getMeasures().size());
            for (AdhocColumn column : state.getMeasures()) {
                namesUsed.add(column.getName());
            }
            AdhocMetadata fieldManager = state.getFieldManager();
            if (fieldManager == null) {
                throw new IllegalStateException("Field manager should not be null.");
            }
            List<AdhocField> adhocFields = state.getFieldManager().getMeasures();
            if (adhocFields != null) {
                for (AdhocField measure : adhocFields) {
                    if (measure != null && namesUsed.contains(measure.getName())) {
                        AdhocColumn column = state.getMeasure(measure.getName());
                        if (column != null) {
                            column.setMeasure(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Applies only when the crosstab delegate reports a pre-3.7 upgrade and the mode is exactly
     * "crosstab"; row dimensions are handled before column dimensions.
     */
    private void upgradeExpansion(AdhocUnifiedState state) {
        CrosstabStateDelegate crosstabState = state.getCrosstabState();
        if (crosstabState.isUpgradeForAdhocBefore37() && "crosstab".equals(state.getMode())) {
            log.info("Ad Hoc report created before JRS 3.7. Updating its levels expansion.");
            upgradeExpansionForNonOlapLevels(crosstabState.getRowDimensions());
            upgradeExpansionForNonOlapLevels(crosstabState.getColumnDimensions());
        }
    }

    /**
     * A dimension with exactly one level gets that level expanded through its query dimension.
     * Dimensions with any other level count are only logged and left unchanged.
     */
    private void upgradeExpansionForNonOlapLevels(List<AdhocQueryDimension> dimensions) {
        for (AdhocQueryDimension dimension : dimensions) {
            if (dimension.getLevels().size() == 1) {
                AdhocQueryLevel level = dimension.getLevels().get(0);
                level.getQueryDimension().setLevelExpansion(level.getUniqueName(), true);
            } else {
                log.warn("Non-OLAP crosstab dimension '" + dimension.getName() + "'" +
                        " contains more then one level. Number of levels is " + dimension.getLevels().size());
            }
        }
    }

    /**
     * Tries suffixes _1, _2, … on the label cut to 94 characters until folderUri + "/" +
     * prepareResourceName(candidate) does not exist in the repository. Example: if the "_1"
     * candidate's URI exists, "_2" is tried next. The loop has no upper bound and ends only at a
     * free URI.
     */
    private String generateLabel(ExecutionContext executionContext, String folderUri, String label) {
        String generatedLabel = "";
        String uri;
        int index = 0;
        boolean exists = false;

        do {
            index++;
            generatedLabel = label.substring(0, Math.min(ALLOWED_RESOURCE_NAME_LENGTH, label.length())) + "_" + index;
            uri = folderUri + "/" + AdhocUtils.prepareResourceName(generatedLabel);
            exists = repositoryService.resourceExists(executionContext,uri);
        } while (exists);

        return generatedLabel;
    }

    /**
     * Describes the new report with the unit's own name, label, description and folder, with
     * overwrite off and the data view URI as source. The JRXML copy, when present, is attached as
     * an additional resource. A null result from generateReport becomes a RuntimeException so that
     * convert returns false.
     */
    private ReportUnit createReport(ExecutionContext executionContext,
                                    AdhocReportUnit adhocReportUnit,
                                    AdhocDataView adhocDataView) throws Exception {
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

        if (null == reportUnit) {
            throw new RuntimeException("Unexpected error during report generation. ReportUnit is null.");
        }

        log.debug("Created ReportUnit: " + reportUnit.getURIString());

        return reportUnit;
    }

    /**
     * Builds an in-memory user holding the administrator and superuser roles and logs it in
     * through externalUserService. It is called on the upgrading thread and again at the start of
     * every task's call().
     */
    private void authenticateUser() {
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

    /**
     * Evaluates to "folder.URI", the parent folder URI seen through the alias created in the
     * tenant filter.
     */
    private static final String URI_FIELD = PARENT_FIELD_ALIAS.concat(".URI");
    /**
     * Without a tenant the shared immutable list is returned. With a tenant, a fresh copy gets an
     * extra filter matching units whose folder equals the tenant folder or lies below it. The same
     * two tests are added for each root folder from pathTransformer, and root folders are read
     * once per call.
     */
    private List<SearchFilter> getFilterList() {
        final Tenant contextTenant = BaseExporterImporter.getTenant();

        if (contextTenant != null) {
            List<SearchFilter> resultList = new LinkedList<SearchFilter>(filterList);
            final String[] rootPaths = pathTransformer.getRootFolders();

            SearchFilter additionalFilter = new SearchFilter() {
                public void applyRestrictions(String resourceType, ExecutionContext context, SearchCriteria criteria) {
                    criteria.createAlias(PARENT_FIELD_NAME, PARENT_FIELD_ALIAS);

                    Disjunction disjunction = Restrictions.disjunction();
                    String tenantFolderUri = addSeparator(contextTenant.getTenantFolderUri());

                    // The prefix match uses the path plus "/" so that tenant folder
                    // "/organizations/t1" matches "/organizations/t1/reports" but not
                    // "/organizations/t10"; the exact-match test below covers the folder itself.
                    disjunction.add(Restrictions.like(URI_FIELD, tenantFolderUri, MatchMode.START));
                    disjunction.add(Restrictions.eq(URI_FIELD, contextTenant.getTenantFolderUri()));

                    if (rootPaths != null) {
                        for (String rootPath : rootPaths) {
                            disjunction.add(Restrictions.like(URI_FIELD, addSeparator(rootPath), MatchMode.START));
                            disjunction.add(Restrictions.eq(URI_FIELD, rootPath));
                        }
                    }

                    criteria.add(disjunction);
                }
            };
            resultList.add(additionalFilter);

            return resultList;
        }

        return filterList;
    }

    /**
     * Appends "/" only when it is missing: "/a" becomes "/a/", while "/a/" is returned as is.
     */
    private String addSeparator(String path) {
        if (path.endsWith("/")) {
            return path;
        } else {
           return path.concat("/");
        }
    }

    /**
     * Clears the authentication in the current thread's security context.
     */
    private void unauthenticateUser() {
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
     * Must be positive, because the value is passed straight to Executors.newFixedThreadPool in
     * upgrade().
     */
    public void setThreadsNumber(int threadsNumber) {
        this.threadsNumber = threadsNumber;
    }

    /**
     * Page size for each repository search in prepare(); larger values mean fewer queries but
     * bigger pages.
     */
    public void setMaxResults(int maxResults) {
        this.maxResults = maxResults;
    }

    public void setControlLogicCacheManager(ControlLogicCacheManager controlLogicCacheManager) {
        this.controlLogicCacheManager = controlLogicCacheManager;
    }

    /**
     * Root folders from this transformer are only consulted when a tenant is set during the
     * upgrade.
     */
    public void setPathTransformer(MultiTenancyPathTransformer pathTransformer) {
        this.pathTransformer = pathTransformer;
    }

}
