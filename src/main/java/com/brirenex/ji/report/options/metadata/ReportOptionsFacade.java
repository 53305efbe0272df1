package com.brirenex.ji.report.options.metadata;

import com.brirenex.jasperserver.api.JSException;
import com.brirenex.jasperserver.api.common.domain.ExecutionContext;
import com.brirenex.jasperserver.api.common.domain.ValidationError;
import com.brirenex.jasperserver.api.common.domain.impl.ExecutionContextImpl;
import com.brirenex.jasperserver.api.common.domain.impl.ValidationErrorImpl;
import com.brirenex.jasperserver.api.engine.common.service.SecurityContextProvider;
import com.brirenex.jasperserver.api.engine.jasperreports.service.impl.ReportLoadingService;
import com.brirenex.jasperserver.api.metadata.common.domain.Folder;
import com.brirenex.jasperserver.api.metadata.common.domain.InputControl;
import com.brirenex.jasperserver.api.metadata.common.domain.InputControlsContainer;
import com.brirenex.jasperserver.api.metadata.common.domain.ResourceLookup;
import com.brirenex.jasperserver.api.metadata.common.domain.ResourceReference;
import com.brirenex.jasperserver.api.metadata.common.service.RepositoryService;
import com.brirenex.jasperserver.api.metadata.common.util.RepositoryLabelIDHelper;
import com.brirenex.jasperserver.api.metadata.jasperreports.domain.ReportUnit;
import com.brirenex.jasperserver.api.metadata.view.domain.FilterCriteria;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import javax.annotation.Resource;

import org.apache.commons.lang3.StringUtils;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

/**
 * Domain API for Reports Options
 */
@Transactional(propagation = Propagation.SUPPORTS, readOnly = true)
public class ReportOptionsFacade implements ReportOptionsService, ReportOptionsInternalService {

    /**
     * Every lookup, save, move and existence check in this class goes through this repository. It
     * is set through setRepository.
     */
    private RepositoryService repository;

    private SecurityContextProvider securityContextProvider;

    /**
     * The bean name comes from a property placeholder, so configuration decides which loading
     * service is injected.
     */
    @Resource(name="${bean.reportLoadingService}")
    private ReportLoadingService reportLoadingService;

	@Resource
    private ReportOptionsValuesFilter reportOptionsValuesFilter;

    /**
     * Factory method, for extensions. Should return an instance of an EMPTY, non persistent report options.
     *
     * @param context The execution context
     * @return an instance of an EMPTY, non persistent report options
     */
    protected ReportOptions newReportOptions(ExecutionContext context) {
        // The repository creates the instance, so its concrete class is whatever the repository
        // maps to ReportOptions. Nothing is saved here.
        return (ReportOptions) repository.newResource(context, ReportOptions.class);
    }

    /**
     * Create, initialize a new report options DOMAIN object (not saved in the repository). Used by
     * extensions.
     *
     * @param context       execution context object
     * @param reportURI     the URI of the report for which the options are to be created
     * @param optionsLabel  the matching label for this report options
     * @return  the new report options not yet saved
     */
    protected ReportOptions newReportOptions(ExecutionContext context, String reportURI, String optionsLabel) {
        ReportOptions options = newReportOptions(context);
        // The name is made unique among resources in the report's own folder, based on the label.
        String resourceName = resourceName(context, reportURI, optionsLabel);
        options.setName(resourceName);
        options.setLabel(optionsLabel);
        // The share name is built from the report URI and the label only. It does not depend on
        // the unique resource name computed above.
        options.setOptionsName(optionsShareName(reportURI, optionsLabel));
        options.setReport(reportURI);
        // Options are stored beside the report in the report's parent folder, not inside the
        // report.
        options.setParentFolder(getOptionsFolder(reportURI));
        return options;
    }

    /**
     * Separator between the report name and the label in the options share name
     */
    protected static final String RESOURCE_NAME_SEP = "_";

    /**
     * Compute the "name" for the report options based on its parent and its label
     * @param context      execution context, to be used to generate unique ID
     * @param reportURI    the resource report URI
     * @param optionsLabel the report options label
     * @return the resource name for this creation parameters.
     */
    protected String resourceName(ExecutionContext context, String reportURI, String optionsLabel) {
        // The context is not used. Uniqueness is checked against the repository contents of the
        // options folder.
        return RepositoryLabelIDHelper.generateIdBasedOnLabel(repository, getOptionsFolder(reportURI), optionsLabel);
    }

