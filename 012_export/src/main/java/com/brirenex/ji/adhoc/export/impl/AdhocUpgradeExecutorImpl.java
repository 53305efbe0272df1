package com.brirenex.ji.adhoc.export.impl;

import com.brirenex.commons.adhoc.AdhocField;
import com.brirenex.commons.adhoc.AdhocMetadata;
import com.brirenex.jasperserver.api.common.domain.ExecutionContext;
import com.brirenex.jasperserver.api.common.domain.impl.ExecutionContextImpl;
import com.brirenex.jasperserver.api.engine.jasperreports.service.impl.ReportLoadingService;
import com.brirenex.jasperserver.api.metadata.common.domain.FileResource;
import com.brirenex.jasperserver.api.metadata.common.domain.FileResourceData;
import com.brirenex.jasperserver.api.metadata.common.domain.Resource;
import com.brirenex.jasperserver.api.metadata.common.domain.ResourceLookup;
import com.brirenex.jasperserver.api.metadata.common.domain.ResourceReference;
import com.brirenex.jasperserver.api.metadata.common.domain.client.FileResourceImpl;
import com.brirenex.jasperserver.api.metadata.common.service.RepositoryService;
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
import com.brirenex.ji.adhoc.AdhocColumn;
import com.brirenex.ji.adhoc.AdhocDataView;
import com.brirenex.ji.adhoc.AdhocParameter;
import com.brirenex.ji.adhoc.AdhocReportUnit;
import com.brirenex.ji.adhoc.AdhocState;
import com.brirenex.ji.adhoc.AdhocUnifiedState;
import com.brirenex.ji.adhoc.AdhocUtils;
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
import com.brirenex.ji.util.upgrade.UpgradeRunMonitor;

import java.text.DecimalFormat;
import java.text.NumberFormat;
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

import net.sf.jasperreports.engine.JRReport;

import org.hibernate.criterion.Order;
import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Restrictions;
import org.springframework.context.MessageSource;
import org.springframework.security.context.SecurityContextHolder;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

/**
 * Upgrade process implementation. Detect Adhoc reports and convert them to AdhocDataView + ReportUnit.
 *
 */
@Transactional(propagation = Propagation.SUPPORTS, readOnly = true)
public class AdhocUpgradeExecutorImpl implements AdhocUpgradeExecutor
{
    /**
     * 100 - 6 = 94. The same limit decides when prepareDataView generates a new name and label,
     * and how far generateLabel truncates before appending the index.
     */
    public static final int ALLOWED_RESOURCE_NAME_LENGTH = 100 - 6; // save 6 chars for suffix _NN if generate label
    public static final String OLD_ADHOC_JRXML_NAME = "oldAdhocJRXML";

    private static final String ADHOC_DATA_VIEW_NAME_SUFFIX = "_AdhocDataView";
    private static final String LABEL_PLACEHOLDER = "{0}";
    private static final String ADHOC_DATA_VIEW_LABEL = LABEL_PLACEHOLDER + " Ad Hoc View";
    private static final String ADHOC_DATA_VIEW_DESCR = "Ad Hoc view created from the " + LABEL_PLACEHOLDER + " report";
    private static final String ADHOC_REPORTS_DETECTED_MESSAGE = "ADH_ADHOC_REPORTS_DETECTED";
    private static final int MAX_RESULTS = 100;

    /**
     * This class is used to filter unnecessary resources from search request.
     */
    class AdhocReportUnitFilter implements SearchFilter
    {
        @SuppressWarnings("unchecked")
        public void applyRestrictions(String type, ExecutionContext context, SearchCriteria criteria)
        {
            // The match is on the persistent class name in the resourceType column, so only
            // AdhocReportUnit rows are counted and paged.
            String adhocReportUnitPersistentClass = AdhocReportUnit.class.getName();
            criteria.add(Restrictions.eq("resourceType", adhocReportUnitPersistentClass));
        }
    }

    /**
     * This class is used to sort found entities.
     */
    class AdhocReportUnitSorter implements SearchSorter
    {
        private static final String LABEL_PROPERTY = "label";

