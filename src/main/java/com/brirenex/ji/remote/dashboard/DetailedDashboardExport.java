/*
 * Exports a dashboard as one report-style document by turning each dashlet into a report execution
 * and exporting all of them together. exportDashboard reads the components, wiring and layout JSON
 * from the dashboard's nested resources, resolves input control values, and sorts the layout so
 * filter groups come first and the rest follow by row and then column. runComponents then starts
 * one asynchronous report per supported component, reusing or replacing it according to the
 * runtime attributes sent with the request. exportReports feeds every resulting JasperPrint into a
 * single JasperReports export. The fields parameterValues, filterDisplayValues, wiring and
 * reportExecutions are shared state, and exportDashboard fills them in the order that
 * componentParameters and the run methods rely on.
 */
package com.brirenex.ji.remote.dashboard;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fasterxml.jackson.databind.node.TextNode;
import com.brirenex.jasperserver.api.common.domain.ExecutionContext;
import com.brirenex.jasperserver.api.common.domain.impl.ExecutionContextImpl;
import com.brirenex.jasperserver.api.engine.jasperreports.domain.impl.PaginationParameters;
import com.brirenex.jasperserver.api.engine.jasperreports.domain.impl.ReportUnitResult;
import com.brirenex.jasperserver.api.engine.jasperreports.service.impl.RepositoryContextHandle;
import com.brirenex.jasperserver.api.engine.jasperreports.service.impl.RepositoryContextManager;
import com.brirenex.jasperserver.api.metadata.common.domain.ContentResource;
import com.brirenex.jasperserver.api.metadata.common.domain.FileResource;
import com.brirenex.jasperserver.api.metadata.common.domain.Resource;
import com.brirenex.jasperserver.api.metadata.common.domain.ResourceReference;
import com.brirenex.jasperserver.api.metadata.common.service.RepositoryService;
import com.brirenex.jasperserver.api.metadata.jasperreports.domain.ReportUnit;
import com.brirenex.jasperserver.dto.dashboard.AdhocTypeChange;
import com.brirenex.jasperserver.dto.dashboard.ComponentParameters;
import com.brirenex.jasperserver.dto.dashboard.ComponentReplace;
import com.brirenex.jasperserver.dto.dashboard.ComponentReportExecution;
import com.brirenex.jasperserver.dto.dashboard.DashboardExportExecution;
import com.brirenex.jasperserver.dto.dashboard.RuntimeComponent;
import com.brirenex.jasperserver.dto.dashboard.RuntimeComponentAttribute;
import com.brirenex.jasperserver.dto.reports.ReportParameter;
import com.brirenex.jasperserver.dto.reports.inputcontrols.InputControlOption;
import com.brirenex.jasperserver.dto.reports.inputcontrols.InputControlState;
import com.brirenex.jasperserver.dto.reports.inputcontrols.ReportInputControl;
import com.brirenex.jasperserver.inputcontrols.cascade.CascadeResourceNotFoundException;
import com.brirenex.jasperserver.inputcontrols.cascade.InputControlsLogicService;
import com.brirenex.jasperserver.inputcontrols.cascade.InputControlsValidationException;
import com.brirenex.jasperserver.remote.exception.ResourceNotFoundException;
import com.brirenex.jasperserver.remote.services.ReportExecution;
import com.brirenex.jasperserver.remote.services.ReportExecutionOptions;
import com.brirenex.jasperserver.remote.services.ReportExecutor;
import com.brirenex.jasperserver.remote.services.RunReportService;
import com.brirenex.ji.adhoc.AdhocDataView;
import com.brirenex.ji.adhoc.report.ReportDetails;
import com.brirenex.ji.adhoc.service.AdhocDataViewRepositoryService;
import com.brirenex.ji.dashboard.DashboardFoundation;
import com.brirenex.ji.dashboard.DashboardModelResource;
import com.brirenex.ji.dashboard.DashboardNestedResource;
import com.brirenex.ji.remote.dashboard.model.LayoutComponent;
import com.brirenex.ji.remote.dashboard.model.Wiring;
import com.brirenex.ji.report.options.metadata.ReportOptions;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import net.sf.jasperreports.engine.JasperReportsContext;
import net.sf.jasperreports.export.ExporterInputItem;
import net.sf.jasperreports.export.SimpleExporterInputItem;
import net.sf.jasperreports.repo.SimpleRepositoryResourceContext;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * DetailedDashboardExport - exports dashboard using detailed export, e.g. report-style export.
 *
 */
public class DetailedDashboardExport implements DashboardRenderer<DetailedExportDashboard> {