    /**
     * Must tell if a resource exists, TODO add this to repository
     * @param context       security context
     * @param name          resource name
     * @param optionsFolder resource parent folder
     * @return true if a resource with this name already exists, false otherwise
     */
    private boolean optionsExists(ExecutionContext context, String optionsFolder, String name) {
        String optionsPath = optionsFolder;
        // The root folder is special-cased to avoid a double separator: folder "/" and name "a"
        // give "/a", while folder "/f" gives "/f/a".
        if (optionsFolder.equals("/")) {
            optionsPath = "/" + name;
        } else {
            optionsPath = optionsFolder + "/" + name;
        }
        return getRepository().resourceExists(context, optionsPath);
    }

   /**
     * A REGEXP to identify invalid characters. This regexp is very permissive in Unicode character classes, using instead a blacklist approach.
     *
     * Explanation:
     * [ = START OF CLASS
     * ^ = NOT or INSIDE
     * \p{L} = all Unicode letters
     * \p{N} = all Unicode numbers
     * \_ = underscore
     * \. = dot
     * ] = END OF CLASS
     */
    protected static final Pattern NAME_INVALID_CHAR = Pattern.compile("[^\\p{L}\\p{N}\\_\\.]");

    /**
     * The string that replaces any invalid character detected in a name
     */
    protected static final String NAME_INVALID_CHAR_REPLACEMENT =  "_";

    /**
     * Generate a name to be used by file Share for this report options, prefixed by the report name
     * @param reportURI   URI of report
     *
     * @return a generated name
     */
    protected String optionsShareName(String reportURI, String optionsLabel) {

        // zap all characters out of invalid characters. Files support very permissive name.
        String name = NAME_INVALID_CHAR.matcher(optionsLabel).replaceAll(NAME_INVALID_CHAR_REPLACEMENT);

        // Example: report "/reports/Sales" with label "Q1 east" gives "Sales_Q1_east", because the
        // space is replaced by "_".
        return getOptionsNamePrefix(reportURI) + RESOURCE_NAME_SEP + name;
    }

    @Transactional(propagation = Propagation.REQUIRED, readOnly = false)
    public void saveOptions(ExecutionContext context, ReportOptions options) {

        ResourceReference report = options.getReport();
        // Options must point to a repository report. A local report reference is rejected because
        // the options folder and lookups are derived from the report URI.
        if (report == null) {
            throw new JSException("report.options.exception.no.report");
        }
        if (report.isLocal()) {
            throw new JSException("report.options.exception.local.report");
        }

        // The check computes the folder from the report URI itself, so it can run before the
        // parent folder is defaulted below.
        assertLabelUniqueness(context, options);

        // A parent folder that is already set is kept. Only a missing one defaults to the report's
        // folder.
        if (options.getParentFolder() == null) {
            String reportURI = report.getReferenceURI();
            String optionsFolder = getOptionsFolder(reportURI);
            options.setParentFolder(optionsFolder);
        }

        performSave(context, options);
    }

    /**
     * Actual saving performed by report options save methods. TODO: support access type
     *
     * @param context executionContext
     * @param options  domain object to save
     */
    protected void performSave(ExecutionContext context, ReportOptions options) {
        getRepository().saveResource(context, options);
    }

    @Transactional(propagation = Propagation.REQUIRED, readOnly = false)
    public ReportOptions saveOptions(ExecutionContext context, String reportURI, String optionsLabel, Map inputValues, boolean overwrite) {

        // Check for an existing option with the same name in this folder
        ReportOptions options = loadExistingOptions(context, reportURI, optionsLabel);
        // This is load-or-create by label. When the label already exists and overwrite is false,
        // it returns null and saves nothing.
        if (options == null) {
            options = newReportOptions(context, reportURI, optionsLabel);
        } else {
            // we want only to create, not overwrite an existing one
            if (!overwrite) {
                return null;
            }
        }
        // Values are stored as given. Read-only and hidden filtering is applied only when options
        // are loaded.
        options.setInputValues(inputValues);
        // The label check of the other saveOptions is not repeated here. The lookup above already
        // found at most one match for this label and report.
        performSave(context, options);
        return options;
    }