        @SuppressWarnings("unchecked")
        public void applyOrder(String type, ExecutionContext context, SearchCriteria criteria)
        {
            // A fixed order is needed for the offset paging in upgrade(), because failed units
            // must keep their place at the head of each new query.
            criteria.addOrder(Order.asc(LABEL_PROPERTY)); //sort by label
            criteria.addProjection(Projections.property("label"));
        }
    }

    /**
     * This source is assigned to every matching dashboard frame in addReportToDashboards.
     */
    private static final String REPORT_UNIT_SRC_FOR_DASHBOARD = CipherUtil.uriDecode(
        "/flow.html?_flowId=viewReportFlow&viewAsDashboardFrame=true&reportUnit=");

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


    /**
     * <p>Method runs whole upgrade process.
     * Detects Ad hoc reports and converts them to AdhocDataView instances.</p>
     *
     * @return list containing messages about upgrade issues that could happen
     */
    @Override
    @Transactional(propagation = Propagation.SUPPORTS, readOnly = false)
    public List<String> upgrade()
    {
        List<String> messages = new ArrayList<String>();

        log.info("Starting the upgrade process for AdhocReportUnit objects. This process may be very " +
            "time-consuming, depending on the number of Ad Hoc reports in your repository.");

        // All searches, conversions and saves below run as this user with administrator and
        // superuser roles. unauthenticateUser() clears it after the loop.
        authenticateUser();

        List<SearchFilter> filterList = Arrays.asList((SearchFilter)new AdhocReportUnitFilter());
        SearchSorter sorter = new AdhocReportUnitSorter();
        ExecutionContext executionContext = getExecutionContext();
        TransformerFactory transformerFactory = new BasicTransformerFactory();

        int count = repositoryService.getResourcesCount(executionContext, searchCriteriaFactory,
                filterList, sorter, transformerFactory);
        // The detection message is added once, however many units were found, and it is the only
        // entry the returned list ever gets.
        if (count > 0)
        {
            messages.add(messageSource.getMessage(ADHOC_REPORTS_DETECTED_MESSAGE, null, executionContext.getLocale()));
        }

        log.info("Number of AdhocReportUnits found: " + count);

        NumberFormat percentFormat = new DecimalFormat("##.##");
        int errorNumber = 0;
        for (int processedNumber = 0; processedNumber < count;)
        {
            //search starts after the units that failed to convert, not at processedNumber
            int indexToStartReportsSearch = errorNumber;
            // The offset assumes each converted unit drops out of this filtered search, while
            // skipped and failed units stay in it. With the label sort, those failures fill the
            // first errorNumber rows, so starting there reaches the units not yet tried. Example:
            // after 3 failures and 97 conversions, the next page starts at row 3.
            List<ResourceLookup> resources = repositoryService.getResources(executionContext, searchCriteriaFactory
                    , filterList, sorter, transformerFactory, indexToStartReportsSearch, MAX_RESULTS);
            if (resources.isEmpty())
            {
                break;
            }
            for (ResourceLookup resourceLookup : resources)
            {
                AdhocReportUnit adhocReportUnit;
                boolean success = false;
                try
                {
                    log.info("Processing: " + resourceLookup.getURIString());
                    adhocReportUnit = (AdhocReportUnit)repositoryService.getResource(executionContext, resourceLookup.getURIString());
                    if (canBeConvertedDuringUpgrade(executionContext, adhocReportUnit))
                    {
                        success = convert(executionContext, adhocReportUnit);
                    }
                    else //can't be converted
                    {
                        log.info("Conversion skipped. Refer to the documentation for details.");
                    }
                    // Skipped units count as errors too, because they remain AdhocReportUnits and
                    // still take rows ahead of the search offset.
                    if (!success) // conversion was skipped or failed
                    {
                        ++errorNumber;
                    }
                }
                catch (Exception e) //should prevent process to be stopped because of one AdhocReportUnit exception
                {
                    log.error("Unexpected runtime error occurred during processing " +
                        "AdhocReportUnit. Conversion will be continued with next AdhocReportUnit " +
                        "if exists.", e);
                    // Units that threw still match the filter as well, so the offset must move
                    // past them.
                    ++errorNumber; //anyway it's error, write it down
                }

            }
            processedNumber += resources.size();
            /* report about progress */
            log.info("Processed " + percentFormat.format((100*processedNumber) / count) + "%");
        }
        unauthenticateUser();
        if (errorNumber == 0)
        {
            
            log.info("Upgrade process for AdhocReportUnit objects completed successfully.");
        }
        else
        {

            log.warn("Upgrade process for AdhocReportUnit objects completed. There are " + errorNumber +
                " objects of " + count + " for which there were some errors during the conversion. Switch on " +
                "debug for more information.");
        }
        return messages;
    }