    private static final Log log = LogFactory.getLog(DetailedDashboardExport.class);
    private DashboardExportExecution dashboardExecution; // execution parameters
    private DashboardModelResource dashboardResource; // underlying dashboard, dashboard definition
    private DashboardExportOptions exportOptions; // service-level options
    private DashboardExportConfiguration exportConfig; // configuration for server side dashboard rendering
    private JasperReportsContext jasperReportsContext;
    private RepositoryService repositoryService;
    private RunReportService runReportService;
    private ReportExecutor reportExecutor;
    private AdhocDataViewRepositoryService adhocDataViewRepositoryService;
    private InputControlsLogicService inputControlsLogicService;
    private RepositoryContextManager repositoryContextManager;
    /**
     * Keyed by input control component id and holding the option values, not the labels;
     * componentParameters reads it, so it must be filled before runComponents.
     */
    private Map<String, String[]> parameterValues; // initialized when setInputControlValues() is called
    /**
     * Same keys as parameterValues but holding option labels; runFilterComponent passes the whole
     * map to the filter group report as parameters.
     */
    private Map<String, String[]> filterDisplayValues;
    /**
     * Set by exportDashboard before runComponents, because inputControlWiring streams over it and
     * would fail while it is still null.
     */
    private List<Wiring> wiring;
    private ExecutionContext executionContext;
    /**
     * Coarse progress value: 5 after construction, 10 when call starts and 100 on success; it is
     * not changed when the export fails.
     */
    private int progress = 0;
    /**
     * Insertion-ordered and keyed by component id, so iteration follows the order produced by
     * orderComponents; that order sets the order of the exporter input items, and the first entry
     * supplies the export's repository context.
     */
    private Map<String, DashletReportExecution> reportExecutions;

    public DetailedDashboardExport(
            DashboardExportExecution dashboardExecution,
            DashboardModelResource dashboardResource, // gets resources from this
            DashboardExportOptions exportOptions,
            DashboardExportConfiguration exportConfig,
            JasperReportsContext jasperReportsContext,
            RepositoryService repositoryService,
            RunReportService runReportService,
            ReportExecutor reportExecutor,
            AdhocDataViewRepositoryService adhocDataViewRepositoryService,
            InputControlsLogicService inputControlsLogicService,
            RepositoryContextManager repositoryContextManager) {
        this.dashboardExecution = dashboardExecution;
        this.dashboardResource = dashboardResource;
        this.exportOptions = exportOptions;
        this.exportConfig = exportConfig;
        this.jasperReportsContext = jasperReportsContext;
        this.repositoryService = repositoryService;
        this.runReportService = runReportService;
        this.reportExecutor = reportExecutor;
        this.adhocDataViewRepositoryService = adhocDataViewRepositoryService;
        this.inputControlsLogicService = inputControlsLogicService;
        this.repositoryContextManager = repositoryContextManager;

        // Captured once, on the thread that constructs the exporter, and reused for every
        // repository and Adhoc lookup made during call.
        executionContext = ExecutionContextImpl.getRuntimeExecutionContext();
        progress = 5;
    }

    /**
     * Runs the whole export, sets progress to 100 on success, and logs any failure with the
     * dashboard execution id and URI before rethrowing it unchanged.
     */
    @Override
    public DetailedExportDashboard call() throws Exception {
        // execute export in two-steps:
        // 1. start all reports
        // 2. render detailed export using JasperReports exporter
        progress = 10;

        try {
            DetailedExportDashboard exportedDashboard = exportDashboard();
            progress = 100;
            return exportedDashboard;
        } catch (Exception e) {
            log.error("Dashboard export " + dashboardExecution.getId() + " for " + dashboardExecution.getUri() + " failed", e);
            throw e;
        }
    }

    /**
     * The order of steps matters: components are parsed first because setInputControlValues scans
     * them, and wiring must be set before runComponents calls componentParameters.
     */
    protected DetailedExportDashboard exportDashboard() throws Exception {
        Optional<DashboardFoundation> defaultFoundation = defaultFoundation();

        JsonNode components = getComponents(defaultFoundation);
        setInputControlValues(components);
        wiring = getWiring(defaultFoundation);
        List<LayoutComponent> layoutComponents = layoutComponents(defaultFoundation);
        orderComponents(layoutComponents, components);

        DetailedExportDashboard exportedDashboard = new DetailedExportDashboard();

        // Created before any report starts, so if a component fails partway through, the finally
        // block still sees the executions already started and disposes them or reports their ids.
        reportExecutions = new LinkedHashMap<>();
        try {
            runComponents(layoutComponents, components);

            // Guards exportReports, which takes the first map entry with Optional.get and would
            // throw NoSuchElementException on an empty map.
            if(!reportExecutions.isEmpty()) { // nothing to export if there are no reports
                exportReports(exportedDashboard);
            }
        } finally {
            // When executions are kept, the caller receives component id to request id pairs
            // instead of having the reports disposed; findExistingReport looks up ids of this kind
            // through a ComponentReportExecution runtime attribute.
            if(exportOptions.isKeepReportExecutions()) {
                Map<String, String> executionIds = reportExecutions.entrySet().stream().collect(Collectors.toMap(
                        Map.Entry::getKey, entry -> entry.getValue().getReportExecution().getRequestId()
                ));
                exportedDashboard.setReportExecutions(executionIds);
            } else {
                disposeReports();
            }
        }

        return exportedDashboard;
    }

    /**
     * Thread.interrupted clears the interrupt flag while it checks it, so the interruption is
     * carried on only by the InterruptedException thrown here; this check runs before each
     * component and before the final export.
     */
    protected void checkInterrupt() throws InterruptedException {
        if(Thread.interrupted()) {
            if(log.isDebugEnabled()) {
                log.debug("interrupted");
            }
            throw new InterruptedException();
        }
    }