    /**
     * Test the name of the report options
     * @param options the report options to be tested
     */
    private void assertLabelUniqueness(ExecutionContext context, ReportOptions options) {
        String reportURI = options.getReport().getTargetURI();
        String optionsLabel = options.getLabel();
        // Labels are looked up per folder, so options of different reports in one folder share a
        // single label space.
        FilterCriteria criteria = reportOptionsFilter(reportURI, optionsLabel);
        ResourceLookup[] lookups = getRepository().findResource(context, criteria);
        // With no match the label is free. One match is allowed only when it is this same
        // resource, which is an update. More than one match throws.
        if (lookups != null && lookups.length > 0) {
            if (lookups.length > 1) {
                throw new JSException("report.options.exception.multiple.found", new Object[]{reportURI, optionsLabel, lookups.length});
            }
            String optionsURI = lookups[0].getURIString();
            // StringUtils.equals is null-safe. New options whose URI is null never equal a found
            // URI, so they are rejected.
            if (!StringUtils.equals(options.getURIString(), optionsURI)) {
                // Not the same options. This is a different one, can't save it!
                String folderURI = getOptionsFolder(reportURI);
                throw new ReportOptionsAlreadyExists(folderURI, optionsLabel);
            }
        }
    }

    /**
     * Look up existing options by the report folder and label
     * @param context security context
     * @param optionsLabel label
     * @return existing options or null
     */
    protected ReportOptions loadExistingOptions (ExecutionContext context, String reportURI, String optionsLabel) {
        FilterCriteria criteria = reportOptionsFilter(reportURI, optionsLabel);
        ResourceLookup[] lookups = getRepository().findResource(context, criteria);
        ReportOptions option;

        // Returns null when no options have this label in the report's folder.
        if (lookups == null || lookups.length == 0) {
            option = null;
        } else if (lookups.length > 1) {
            throw new JSException("report.options.exception.multiple.found", new Object[]{reportURI, optionsLabel, new Integer(lookups.length)});
        } else {
            String optionURI = lookups[0].getURIString();
            // The load ignores a missing resource, so it yields null here instead of throwing.
            option = loadReportOptions(context, optionURI, true);
            if (option != null) {
                // A label match in the folder that is bound to another report is not returned. It
                // throws ReportOptionsOtherReport.
                if (!reportURI.equals(option.getReport().getReferenceURI())) {
                    throw new ReportOptionsOtherReport();
                }
            }
        }
        return option;
    }

    /**
     * Get the report options folder for this report
     *
     * @param reportURI the report URI
     * @return the report options folder URI
     */
    protected String getOptionsFolder(String reportURI) {
        String folder;
        // Examples: "/reports/Sales" gives "/reports", "/Sales" gives "/", and "Sales" with no
        // separator throws.
        int lastSepIdx = reportURI.lastIndexOf(Folder.SEPARATOR);
        if (lastSepIdx < 0) {
            throw new JSException("report.options.exception.invalid.report", new Object[]{reportURI});
        }
        if (lastSepIdx == 0) {
            folder = "/";
        } else {
            folder = reportURI.substring(0, lastSepIdx);
        }
        return folder;
    }

    /**
     * Calculate a prefix for report options name based on the report name
     *
     * @param reportURI the report URI
     * @return the prefix
     */
    protected String getOptionsNamePrefix(String reportURI) {
        // Example: "/reports/Sales" gives "Sales". A URI with no separator throws.
        int lastSepIdx = reportURI.lastIndexOf(Folder.SEPARATOR);
        if (lastSepIdx < 0) {
            throw new JSException("report.options.exception.invalid.report", new Object[]{reportURI});
        }
        return reportURI.substring(lastSepIdx + Folder.SEPARATOR_LENGTH);
    }

    public boolean reportOptionsExists(ExecutionContext context, String optionsURI) {
        return getRepository().resourceExists(context, optionsURI, ReportOptions.class);
    }

    @Transactional(propagation = Propagation.REQUIRED)
    public ReportOptions loadReportOptions(ExecutionContext context, String optionsURI) {
        // Missing options throw here.
        return loadReportOptions(context, optionsURI, false);
    }