    /**
     * Returns can AdhocReportUnit be converted or not during the upgrade.
     *
     * @param executionContext execution context
     * @param adhocReportUnit adhoc report unit
     * @return can adhoc report unit be converted during upgrade
     */
    protected boolean canBeConvertedDuringUpgrade(ExecutionContext executionContext,
                                                  AdhocReportUnit adhocReportUnit)
    {
        Resource dataSource = adhocEngineService.getFinalResource(executionContext,
            adhocReportUnit.getDataSource(), Resource.class);
        if (dataSource instanceof XMLAConnection)
        {
            log.warn("Current AdhocReportUnit cannot be converted during upgrade process because " +
                "it has XML/A datasource.");
            return false;
        }
        return true;
    }

    private void initReportUnitParams(ExecutionContext executionContext, AdhocReportUnit adhocReportUnit) throws Exception
    {
        log.debug("Initialization of report parameters.");
        // Only unified states get their parameters resolved. Other states are logged and left as
        // they are.
        if(adhocReportUnit.getAdhocState() instanceof AdhocUnifiedState)
        {
            AdhocUnifiedState state = (AdhocUnifiedState)adhocReportUnit.getAdhocState();
            FileResource adhocJrxml = getAdhocJrxml(adhocReportUnit);
            if(adhocJrxml != null)
            {
                JRReport jrReport = reportLoadingService.getJasperReport(executionContext, adhocJrxml, false);
                adhocEngineService.resolveAdhocParameters(executionContext, state, adhocReportUnit, jrReport, null);
            }
        }
        else
        {
            log.warn("Not unified state - can't init report parameters.");
        }
    }

    private FileResource getAdhocJrxml(AdhocReportUnit adhocReportUnit)
    {
        // The result is null when the unit has no main report or the main report has no local
        // resource. Callers then skip parameter resolution and the jrxml copy.
        FileResource adhocJrxml = null;
        if(adhocReportUnit.getMainReport() != null && adhocReportUnit.getMainReport().getLocalResource() != null)
        {
            adhocJrxml = (FileResource)reportLoadingService.getRepositoryService().getResource(null,
                adhocReportUnit.getMainReport().getLocalResource().getURIString(), FileResource.class);
        }
        return adhocJrxml;
    }

    /**
     * Returns execution context
     *
     * @return execution context
     */
    protected static ExecutionContext getExecutionContext()
    {
        // The runtime context must be an ExecutionContextImpl for this cast. Locale and time zone
        // come from the JVM defaults, and the detection message in upgrade() is looked up in this
        // locale.
        ExecutionContextImpl context = (ExecutionContextImpl)ExecutionContextImpl.getRuntimeExecutionContext();
        context.setLocale(Locale.getDefault());
        context.setTimeZone(TimeZone.getDefault());
        return context;
    }