    // get values of input controls given parameters - this way we can get input control parameters for components
    protected void setInputControlValues(JsonNode components) {
        // A request without parameters is treated as an empty raw map, so input controls resolve
        // to their own defaults.
        Map<String, String[]> rawParameters = dashboardExecution.getParameters() == null? Collections.emptyMap() : dashboardExecution.getParameters().getRawParameters();

        parameterValues = new HashMap<>();
        filterDisplayValues = new HashMap<>();
        Iterator<JsonNode> iterator = components.elements();
        while(iterator.hasNext()) {
            JsonNode component = iterator.next();
            // Only inputControl components contribute values; every other type is skipped here.
            if(component.get("type").asText().equals("inputControl")) {
                String id = component.get("id").asText();
                String ownerResource = component.get("ownerResourceId").asText();
                // ownerResourceId may be the id of one of the dashboard's nested resources, which
                // is mapped to its target URI, or else it is used as a repository URI as it
                // stands.
                String ownerURI = resolveOwnerResource(ownerResource);

                try {
                    // Asks only for this control's state, computed from the raw request
                    // parameters; if the service does not return exactly one control, the id gets
                    // no entry, and components wired to it receive no value from it.
                    List<ReportInputControl> inputControls = inputControlsLogicService.getInputControlsWithValues(ownerURI, Collections.singleton(id), rawParameters);
                    if(inputControls.size() == 1) {
                        ReportInputControl inputControl = inputControls.get(0);

                        String[] paramValues = collectInputControlValues(inputControl, InputControlOption::getValue);
                        parameterValues.put(id, paramValues);

                        String[] displayValues = collectInputControlValues(inputControl, InputControlOption::getLabel);
                        filterDisplayValues.put(id, displayValues);
                    }
                } catch (CascadeResourceNotFoundException e) {
                    // Wrapped as unchecked because this method declares no checked exceptions; the
                    // error ends the export.
                    throw new RuntimeException(e);
                }
            }
        }
    }

    /**
     * Looks for the first nested resource whose id equals the given string; if one is found, its
     * reference target URI is returned, and otherwise the input is returned unchanged.
     */
    protected String resolveOwnerResource(String ownerResource) {
        Optional<DashboardNestedResource> localResource = dashboardResource.getResources().stream().filter(r -> r.getId().equals(ownerResource)).findFirst();
        return localResource.isPresent()? localResource.get().getResource().getTargetURI() : ownerResource;
    }

    /**
     * A single-value state wins; otherwise the selected options are collected in option order.
     * Example: no single value, options A (selected), B, C (selected) gives ["A","C"] with
     * getValue, or their labels with getLabel; no selection gives an empty array.
     */
    protected String[] collectInputControlValues(ReportInputControl inputControl, Function<InputControlOption, String> valueFunction) {
        String[] values;
        InputControlState state = inputControl.getState();
        if(state.getValue() == null) { // no single value, collect selected options
            List<String> valuesList = state.getOptions().stream().filter(InputControlOption::hasSelected).map(valueFunction).collect(Collectors.toList());
            values = valuesList.toArray(new String[valuesList.size()]);
        } else {
            values = new String[] { state.getValue() };
        }
        return values;
    }

    /**
     * An empty result makes the layout, components and wiring lookups fall back to the fixed ids
     * "layout", "components" and "wiring".
     */
    protected Optional<DashboardFoundation> defaultFoundation() {
        // if there is more than one foundation with default ID just pick the first one
        String foundationId = dashboardResource.getDefaultFoundation();
        return dashboardResource.getFoundations().stream().filter(foundation -> foundationId.equals(foundation.getId())).findFirst();
    }

    /**
     * Uses the inline data of a local reference when it has some, and otherwise loads the data
     * from the repository by target URI; a local resource without data also takes the repository
     * path. The cast assumes the local resource is a FileResource.
     */
    protected byte[] getFileResourceData(DashboardNestedResource resource) {
        byte[] data = null;
        ResourceReference reference = resource.getResource();
        if(reference.isLocal() && ((FileResource) reference.getLocalResource()).hasData()) {
            data = ((FileResource) reference.getLocalResource()).getData();
        }
        if(data == null) {
            data = repositoryService.getResourceData(executionContext, reference.getTargetURI()).getData();
        }
        return data;
    }

    /**
     * Same lookup as getFileResourceData but for ContentResource, using the repository's content
     * data call as the fallback.
     */
    protected byte[] getContentResourceData(DashboardNestedResource resource) {
        byte[] data = null;
        ResourceReference reference = resource.getResource();
        if(reference.isLocal() && ((ContentResource) reference.getLocalResource()).hasData()) {
            data = ((ContentResource) reference.getLocalResource()).getData();
        }
        if(data == null) {
            data = repositoryService.getContentResourceData(executionContext, reference.getTargetURI()).getData();
        }
        return data;
    }

    /**
     * The layout is stored as content data and parsed into positioned components whose ids match
     * the ids in the components JSON.
     */
    protected List<LayoutComponent> layoutComponents(Optional<DashboardFoundation> defaultFoundation)  {
        String layoutId = defaultFoundation.isPresent()? defaultFoundation.get().getLayout() : "layout";
        DashboardNestedResource layoutResource = dashboardResource(layoutId);

        byte[] data = getContentResourceData(layoutResource);
        return new LayoutParser().parseDashboardLayout(data);
    }