    @Transactional(propagation = Propagation.REQUIRED)
    public ReportOptions loadReportOptions(ExecutionContext context, String optionsURI, boolean ignoreMissing) {
        ReportOptions options = (ReportOptions) getRepository().getResource(context, optionsURI, ReportOptions.class);
        // With ignoreMissing set, a missing resource returns null instead of throwing.
        if (options == null && !ignoreMissing) {
            throw new JSException("report.options.exception.not.found", new Object[]{optionsURI});
        }
        // Stored values are pruned against the report's current input controls on every load, so
        // fewer values may come back than were saved.
        filterReportOptionInputValues(context, options);
        return options;
    }

    /**
	 * filter report option input values using reportOptionsValuesFilter.
	 *
	 * @param reportOptions report options
	 */
	private void filterReportOptionInputValues(ExecutionContext context, ReportOptions reportOptions) {
        // Null options are left alone, which lets the ignoreMissing path return null.
        if (reportOptions == null) {
            return;
        }
		InputControlsContainer container = (InputControlsContainer) getRepository().getResource(context, reportOptions.getReport().getReferenceURI(), InputControlsContainer.class);
		// Controls are loaded with the runtime execution context, not the caller's context.
		List<InputControl> inputControls = reportLoadingService.getInputControls(ExecutionContextImpl.getRuntimeExecutionContext(),container);
		Map<String, Object> filteredValues = reportOptionsValuesFilter.getFilteredValues(reportOptions.getInputValues(), inputControls);
        reportOptions.setInputValues(filteredValues);
    }

    /**
     * Get A lookup wit options for this report
     *
     * @param context
     * @param reportURI  reportUnit URI
     * @return the list matching report options
     */
    @Transactional(propagation = Propagation.REQUIRED)
    public ReportOptionsLookup[] getReportOptionsList(ExecutionContext context, String reportURI) {
        FilterCriteria criteria = reportUnitOptionsFilter(reportURI);
        List optionsList =  getRepository().loadResourcesList(context, criteria);
        ReportOptionsLookup[] options;

        // Returns null rather than an empty array when the report has no options.
        if (optionsList == null || optionsList.isEmpty()) {
            options = null;
        } else {
            options = (ReportOptionsLookup[]) optionsList.toArray(new ReportOptionsLookup[optionsList.size()]);
        }
        return options;
    }

    /**
     * Factory filter for report options matching a report unit
     *
     * @param reportURI the report URI
     * @return the configured filter
     */
    protected FilterCriteria reportUnitOptionsFilter(String reportURI) {
        FilterCriteria criteria = FilterCriteria.createFilter(ReportOptions.class);
        // Matches on the reference to a ReportUnit, whatever the options' folder or label.
        criteria.addFilterElement(FilterCriteria.createReferenceFilter("report", ReportUnit.class, reportURI));
        return criteria;
    }

    /**
     * Get all reportOptions matching this report unit by performing a lookup
     *
     * @param reportURI the repository report URI
     * @return the options matching
     */
    protected ReportOptionsLookup[] getAllReportUnitOptions(String reportURI) {
        FilterCriteria criteria = reportUnitOptionsFilter(reportURI);
        // Runs with a null execution context.
        ResourceLookup[] lookups = getRepository().findResource(null, criteria);
        ReportOptionsLookup[] options;
        if (lookups == null || lookups.length == 0) {
            options = null;
        } else {
            options = new ReportOptionsLookup[lookups.length];
            for (int i = 0; i < lookups.length; i++) {
                // Each lookup is cast, so the repository must return ReportOptionsLookup objects
                // for ReportOptions queries.
                options[i] = (ReportOptionsLookup) lookups[i];
            }
        }
        return options;
    }

    /**
     * Filter criteria, to filter lookup for a report options matching the report options label and report URI
     *
     * @param reportURI    the report URI
     * @param optionsLabel the report options label
     * @return the criteria
     */
    protected FilterCriteria reportOptionsFilter(String reportURI, String optionsLabel) {
        return reportOptionsFolderFilter(getOptionsFolder(reportURI), optionsLabel);
    }

    protected FilterCriteria reportOptionsFolderFilter(String folderURI, String optionsLabel) {
        FilterCriteria criteria = FilterCriteria.createFilter(ReportOptions.class);
        criteria.addFilterElement(FilterCriteria.createParentFolderFilter(folderURI));
        criteria.addFilterElement(FilterCriteria.createPropertyEqualsFilter("label", optionsLabel));
        return criteria;
    }