    /**
     * Method in this method creates AdhocDataView based on given AdhocReportUnit and
     * than by this AdhocDataView copy of AdhocReportUnit is generated. After that
     * all related report interface ReportOptions are updates with new AdhocReportUnit copy.
     * And final step is searching all dashboards which has reference to the old AdhocReportUnit and
     * replacing old reference with new AdhocReportUnit reference.
     *
     * @param executionContext execution context
     * @param adhocReportUnit adhoc report unit to convert to ReportUnit
     * @return true if success, false if error
     */
    @Transactional(propagation = Propagation.REQUIRED, readOnly = false)
    public boolean convert(ExecutionContext executionContext, AdhocReportUnit adhocReportUnit)
    {
        // A null unit is reported as a failed conversion, before UpgradeRunMonitor is started.
        if (adhocReportUnit == null)
        {
            return false;
        }

            // start is called before the try, and both the success path and the catch call stop,
            // so every start is paired with one stop.
            UpgradeRunMonitor.start();

        try
        {
            if (adhocReportUnit.getAdhocState() != null && !adhocReportUnit.getAdhocState().hasDefaultTheme())
            {
                log.warn("Ad Hoc styles are deprecated. The server will apply the default styles to the report.");
            }

            initReportUnitParams(executionContext, adhocReportUnit);

                // Order matters here. The data view is saved first because createReport points the
                // report at its URI. Dashboards and report options are collected by the old unit's
                // URI before the report is generated, and are reattached to the new report only
                // after it exists. The dashboard references are removed and saved at this step.
                AdhocDataView adhocDataView = createAdhocDataView(executionContext, adhocReportUnit);

                // save and remove references to adhocReportUnit from dashboards
                Map<String, Integer> dashboardToReportIndexMap = removeReportFromDashboards(executionContext
                        , adhocReportUnit);

                // save ReportOptions
                List<ReportOptions> reportOptionsList = createReportOptionsList(executionContext,
                    adhocReportUnit);

                ReportUnit reportUnit = createReport(executionContext, adhocReportUnit, adhocDataView);

                updateReportOptionsWithNewReportReference(executionContext, reportOptionsList, reportUnit);

                addReportToDashboards(executionContext, dashboardToReportIndexMap, reportUnit);

                UpgradeRunMonitor.stop();

                return true;
            }
            catch(Throwable t)
            {
                UpgradeRunMonitor.stop();

                // Any Throwable from the steps above ends here and is reported as false, which
                // upgrade() counts in errorNumber.
                log.error("Error converting AdhocReportUnit (URL=" +
                    adhocReportUnit.getURIString() + ") to AdhocDataView + ReportUnit", t);

                return false;
        }
    }


    /**
     * Creates copy of AdhocReportUnit's jrxml file to be used for backward compatibility
     *
     * @param executionContext execution context
     * @param adhocReportUnit adhoc report unit
     * @return a fileresource copy of jrxml file
     */
    private FileResource createAdhocJrxmlCopy(ExecutionContext executionContext, AdhocReportUnit adhocReportUnit)
    {
        FileResource adhocJrxml = getAdhocJrxml(adhocReportUnit);
        FileResource fileResource = null;
        if(adhocJrxml != null)
        {
            FileResourceData adhocJrxmlData = repositoryService.getResourceData(executionContext,
                adhocJrxml.getURIString());
            // The copy starts from the existing jrxml resource's properties. Its content is read
            // from the repository and set explicitly, and name and label are fixed, so the
            // attached copy is always called oldAdhocJRXML.
            fileResource = new FileResourceImpl((FileResourceImpl)adhocJrxml);
            fileResource.setVersion(-1);
            fileResource.setData(adhocJrxmlData.getData());
            fileResource.setName(OLD_ADHOC_JRXML_NAME);
            fileResource.setLabel(OLD_ADHOC_JRXML_NAME);
        }
        return fileResource;
    }