    /**
     * The components definition is a file resource parsed into a JSON array-like node whose
     * elements are iterated by id and type elsewhere.
     */
    private JsonNode getComponents(Optional<DashboardFoundation> defaultFoundation) {
        String componentsId = defaultFoundation.isPresent()? defaultFoundation.get().getComponents() : "components";
        DashboardNestedResource componentsResource = dashboardResource(componentsId);
        byte[] data = getFileResourceData(componentsResource);

        return new ComponentsParser().parseComponents(data);
    }

    /**
     * Returns the first component of type dashboardProperties, if any; runTextComponent reads
     * canvasColor from it.
     */
    private Optional<JsonNode> getDashboardProperties(JsonNode components) {
        Iterator<JsonNode> iterator = components.elements();
        while(iterator.hasNext()) {
            JsonNode component = iterator.next();
            if(component.get("type").asText().equals("dashboardProperties")) {
                return Optional.of(component);
            }
        }
        return Optional.empty();
    }

    /**
     * Optional.get throws NoSuchElementException when no nested resource has this id, which ends
     * the export.
     */
    private DashboardNestedResource dashboardResource(String resourceId) {
        return dashboardResource.getResources().stream()
                .filter(resource -> resourceId.equals(resource.getId())).findFirst().get();
    }

    /**
     * Wiring links producer components, such as input controls, to consumer parameters written as
     * "componentId:parameter".
     */
    protected List<Wiring> getWiring(Optional<DashboardFoundation> defaultFoundation) {
        String wiringId = defaultFoundation.isPresent()? defaultFoundation.get().getWiring() : "wiring";
        DashboardNestedResource wiringResource = dashboardResource(wiringId);
        return new WiringParser().parseWiring(getFileResourceData(wiringResource));
    }

    // order components by row (y-coordinate) and column (x-coordinate),
    // filter groups go first
    protected void orderComponents(List<LayoutComponent> layoutComponents, JsonNode components) {
        // Every filterGroup sorts before every other type; otherwise, or when both are filter
        // groups, the order is by y and then x. Example: a filterGroup at y=5 precedes a chart at
        // y=0, and at y=2 a chart at x=0 precedes text at x=3. List.sort is stable, so equal
        // positions keep their layout order.
        layoutComponents.sort((l1, l2) -> {
            // Each comparison rescans the components list by id, and an id missing from it throws
            // from component.
            JsonNode c1 = component(components, l1.getId());
            JsonNode c2 = component(components, l2.getId());

            String c1Type = c1.get("type").asText();
            String c2Type = c2.get("type").asText();
            if(c1Type.equals("filterGroup") && !c2Type.equals("filterGroup")) {
                return -1;
            }
            if(!c1Type.equals("filterGroup") && c2Type.equals("filterGroup")) {
                return 1;
            }

            int compare = Integer.compare(l1.getY(), l2.getY());
            if(compare == 0) {
                compare = Integer.compare(l1.getX(), l2.getX());
            }
            return compare;
        });

    }

    /**
     * Each supported type hands dashletExecution a supplier, so the type-specific run happens only
     * if no reused or replacement report applies; other types, such as inputControl or
     * dashboardProperties, get no report and no place in the export.
     */
    protected void runComponents(List<LayoutComponent> layoutComponents, JsonNode components) throws CascadeResourceNotFoundException, InputControlsValidationException, Exception {
        for(LayoutComponent layout : layoutComponents) {
            checkInterrupt();

            String id = layout.getId();
            JsonNode component = component(components, id);
            String type = component.get("type").asText();
            if("reportUnit".equals(type)) {
                dashletExecution(id, component, () -> runReport(id, component));
            } else if("reportOptions".equals(type)) {
                dashletExecution(id, component, () -> runReportOptions(id, component));
            } else if("adhocDataView".equals(type) || "chart".equals(type) || "crosstab".equals(type) || "table".equals(type)) {
                dashletExecution(id, component, () -> runAdhocView(id, component));
            } else if("text".equals(type)) {
                dashletExecution(id, component, () -> runTextComponent(components, id, component));
            } else if("image".equals(type)) {
                dashletExecution(id, component, () -> runImageComponent(id, component));
            } else if("webPageView".equals(type)) {
                dashletExecution(id, component, () -> runWebPageComponent(id, component));
            } else if("filterGroup".equals(type)) {
                dashletExecution(id, component, () -> runFilterComponent(components, component));
            }
        }
    }

    /**
     * Linear scan by id; an unknown id throws RuntimeException naming the dashboard URI.
     */
    protected JsonNode component(JsonNode components, String id) {
        Iterator<JsonNode> iterator = components.elements();
        while(iterator.hasNext()) {
            JsonNode component = iterator.next();
            if(id.equals(component.get("id").asText())) {
                return component;
            }
        }
        throw new RuntimeException("Component with ID " + id + " not found in dashboard " + dashboardExecution.getUri());
    }