    @Transactional(propagation = Propagation.REQUIRED)
    public ReportOptions loadReportOptions(ExecutionContext context, String reportURI, String optionsLabel) {
        return loadExistingOptions(context, reportURI, optionsLabel);
    }

    /**
     * Methods to load options values, for validation purposes
     *
     * @param context
     * @param optionsURI the report options resource URI
     * @return an object containing the values, for validation purposes
     */
    @Transactional(propagation = Propagation.REQUIRED)
    public ReportOptionsValues getReportOptionsValues(ExecutionContext context, String optionsURI) {
        // Throws when the options do not exist.
        ReportOptions options = loadReportOptions(context, optionsURI);
        ReportUnit report = (ReportUnit) getRepository().getResource(context, options.getReport().getReferenceURI());
        ReportOptionsValues values = new ReportOptionsValues();
        Map inputValues = options.getInputValues();
        List inputControls = report.getInputControls();
        // A report with no input controls yields an empty values object.
        if (inputControls != null && !inputControls.isEmpty()) {
            Iterator it = inputControls.iterator();
            while (it.hasNext()) {
                ResourceReference inputReference = (ResourceReference) it.next();
                InputControl input = (InputControl) resolveReference(context, inputReference);
                String name = input.getName();
                ReportOptionsValue value = new ReportOptionsValue();
                value.setName(name);
                Object inputValue = inputValues.get(name);
                // A missing mandatory value is recorded as an error on that value instead of
                // throwing. A missing optional value is kept as null.
                if (input.isMandatory() && inputValue == null) {
                    ValidationError error = new ValidationErrorImpl("report.options.values.error.missing", null, null);
                    value.setError(error);
                } else {
                    value.setValue(inputValue);
                }
                values.addValue(value);
            }
        }
        return values;
    }

    /**
     * Reference resolution to locate local or repository resources
     *
     * @param context   security context
     * @param reference reference object
     * @return the resolved resource
     */
    protected com.brirenex.jasperserver.api.metadata.common.domain.Resource resolveReference(ExecutionContext context, ResourceReference reference) {
        com.brirenex.jasperserver.api.metadata.common.domain.Resource resource;
        // Local references are resolved in memory. All other references are loaded from the
        // repository by URI.
        if (reference.isLocal())
            resource = reference.getLocalResource();
        else
            resource = getRepository().getResource(context, reference.getReferenceURI());
        return resource;
    }

    public RepositoryService getRepository() {
        return repository;
    }

    public void setRepository(RepositoryService repository) {
        this.repository = repository;
    }

    public SecurityContextProvider getSecurityContextProvider() {
        return securityContextProvider;
    }

    public void setSecurityContextProvider(SecurityContextProvider securityContextProvider) {
        this.securityContextProvider = securityContextProvider;
    }

    @Transactional(propagation = Propagation.REQUIRED, readOnly = false)
    public void moveReportUnitOptions(String reportUnitURI, String destinationURI) {
        // Example: "/a/Sales" moved to "/b" searches for options referencing "/b/Sales". The
        // report is therefore expected to be at its destination already.
        String newReportUnitURI = destinationURI.concat("/").concat(reportUnitURI.substring(reportUnitURI.lastIndexOf("/") + 1));
        ReportOptionsLookup[] options = getAllReportUnitOptions(newReportUnitURI);

        if (options != null) {
            for (int i = 0; i < options.length; i++) {
                ReportOptionsLookup option = options[i];
                // Each options resource follows the report into the destination folder.
                getRepository().moveResource(null, option.getURIString(), destinationURI);
            }
        }
    }

    @Transactional(propagation = Propagation.REQUIRED)
    public ResourceLookup[] getFolderOptions(String folderURI, String optionsLabel) {
        // Returns every options resource with this label in the folder, whatever report it belongs
        // to.
        FilterCriteria criteria = reportOptionsFolderFilter(folderURI, optionsLabel);
        return getRepository().findResource(null, criteria);
    }

    public boolean hasReportOptions(ExecutionContext context, String reportURI) {
        FilterCriteria criteria = reportUnitOptionsFilter(reportURI);
        // Checks existence only, with a null execution context.
        return getRepository().resourceExists(null, criteria);
    }
}