    /**
     *
     * Replace old reference to adhoc report unit with new references to new report created on adhoc report unit
     *
     * @param executionContext execution context
     * @param dashboardToReportIndexMap dashboard uri to index of a report in the dashboard map
     * @param reportUnit report unit
     */
    private void addReportToDashboards(ExecutionContext executionContext,
                                       Map<String,Integer> dashboardToReportIndexMap, ReportUnit reportUnit) throws Exception
    {
        for (String dashboardUri : dashboardToReportIndexMap.keySet())
        {
            DashboardResource dashboard = (DashboardResource) repositoryService.getResource(executionContext,
                dashboardUri);
            DashboardState state = (DashboardState)dashboard.getAdhocState();
            for (Object frame : state.getContentFrames())
            {
                DashboardContentFrame contentFrame = (DashboardContentFrame)frame;
                // Frames are matched by resource name against the new report's label. createReport
                // gives the report the old unit's label, so the frames that named the old unit are
                // the ones switched over.
                if (contentFrame.getResourceName().equals(reportUnit.getLabel()))
                {
                    contentFrame.setResourceType(reportUnit.getResourceType());
                    contentFrame.setSource(REPORT_UNIT_SRC_FOR_DASHBOARD + reportUnit.getURIString());    
                }
            }

            // The index was recorded before the old reference was removed, so it is at most the
            // current list size and add(int, E) accepts it. The report goes back to the position
            // the old unit held.
            dashboard.getResources().add(dashboardToReportIndexMap.get(dashboardUri), new ResourceReference(reportUnit.getURIString()));
            repositoryService.saveResource(executionContext, dashboard);
        }
    }