    // dashletExecuter is called only if no existing report execution from a previous rendering can be reused
    // and the component is not replaced by another resource at runtime
    protected void dashletExecution(String componentId, JsonNode component, Supplier<ReportExecution> dashletExecuter) throws InterruptedException {
        // A second check here also covers callers other than runComponents.
        checkInterrupt();

        // A ComponentReplace attribute names a repository resource to run instead of the dashlet's
        // own resource; it is loaded up front because its label is needed even when an existing
        // report is reused.
        Optional<ComponentReplace> optionalReplace = getComponentRuntimeAttribute(componentId, ComponentReplace.class);
        Optional<Resource> optionalReplaceResource = optionalReplace.map(replace -> repositoryService.getResource(executionContext, replace.getResource()));

        boolean ownReport = false;

        // An existing execution named by the request takes priority over both the replacement and
        // the dashlet's own run.
        ReportExecution report = findExistingReport(componentId);
        if(report == null) {
            if(optionalReplaceResource.isPresent()) {
                report = runReplaceResource(componentId, optionalReplaceResource.get(), optionalReplace.get().getParameters());
            } else {
                report = dashletExecuter.get();
            }
            // Marks executions started here, as opposed to ones reused from an earlier rendering,
            // and is passed on to DashletReportExecution.
            ownReport = true;
        }

        // get report label from replace resource label
        // if replace resource is not set get report name from dashlet configuration, can be parametrized
        String label;
        if(optionalReplaceResource.isPresent()) {
            label = optionalReplaceResource.get().getLabel();
        } else {
            // The dashlet name goes through parameter substitution with the same parameters the
            // dashlet's report receives, so a name can reflect the current filter values.
            Map<String, String[]> parameters = componentParameters(componentId);
            String name = component.get("name").asText();
            label = parametersParser(parameters).apply(name);
        }

        DashletReportExecution reportExecution = new DashletReportExecution(runReportService, report, label, ownReport);
        // put replaces any earlier entry for the same id while keeping its original position in
        // the map order.
        reportExecutions.put(componentId, reportExecution);
    }

    /**
     * A replacement runs only with the parameters given in the ComponentReplace attribute, not
     * with wired input control values; resource types other than report unit, report options and
     * Adhoc view throw IllegalArgumentException.
     */
    private ReportExecution runReplaceResource(String componentId, Resource resource, List<ReportParameter> replaceParameters) {
        ReportExecution report;
        Map<String, String[]> parameters = new LinkedHashMap<>();
        collectReportParameters(parameters, replaceParameters);

        if(resource instanceof ReportUnit) {
            report = runReport(resource.getURIString(), parameters);
        } else if(resource instanceof ReportOptions) {
            report = runReportOptions((ReportOptions) resource, parameters);
        } else if(resource instanceof AdhocDataView) {
            report = runAdhocView(componentId, resource.getURIString(), parameters);
        } else {
            throw new IllegalArgumentException("Unsupported replace resource type " + resource.getResourceType());
        }

        return report;
    }

    /**
     * The component's resource field holds a nested resource id, and the report runs at that
     * resource's target URI.
     */
    protected ReportExecution runReport(String componentId, JsonNode component) {
        String resource = component.get("resource").asText();
        DashboardNestedResource nestedResource = dashboardResource(resource);
        Map<String, String[]> parameters = componentParameters(componentId);
        return runReport(nestedResource.getResource().getTargetURI(), parameters);
    }

    protected ReportExecution runReportOptions(String componentId, JsonNode component) {
        String resource = component.get("resource").asText();
        DashboardNestedResource nestedResource = dashboardResource(resource);
        // Loads the stored report options from the repository through the nested resource's target
        // URI.
        ReportOptions options = (ReportOptions) repositoryService.getResource(executionContext, nestedResource.getResource().getTargetURI(), ReportOptions.class);
        Map<String, String[]> parameters = componentParameters(componentId);

        return runReportOptions(options, parameters);
    }

    /**
     * The stored typed input values are first formatted as raw strings for the options' report,
     * and the given parameters are added afterwards, so they override same-named stored values.
     * Example: stored Region=West plus a wired Region=["East"] runs with East.
     */
    protected ReportExecution runReportOptions(ReportOptions options, Map<String, String[]> parameters) {
        Map<String, String[]> reportParameters = new LinkedHashMap<>();
        Map<String, Object> inputValues = options.getInputValues();
        try {
            Map<String, String[]> optionParameters = inputControlsLogicService.formatTypedParameters(options.getReport().getTargetURI(), inputValues);
            reportParameters.putAll(optionParameters);
        } catch (CascadeResourceNotFoundException | InputControlsValidationException ex) {
            throw new RuntimeException(ex);
        }
        reportParameters.putAll(parameters);

        return runReport(options.getReport().getTargetURI(), reportParameters);
    }

    /**
     * Takes the first runtime entry whose component id matches and then the first of its
     * attributes of the requested class; no runtime list, no matching entry, or no such attribute
     * each give empty.
     */
    protected <T extends RuntimeComponentAttribute> Optional<T> getComponentRuntimeAttribute(String componentId, Class<T> type) {
        List<RuntimeComponent> componentsRuntimeInformation = dashboardExecution.getRuntimeComponents();
        if(componentsRuntimeInformation == null) {
            return Optional.empty();
        }

        Optional<RuntimeComponent> optionalInfo = componentsRuntimeInformation.stream().filter(info -> componentId.equals(info.getComponentId())).findFirst();
        if(!optionalInfo.isPresent()) {
            return Optional.empty();
        }

        return optionalInfo.get().getAttributes().stream().filter(type::isInstance).findFirst();
    }