    /**
     * Creates new ReportOptions instances, including all their properties
     *
     * @param executionContext execution context
     * @param adhocReportUnit old AdhocReportUnit
     * @return List of newly created ReportOptions objects
     */
    private List<ReportOptions> createReportOptionsList(ExecutionContext executionContext,
                                                        AdhocReportUnit adhocReportUnit)
    {
        ReportOptionsLookup[] reportOptionsLookups = reportOptionsService.getReportOptionsList(executionContext,
                adhocReportUnit.getURIString());
        // Null and empty both give an immutable empty list, so no options are saved later.
        if (reportOptionsLookups == null || reportOptionsLookups.length == 0)
        {
            log.debug("No ReportOptions associated with AdhocReportUnit");
            return Collections.emptyList();
        }

        log.debug("Number of ReportOptions associated with AdhocReportUnit: " + reportOptionsLookups.length);

        List<ReportOptions> reportOptionsList = new ArrayList<ReportOptions>(reportOptionsLookups.length);
        for (ReportOptionsLookup reportOptionsLookup : reportOptionsLookups)
        {
            ReportOptions reportOptions = reportOptionsService.loadReportOptions(executionContext,
                reportOptionsLookup.getURIString());
            // The copies take the name, label, description, folder, options name and input values,
            // but not the report reference, and are not saved here.
            // updateReportOptionsWithNewReportReference sets the report and saves them.
            ReportOptions newReportOptions = (ReportOptions)repositoryService.newResource(executionContext,
                ReportOptions.class);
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
     * Removes report (AdhocReportUnit) from all dashboards that contain it and returns list of dashboard
     * instances that were used by AdhocReportUnit
     *
     * @param executionContext execution context
     * @param adhocReportUnit old AdhocReportUnit
     * @return Map of dashboard instances uri to index, that were used by AdhocReportUnit
     */
    private Map<String,Integer> removeReportFromDashboards(ExecutionContext executionContext,
                                                                  AdhocReportUnit adhocReportUnit)
    {
        int count = adhocReferenceDetectionService.findDashboardsCount(executionContext,
            adhocReportUnit);
        log.debug("Dashboards which have reference to this AdhocReportUnit: " + count);

        Map<String, Integer> dashboardToReportIndexMap = new HashMap<String, Integer>(count);

        // Dashboards are fetched in pages of MAX_RESULTS (100), and count is read once before the
        // loop.
        for (int index=0; index < count; index += MAX_RESULTS)
        {
            List<ResourceLookup> dashboardLookups = adhocReferenceDetectionService.findDashboards(executionContext,
                    adhocReportUnit, 0, MAX_RESULTS);
            for (ResourceLookup dashboardLookup : dashboardLookups)
            {
                DashboardResource dashboard = (DashboardResource) repositoryService.getResource(executionContext,
                    dashboardLookup.getURIString());
                List<ResourceReference> resources = dashboard.getResources();
                for (int i=0; i < resources.size(); ++i)
                {
                    ResourceReference resourceReference = (ResourceReference)resources.get(i);
                    if (resourceReference.getReferenceURI().equals(adhocReportUnit.getURIString()))
                    {
                        // remember index of a report in the dashboard to restore it in the same index when
                        // we add new report to the dashboard
                        dashboardToReportIndexMap.put(dashboard.getURIString(), i);
                        // Only the first reference to the unit in a dashboard is recorded and
                        // removed.
                        break;
                    }
                }
                // Every dashboard returned by findDashboards is expected to hold a reference to
                // the unit. If none matched, get returns null and unboxing to int throws.
                int resourceToRemove = dashboardToReportIndexMap.get(dashboard.getURIString());
                // resourceToRemove is a primitive int, so this calls List.remove(int) and drops
                // the entry at that position. With an Integer it would resolve to remove(Object)
                // and look for an equal element instead.
                resources.remove(resourceToRemove);
                repositoryService.saveResource(executionContext, dashboard);
            }
        }
        return dashboardToReportIndexMap;
    }

    /**
     * Method updates reportOptionsList elements with new reportUnit key
     *
     * @param executionContext execution context
     * @param reportOptionsList List of new ReportOptions instances that were not saved into repository
     * @param reportUnit new ReportUnit
     */
    private void updateReportOptionsWithNewReportReference(ExecutionContext executionContext,
                                                           List<ReportOptions> reportOptionsList,
                                                           ReportUnit reportUnit)
    {
        for (ReportOptions reportOptions : reportOptionsList)
        {
            // The report reference must point at the new report's URI before the options are
            // saved.
            reportOptions.setReport(reportUnit.getURIString());
            reportOptionsService.saveOptions(executionContext, reportOptions);
            log.debug("ReportOptions updated with ReportUnit reference: "
                + reportOptions.getURIString());
        }
    }

    /**
     * Creates new instance of AdhocDataView with all it's required objects, such as fields, parameters and
     * base properties such as label,name and description
     *
     * @param executionContext execution context
     * @param adhocReportUnit old AdhocReportUnit
     * @return new AdhocDataView
     */
    private AdhocDataView createAdhocDataView(ExecutionContext executionContext, AdhocReportUnit adhocReportUnit)
        throws Exception
    {
        AdhocDataView adhocDataView = this.prepareDataView(executionContext, adhocReportUnit);
        // initNewDataView runs before saveDataView, and the saved view's URI becomes the report's
        // source in createReport.
        adhocEngineService.initNewDataView(executionContext, adhocDataView);

        adhocEngineService.saveDataView(executionContext, adhocDataView);
        log.debug("Created AdhocDataView: " + adhocDataView.getURIString());
        return adhocDataView;
    }

    /**
     * Prepares new dataview
     *
     * @param executionContext execution context
     * @param adhocReportUnit AdhocReportUnit that is being upgraded
     * @return AdhocDataView with base properties and adhoc state, without datasource
     * @throws Exception in case of errors
     */
    private AdhocDataView prepareDataView(ExecutionContext executionContext, AdhocReportUnit adhocReportUnit) throws Exception
    {
        AdhocDataView adhocDataView = (AdhocDataView) repositoryService.newResource(executionContext,
            AdhocDataView.class);

        String name = adhocReportUnit.getName() + ADHOC_DATA_VIEW_NAME_SUFFIX;
        String label = ADHOC_DATA_VIEW_LABEL.replace(LABEL_PLACEHOLDER, adhocReportUnit.getLabel());
        // Name and label are replaced together when either one is too long, and the new name is
        // derived from the new label. Example: a 90-char name gives 90 + 14 = 104 > 94, so
        // generateLabel is called.
        if (name.length() > ALLOWED_RESOURCE_NAME_LENGTH || label.length() > ALLOWED_RESOURCE_NAME_LENGTH)
        {
            label = generateLabel(executionContext, adhocReportUnit.getParentFolder(), label);
            name = AdhocUtils.prepareResourceName(label);
        }

        // The description keeps the full original label even when the name and label were
        // shortened.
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

    /**
     * Prepare AdhocState for the AdhocDataView that corresponds to the AdhocReportUnit. The AdhocState
     * object is reused from the AdhocReportUnit.
     *
     * @param executionContext execution context
     * @param adhocReportUnit AdhocReportUnit that is being upgraded
     * @return AdhocState
     * @throws Exception in case of errors
     */
    private AdhocState prepareAdhocState(ExecutionContext executionContext, AdhocReportUnit adhocReportUnit) throws Exception
    {
        // The state from the old unit is used as is, so the field manager and the measure flags
        // set below are written into this same object.
        AdhocState adhocState = adhocReportUnit.getAdhocState();
        AdhocMetadata adhocMetadata = adhocEngineService.getAdhocMetadataFactory().
            getDataViewMetadata(adhocReportUnit.getURIString(), executionContext.getLocale());
        // The field manager must be set before the next two calls, and upgradeMeasures throws if
        // it is null.
        adhocState.setFieldManager(adhocMetadata);
        initParamsAndSubFilters(adhocState);
        upgradeState(adhocState);
        return adhocState;
    }

    /**
     * Initializes parameters and filters during the upgrade process.
     *
     * @param adhocState adhoc state
     * @throws Exception in case of errors
     */
    private void initParamsAndSubFilters(AdhocState adhocState) throws Exception
    {
        // Parameter values are unwrapped from AdhocParameter into a plain name-to-value map for
        // the data strategy.
        Map<String, Object> reportParameters = new HashMap<String, Object>();
        for (Map.Entry<String, AdhocParameter> entry : adhocState.getReportParameters().entrySet())
        {
            reportParameters.put(entry.getKey(), entry.getValue().getValue());
        }
        AdhocDataStrategy adhocDataStrategy = adhocEngineService.getDataStrategy(adhocState.getFieldManager(),
                adhocState, reportParameters);
        adhocDataStrategy.initParameters();
        adhocDataStrategy.initSubFilterList();
    }

    /**
     * Upgrades state, if its needed.
     *
     * @param adhocState original adhoc state
     */
    private void upgradeState(AdhocState adhocState)
    {
        if (adhocState == null)
        {
            throw new IllegalStateException("Adhoc state should not be null.");
        }
        if (adhocState instanceof AdhocUnifiedState)
        {
            upgradeMeasures((AdhocUnifiedState)adhocState);
        }
    }

    /**
     * Upgrades measures, if its needed. This method sets the measure flag on the state's measures
     * that are measures according to the data view metadata.
     *
     * @param state adhoc state
     */
    private void upgradeMeasures(AdhocUnifiedState state)
    {
        // With no measures the method does nothing, and the field-manager check is not reached.
        if (state.getMeasures() != null)
        {
            Set<String> namesUsed = new HashSet<String>(state.getMeasures().size());
            for (AdhocColumn column : state.getMeasures())
            {
                namesUsed.add(column.getName());
            }
            if (state.getFieldManager() == null)
            {
                throw new IllegalStateException("Field manager should not be null.");
            }
            List<AdhocField> adhocFields = state.getFieldManager().getMeasures();
            if (adhocFields != null)
            {
                for (AdhocField measure : adhocFields)
                {
                    // A column is flagged only when its name is among the state's measures and
                    // also among the metadata's measures. Null metadata entries are skipped.
                    if (measure != null && namesUsed.contains(measure.getName()))
                    {
                        AdhocColumn column = state.getMeasure(measure.getName());
                        if (column != null)
                        {
                            column.setMeasure(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Generate appropariate resource label that is unique within the folder specified.
     *
     * @param executionContext execution context
     * @param folderUri URI of a folder to check results in
     * @param label initial resource label
     * @return new label
     */
    private String generateLabel(ExecutionContext executionContext, String folderUri, String label)
    {
        boolean exists;
        String generatedLabel = "";
        int index = 0;
        do
        {
            ++index;
            // Example: a 120-char label becomes its first 94 chars plus "_1", which is 96 chars.
            // If that name is taken in the folder, "_2" is tried, and so on. From index 100 on,
            // the suffix is four or more chars.
            generatedLabel = label.substring(0, Math.min(
                ALLOWED_RESOURCE_NAME_LENGTH, label.length()))
                + "_" + index ;
            // Uniqueness is checked on the resource name derived from the label, not on the label
            // itself. The loop ends only when a free name is found.
            String uri = folderUri + "/" + AdhocUtils.prepareResourceName(generatedLabel);
            exists = repositoryService.resourceExists(executionContext, uri);
        }
        while (exists);
        return generatedLabel;
    }

    /**
     * Generates ReportUnit based on AdhocDataView
     *
     * @param executionContext execution context
     * @param adhocReportUnit AdhocReportUnit
     * @return generated ReportUnit
     * @throws Exception in case of errors
     */
    private ReportUnit createReport(ExecutionContext executionContext, AdhocReportUnit adhocReportUnit,
                                    AdhocDataView adhocDataView) throws Exception
    {
        ReportDetails reportDetails = new ReportDetails();
        reportDetails.setName(adhocReportUnit.getName());
        reportDetails.setLabel(adhocReportUnit.getLabel());
        reportDetails.setDescription(adhocReportUnit.getDescription());
        reportDetails.setOverwrite(false);
        reportDetails.setLocation(adhocReportUnit.getParentFolder());
        reportDetails.setSourceURI(adhocDataView.getURIString());

        FileResource adhocJrxmlFileResource = createAdhocJrxmlCopy(executionContext, adhocReportUnit);
        if(adhocJrxmlFileResource != null)
        {
            // When the unit has a local jrxml, its copy is attached to the generated report as an
            // additional resource.
            reportDetails.getAdditionalResources().add(new ResourceReference(adhocJrxmlFileResource));
        }

        ReportUnit reportUnit = dataViewService.generateReport(executionContext, reportDetails);

        // A null report is turned into an exception, so convert() returns false for it.
        if (reportUnit == null)
        {
            throw new RuntimeException("Unexpected error during report generation. ReportUnit is null.");
        }
        log.debug("Created ReportUnit: " + reportUnit.getURIString());
        return reportUnit;
    }

    /**
     * Authenticate system user as ROLE_ADMINISTRATOR and ROLE_SUPERUSER.
     */
    private void authenticateUser()
    {
        // The user exists only in memory and is handed to externalUserService to become the
        // current login.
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
     * Unauthenticate system user by clearing the current authentication.
     */
    private void unauthenticateUser()
    {
        // This clears whatever authentication is current in the security context, not only the
        // upgrade user's.
        SecurityContextHolder.getContext().setAuthentication(null);
    }

    public void setRepositoryService(RepositoryService repositoryService)
    {
        this.repositoryService = repositoryService;
    }

    public void setSearchCriteriaFactory(SearchCriteriaFactory searchCriteriaFactory)
    {
        this.searchCriteriaFactory = searchCriteriaFactory;
    }

    public void setExternalUserService(ExternalUserService externalUserService)
    {
        this.externalUserService = externalUserService;
    }

    public void setAdhocEngineService(AdhocEngineServiceImpl adhocEngineService)
    {
        this.adhocEngineService = adhocEngineService;
    }

    public void setDataViewService(AdhocDataViewRepositoryService dataViewService)
    {
        this.dataViewService = dataViewService;
    }

    public void setAdhocReferenceDetectionService(AdhocReferenceDetectionService adhocReferenceDetectionService)
    {
        this.adhocReferenceDetectionService = adhocReferenceDetectionService;
    }

    public void setReportOptionsService(ReportOptionsService reportOptionsService)
    {
        this.reportOptionsService = reportOptionsService;
    }

    public void setReportLoadingService(ReportLoadingService reportLoadingService)
    {
        this.reportLoadingService = reportLoadingService;
    }

    public void setMessageSource(MessageSource messageSource)
    {
        this.messageSource = messageSource;
    }
}