    // entry point for a single Adhoc view execution
    protected ReportExecution runAdhocView(String componentId, JsonNode component) {
        String resource = component.get("resource").asText();
        DashboardNestedResource nestedResource = dashboardResource(resource);
        String adhocViewURI = nestedResource.getResource().getTargetURI();
        Map<String, String[]> parameters = componentParameters(componentId);

        return runAdhocView(componentId, adhocViewURI, parameters);
    }

    // runs the report generated for an Adhoc view, creating the report if it does not exist yet
    protected ReportExecution runAdhocView(String componentId, String adhocViewURI, Map<String, String[]> parameters) {
        // The details identify the report generated for the Adhoc view by its source URI and the
        // fixed label "dashboardReport".
        ReportDetails reportDetails = new ReportDetails();
        reportDetails.setSourceURI(adhocViewURI);
        reportDetails.setLabel("dashboardReport");

        String reportURI;
        try {
            // An existing generated report is reused by its computed URI; otherwise a local report
            // unit is generated now. Any failure in either branch is rethrown as RuntimeException.
            boolean reportExists = adhocDataViewRepositoryService.reportExists(executionContext, reportDetails);
            if(reportExists) {
                reportURI = adhocDataViewRepositoryService.generateReportUri(reportDetails);
            } else {
                ReportUnit adhocReport = adhocDataViewRepositoryService.generateLocalReport(executionContext, reportDetails);
                reportURI = adhocReport.getURIString();
                if(log.isDebugEnabled()) {
                    log.debug("created report " + reportURI + " for Adhoc view " + adhocViewURI);
                }
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }

        Optional<AdhocTypeChange> runtimeInfo = getComponentRuntimeAttribute(componentId, AdhocTypeChange.class);
        if(runtimeInfo.isPresent()) {
            // Writes into the caller's map; each caller passes a map it has just built, so no
            // shared state is changed.
            parameters.put("_AdHocChartUpdatedType", new String[]{ runtimeInfo.get().getUpdatedChartType() });
        }

        return runReport(reportURI, parameters);
    }

    // run special text report unit with parameter containing rendition of text component
    protected ReportExecution runTextComponent(JsonNode components, String componentId, JsonNode component) {
        // get component parameters, parameterize text component
        Map<String, String[]> parameters = componentParameters(componentId);
        // A copy, so the JSON parameter added below does not become a substitution source for the
        // parser built from the original map.
        Map<String, String[]> textReportParameters = new LinkedHashMap<>(parameters);
        // Every string value in the component JSON goes through parameter substitution before the
        // JSON is serialized for the text report.
        JsonNode parsedComponent = new JsonNodeTransformer().transformStrings(component, parametersParser(parameters));

        // A missing or fully transparent background is replaced by the dashboard's canvasColor, if
        // one is set; the cast assumes the transformed component is a JSON object.
        if(parsedComponent.get("backgroundColor") == null || parsedComponent.get("backgroundColor").asText().equals("rgba(0, 0, 0, 0)")) {
            Optional<JsonNode> optionalCanvasColor = getDashboardProperties(components).map(node -> node.get("canvasColor"));
            if(optionalCanvasColor.isPresent()) {
                ((ObjectNode) parsedComponent).set("backgroundColor", TextNode.valueOf(optionalCanvasColor.get().asText()));
            }
        }
        String componentJSON = new ComponentsParser().write(parsedComponent);
        // The text report receives the whole component as a single-value parameter and renders the
        // text from it.
        textReportParameters.put("TextComponentJSON", new String[]{ componentJSON });

        return runReport(exportConfig.getTextComponentReportURI(), textReportParameters);
    }

    // run special image report unit with parameter containing rendition of image component
    protected ReportExecution runImageComponent(String componentId, JsonNode component) {
        // get component parameters, parameterize image component
        Map<String, String[]> parameters = componentParameters(componentId);
        Map<String, String[]> imageReportParameters = new LinkedHashMap<>(parameters);
        // Substitution works as for text components, but no background fallback is applied.
        JsonNode parsedComponent = new JsonNodeTransformer().transformStrings(component, parametersParser(parameters));
        String componentJSON = new ComponentsParser().write(parsedComponent);
        imageReportParameters.put("ImageComponentJSON", new String[]{ componentJSON });

        return runReport(exportConfig.getImageComponentReportURI(), imageReportParameters);
    }

    // run special web page report unit with parameter containing rendition of web page component
    protected ReportExecution runWebPageComponent(String componentId, JsonNode component) {
        // get component parameters, parameterize web page component
        Map<String, String[]> parameters = componentParameters(componentId);
        Map<String, String[]> webPageReportParameters = new LinkedHashMap<>(parameters);
        JsonNode parsedComponent = new JsonNodeTransformer().transformStrings(component, parametersParser(parameters));
        String componentJSON = new ComponentsParser().write(parsedComponent);
        // Sent as WebPageComponentJSON to the configured web page report, alongside the dashlet's
        // own parameters.
        webPageReportParameters.put("WebPageComponentJSON", new String[]{ componentJSON });

        return runReport(exportConfig.getWebPageComponentReportURI(), webPageReportParameters);
    }

    protected ReportExecution runFilterComponent(JsonNode components, JsonNode component) {
        // A filter group receives the display labels of every input control, keyed by control id,
        // rather than wired component parameters, plus its own id and the full components JSON so
        // the report can find its member controls.
        Map<String, String[]> filterReportParameters = new LinkedHashMap<>(filterDisplayValues);
        String filterGroupId = component.get("id").asText();
        filterReportParameters.put("FilterGroupID", new String[]{ filterGroupId });
        String componentsJSON = new ComponentsParser().write(components);
        filterReportParameters.put("ComponentsJSON", new String[]{ componentsJSON });

        return runReport(exportConfig.getFilterGroupComponentReportURI(), filterReportParameters);
    }

    // tries to find report execution ID for the component, and if the ID is set, retrieves respective report execution
    protected ReportExecution findExistingReport(String componentId) {
        // No ComponentReportExecution attribute means there is nothing to reuse, and the dashlet
        // runs afresh.
        Optional<ComponentReportExecution> componentExecution = getComponentRuntimeAttribute(componentId, ComponentReportExecution.class);
        if(!componentExecution.isPresent()) {
            return null;
        }

        ReportExecution reportExecution = null;
        try {
            // An unknown execution id only logs at debug level and falls through to a fresh run,
            // as does a null result.
            reportExecution = runReportService.getReportExecution(componentExecution.get().getReportExecutionId());
        } catch (ResourceNotFoundException e) {
            if(log.isDebugEnabled()) {
                log.debug("Did not find report execution " + componentExecution.get().getReportExecutionId() + " for dashboard " + dashboardExecution.getId() + " at " + dashboardExecution.getUri());
            }
        }
        if(reportExecution == null) {
            return null;
        }

        // reuse report execution only if pagination parameters match, otherwise request a related execution
        PaginationParameters paginationParameters = reportPaginationParameters(reportExecution.getReportURI());
        ReportUnitResult reportUnitResult = reportExecution.getFinalReportUnitResult();
        // Reuse requires the earlier result's pagination to match what this export format needs;
        // otherwise the service is asked for an execution related to the earlier one with the
        // required pagination.
        if(reportUnitResult.matchesPagination(paginationParameters)) {
            if(log.isDebugEnabled()) {
                log.debug("component " + componentId + " found existing report " + reportExecution.getRequestId());
            }
            return reportExecution;
        }
        if(log.isDebugEnabled()) {
            log.debug("component " + componentId + " requesting related execution of report " + reportExecution.getRequestId() + " for " + paginationParameters);
        }
        return runReportService.getRelatedExecution(reportExecution, paginationParameters);
	}

    /**
     * Starts the report asynchronously and returns at once; the execution carries the dashboard
     * execution id as its schedule id, with resource type DASHBOARD.
     */
    private ReportExecution runReport(String reportUnitURI, Map<String, String[]> rawReportParameters) {
        ReportExecutionOptions reportOptions = new ReportExecutionOptions();
        reportOptions.setJasperReportsContext(jasperReportsContext);
        reportOptions.setAsync(true);
        reportOptions.setScheduleExecutionID(dashboardExecution.getDashboardExecutionID());
        reportOptions.setScheduleResourceType("DASHBOARD");

        // Pagination is computed per report and per export format, so a paginated and a
        // non-paginated dashlet can be mixed in one export.
        PaginationParameters paginationParameters = reportPaginationParameters(reportUnitURI);
        reportOptions.setPaginationParameters(paginationParameters);

        // start asynchronous report execution
        ReportExecution reportExecution = runReportService.getReportExecutionFromRawParameters(reportUnitURI, rawReportParameters, reportOptions, null, null);
        if(log.isDebugEnabled()) {
            log.debug("started report execution " + reportExecution.getRequestId() + " for " + reportUnitURI);
        }

        return reportExecution;
	}

    /**
     * When the executor leaves pagination undecided (null), the configured default for the format
     * name is used. Example: format PDF, executor gives null, config maps PDF to true, so the
     * report is paginated; with no config entry it stays null.
     */
    protected PaginationParameters reportPaginationParameters(String reportUnitURI) {
        String exportFormat = dashboardExecution.getFormat().name();
        PaginationParameters paginationParameters = reportExecutor.getExportPaginationParameters(reportUnitURI, null, exportFormat);
        if(paginationParameters.getPaginated() == null) {
            // fall back to the configured default pagination for the export format
            Boolean defaultPagination = exportConfig.getDetailedExportDefaultPagination().get(exportFormat);
            if(defaultPagination != null) {
                paginationParameters.setPaginated(defaultPagination);
            }
        }
        return paginationParameters;
    }

    /**
     * Builds one exporter input item per execution in map order, from the JasperPrint each
     * DashletReportExecution supplies.
     */
    protected void exportReports(DetailedExportDashboard exportedDashboard) throws InterruptedException {
        List<ExporterInputItem> inputItems = reportExecutions.values().stream()
                .map(execution -> {
                    String itemReportURI = execution.getReportExecution().getReportURI();
                    // save report URI context
                    RepositoryContextHandle itemContextHandle = repositoryContextManager.setRepositoryContext(executionContext, itemReportURI, null);
                    try {
                        String contextURI = itemContextHandle.getRepositoryContext().getContextURI();
                        return new SimpleExporterInputItem(execution.getJasperPrint(), SimpleRepositoryResourceContext.of(contextURI), null);
                    } finally {
                        // restore previous report URI context
                        itemContextHandle.unset();
                    }
                }).collect(Collectors.toList());

        checkInterrupt();

        if(log.isDebugEnabled()) {
            log.debug("starting export to " + dashboardExecution.getFormat());
        }

        // the first report URI is used as repository context for the whole export
        String reportURI = reportExecutions.values().stream().findFirst().get().getReportExecution().getReportURI();

        ByteArrayOutputStream output = new ByteArrayOutputStream();
        HashMap<?, ?> exportParameters = new HashMap<>();
        // save report URI context
        RepositoryContextHandle contextHandle = repositoryContextManager.setRepositoryContext(executionContext, reportURI, null);
        try {
            // All items go to one export, producing one document in the requested format into
            // memory.
            reportExecutor.exportReport(reportURI, inputItems, dashboardExecution.getFormat().name(), output, exportParameters);
        } finally {
            // restore previous report URI context
            contextHandle.unset();
        }

        // The whole export is held in memory and stored on the result object.
        byte[] exportData = output.toByteArray();
        exportedDashboard.setExportData(exportData);

        if(log.isDebugEnabled()) {
            log.debug("export done, size " + exportData.length);
        }
    }

    /**
     * Nulls the map after disposing, so a second call, for example from dispose after
     * exportDashboard, does nothing.
     */
    protected void disposeReports() {
        if(reportExecutions != null) {
            reportExecutions.values().stream().forEach(DashletReportExecution::dispose);
            reportExecutions = null;
        }
    }

    /**
     * Finds the first wiring entry whose producer component is the given id.
     */
    protected Optional<Wiring> inputControlWiring(String componentId) {
        return wiring.stream().filter(wiring -> componentId.equals(wiring.getComponent())).findFirst();
    }

    /**
     * Consumers are written as "componentId:parameter". Example: for "chart1", consumers
     * "chart1:Region", "chart10:Region" and "chart1:Year" give ["Region","Year"]; the colon in the
     * prefix keeps "chart10" from matching.
     */
    protected List<String> consumerParameters(Wiring wiring, String componentId) {
        String consumerPrefix = componentId + ":";
        return wiring.getConsumers().stream()
                .filter(consumer -> consumer.getConsumer().startsWith(consumerPrefix))
                .map(consumer -> consumer.getConsumer().substring(consumerPrefix.length()))
                .collect(Collectors.toList());
    }

    // returns all parameters for component, including input controls
    protected Map<String, String[]> componentParameters(String componentId) {
        Map<String, String[]> componentParameters = new LinkedHashMap<>();

        // Each input control value goes to every parameter of this component wired to that
        // control; if two controls feed the same parameter, the winner follows HashMap iteration
        // order, which is unspecified.
        parameterValues.entrySet().stream().forEach(entry -> {
            Optional<Wiring> wiring = inputControlWiring(entry.getKey());
            if(wiring.isPresent()) {
                List<String> consumerParameters = consumerParameters(wiring.get(), componentId);
                consumerParameters.stream().forEach(parameter -> {
                    String[] previousValues = componentParameters.put(parameter, entry.getValue());
                });
            }
        });

        // Parameters sent at runtime for this component are applied last and replace wired values
        // of the same name.
        Optional<ComponentParameters> parametersAttribute = getComponentRuntimeAttribute(componentId, ComponentParameters.class);
        if(parametersAttribute.isPresent()) {
            List<ReportParameter> runtimeParameters = parametersAttribute.get().getParameters();

            collectReportParameters(componentParameters, runtimeParameters);
        }

        return componentParameters;
    }

    /**
     * Adds each parameter by name, turning its value list into an array; later entries overwrite
     * earlier ones with the same name.
     */
    protected void collectReportParameters(Map<String, String[]> parameters, List<ReportParameter> reportParameters) {
        reportParameters.stream().forEach(parameter -> {
            String[] previousValues = parameters.put(parameter.getName(), parameter.getValues().toArray(new String[parameter.getValues().size()]));
        });
    }

    /**
     * Builds a substitution function over the given map: a key with no entry yields an empty list,
     * and the tolerateMissing flag is not consulted.
     */
    protected Function<String, String> parametersParser(Map<String, String[]> parameters) {
        return value -> ParametersParser.instance().substitute(value,
                // map dashboard parameters to expected value structures
                (key, tolerateMissing) -> {
                    String[] values = parameters.get(key);
                    return values == null ? Collections.emptyList() : Arrays.asList(values);
                },
                null);
    }

    @Override
    public int getProgress() {
        return progress;
    }

    @Override
    public void dispose() {
        // Disposes any executions still held; executions already released in exportDashboard are
        // not disposed again.
        disposeReports();
    }
}
