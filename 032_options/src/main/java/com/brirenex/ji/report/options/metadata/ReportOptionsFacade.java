/*
 * Stores and retrieves saved report option sets in the repository. Each options resource lives in
 * the folder of the report it refers to, takes its name from its label, and holds a map of input
 * control values. New sets are built by newReportOptions; the label-based save first looks for an
 * existing set by folder and label, and all saves end in performSave. Loads pass through
 * filterReportOptionInputValues, which drops stored values that no longer fit the report's current
 * input controls. Listing, moving and existence checks filter options by their reference to a
 * report unit.
 */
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

import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

/**
 * <p>Implementation of the report options service that works with
 * the repository.</p>
 * 
 *
 */
@Transactional(propagation = Propagation.SUPPORTS, readOnly = true)
public class ReportOptionsFacade  implements ReportOptionsService, ReportOptionsInternalService {

	/**
	 * Every lookup, load, save and move goes through this service; it has no default and must be
	 * set through setRepository first.
	 */
	private RepositoryService repository;
	private SecurityContextProvider securityContextProvider;
	
    /**
     * Both injected beans are used only by filterReportOptionInputValues.
     */
    @Resource
    private ReportLoadingService reportLoadingService;

    @Resource
    private ReportOptionsValuesFilter reportOptionsValuesFilter;

	protected ReportOptions newReportOptions(ExecutionContext context) {
		return (ReportOptions) repository.newResource(context, ReportOptions.class);
	}
	
	/**
	 * Builds an unsaved options object for the report. For report "/reports/sales" and label "Q1
	 * East" the parent folder is "/reports" and the options name is the report name prefix joined
	 * to "Q1_East" with "_".
	 */
	protected ReportOptions newReportOptions(ExecutionContext context, 
			String reportURI, String optionsLabel) {
		ReportOptions options = newReportOptions(context);
		String resourceName = resourceName(context, reportURI, optionsLabel);
		options.setName(resourceName);
		options.setLabel(optionsLabel);
		options.setOptionsName(optionsShareName(reportURI, optionsLabel));
		options.setReport(reportURI);
		options.setParentFolder(getOptionsFolder(reportURI));
		return options;
	}
	
    protected static final String RESOURCE_NAME_SEP = "_";
    
    /**
     * Any character that is not a Unicode letter, digit, underscore or dot is replaced by "_", so
     * "Q1 East!" becomes "Q1_East_".
     */
    protected static final Pattern NAME_INVALID_CHAR = Pattern.compile("[^\\p{L}\\p{N}\\_\\.]");
    protected static final String NAME_INVALID_CHAR_REPLACEMENT = "_";
    
    /**
     * The id is generated from the label by the repository helper, given the folder where the
     * options will be stored.
     */
    protected String resourceName(ExecutionContext context, String reportURI, String optionsLabel) {
		String name = RepositoryLabelIDHelper.generateIdBasedOnLabel(repository, getOptionsFolder(reportURI), optionsLabel);

		return name;
	}
    
    private boolean optionsExists(ExecutionContext context, String optionsFolder, String name) {
	    String optionsPath = optionsFolder;
		// The root folder is handled apart so that the path becomes "/name" and not "//name".
		if (optionsFolder.equals("/")) {
			optionsPath = "/" + name;
		} else {
			optionsPath = optionsFolder + "/" + name;
		}

		return getRepository().resourceExists(context, optionsPath);
	}
    
    protected String optionsShareName(String reportURI, String optionsLabel) {
    	String name = NAME_INVALID_CHAR.matcher(optionsLabel).replaceAll(NAME_INVALID_CHAR_REPLACEMENT);
    	return getOptionsNamePrefix(reportURI) + RESOURCE_NAME_SEP + name;
    }
    
	
	/**
	 * The report must be a repository reference, not a local resource; otherwise a JSException is
	 * thrown. A missing parent folder defaults to the report's own folder.
	 */
	@Override
	@Transactional(propagation = Propagation.REQUIRED, readOnly = false)
	public void saveOptions(ExecutionContext context, ReportOptions options) {
		ResourceReference report = options.getReport();
		if (report == null) {
			throw new JSException("report.options.exception.no.report");
		}
		if (report.isLocal()) {
			throw new JSException("report.options.exception.local.report");
		}
		if (options.getParentFolder() == null) {
			String reportURI = report.getReferenceURI();
			String optionsFolder = getOptionsFolder(reportURI);
			options.setParentFolder(optionsFolder);
		}		
		performSave(context, options);
	}
	
	/**
	 * Actual work of saving the report options object; subclasses may override.
	 */
	protected void performSave(ExecutionContext context, ReportOptions options) {
		getRepository().saveResource(context, options);
	}

	/**
	 * When a set with this label already exists for the report and overwrite is false, returns
	 * null and saves nothing. Otherwise it creates or reuses the set, replaces all its input
	 * values and saves it. Lookup errors from loadExistingOptions propagate.
	 */
	@Override
	@Transactional(propagation = Propagation.REQUIRED, readOnly = false)
	public ReportOptions saveOptions(ExecutionContext context, String reportURI, String optionsLabel, 
			Map inputValues, boolean overwrite) {
		ReportOptions options = loadExistingOptions(context, reportURI, optionsLabel);
		if (options == null) {
			options = newReportOptions(context, reportURI, optionsLabel);
		} else {
			if (!overwrite) {
				return null;
			}
		}
		options.setInputValues(inputValues);
		performSave(context, options);
		return options;
	}
	
	/**
	 * Searches the report's folder for options with this exact label. No match gives null, and
	 * more than one match throws with the count. A match owned by another report throws
	 * ReportOptionsOtherReport, so the caller cannot overwrite it.
	 */
	protected ReportOptions loadExistingOptions(ExecutionContext context,
			String reportURI, String optionsLabel) {
		// FILTER CAN ONLY FIND ONE OPTION WITH THE SAME NAME CONFLICTING WITH A FIXED URI FOR REPORT OPTIONS
		FilterCriteria criteria = reportOptionsFilter(reportURI, optionsLabel);
		ResourceLookup[] lookups = getRepository().findResource(context, criteria);
		ReportOptions option;
		if ((lookups == null) || (lookups.length == 0)) {
			option = null;
		} else {
			if (lookups.length > 1) {
				throw new JSException("report.options.exception.multiple.found",
						new Object[]{reportURI, optionsLabel, new Integer(lookups.length)});
			}
			String optionURI = lookups[0].getURIString();
			// Passing true means a resource that disappears between lookup and load yields null
			// instead of an exception.
			option = loadReportOptions(context, optionURI, true);
			if ((option != null) && !reportURI.equals(option.getReport().getReferenceURI())) {
				// EXTERNAL SHARED OPTION WITH SAME NAME, MUST RAISE TO CALLER
				throw new ReportOptionsOtherReport();
			}
		}
		return option;
	}

	/**
	 * The folder is everything before the last "/": "/reports/sales" gives "/reports" and "/sales"
	 * gives "/". A URI without "/" throws.
	 */
	protected String getOptionsFolder(String reportURI) {
		int lastSepIdx = reportURI.lastIndexOf("/");
		if (lastSepIdx < 0) {
			throw new JSException("report.options.exception.invalid.report",
					new Object[]{reportURI});
		}
		String folder;
		if (lastSepIdx == 0) {
			folder = "/";
		} else {
			folder = reportURI.substring(0, lastSepIdx);
		}
		return folder;
	}
	
	protected String getOptionsNamePrefix(String reportURI) {
		int lastSepIdx = reportURI.lastIndexOf("/");
		if (lastSepIdx < 0) {
			throw new JSException("report.options.exception.invalid.report", 
					new Object[]{reportURI});
		}
		// Returns the text after the last "/", offset by Folder.SEPARATOR_LENGTH, which is the
		// report's own name.
		return reportURI.substring(lastSepIdx + Folder.SEPARATOR_LENGTH);
	}

	public boolean reportOptionsExists(ExecutionContext context, String optionsURI) {
		return getRepository().resourceExists(context, optionsURI, ReportOptions.class);
	}
	
	@Transactional(propagation = Propagation.REQUIRED)
	public ReportOptions loadReportOptions(ExecutionContext context, String optionsURI) {
		return loadReportOptions(context, optionsURI, false);
	}
	
	@Override
	@Transactional(propagation = Propagation.REQUIRED)
	public ReportOptions loadReportOptions(ExecutionContext context, String optionsURI, boolean ignoreMissing) {
		ReportOptions options = (ReportOptions) getRepository().getResource(context, optionsURI, ReportOptions.class);
		if ((options == null) && !ignoreMissing) {
			throw new JSException("report.options.exception.not.found", new Object[]{optionsURI});
		}
        filterReportOptionInputValues(context, options);
		return options;
	}

    /**
     * Filter report options that were stored at some point in time with values that will not continue to be
     * valid due to a report configuration change.
     * @param reportOptions
     */
    private void filterReportOptionInputValues(ExecutionContext context, ReportOptions reportOptions) {
        // Null is passed through so that ignoreMissing loads can still return null.
        if (null == reportOptions) {
            return;
        }

        // The report is read as an InputControlsContainer, and its controls are loaded with the
        // runtime execution context rather than the caller's.
        InputControlsContainer container = (InputControlsContainer)getRepository().getResource(context, reportOptions.getReport().getReferenceURI(), InputControlsContainer.class);
        List<InputControl> inputControls =
            reportLoadingService.getInputControls(ExecutionContextImpl.getRuntimeExecutionContext(), ((InputControlsContainer)container));

        Map<String, Object> filteredValues = reportOptionsValuesFilter.getFilteredValues(reportOptions.getInputValues(), inputControls);

        // Only the returned object is changed here; the filtered map is not saved back to the
        // repository.
        reportOptions.setInputValues(filteredValues);
    }

    @Transactional(propagation = Propagation.REQUIRED)
	public ReportOptionsLookup[] getReportOptionsList(ExecutionContext context, String reportURI) {
		FilterCriteria criteria = reportUnitOptionsFilter(reportURI);
		List optionsList = getRepository().loadResourcesList(context, criteria);
		// An empty result gives null, not an empty array, so callers must check for null.
		if ((optionsList == null) || optionsList.isEmpty()) {
			return null;
		}
		// This cast works only if the repository returns ReportOptionsLookup items for this
		// filter.
		ReportOptionsLookup[] options = (ReportOptionsLookup[]) optionsList.toArray(
				new ReportOptionsLookup[optionsList.size()]);
		return options;
	}
	
	/**
	 * Matches every options resource whose "report" reference points to the given report unit URI.
	 */
	protected FilterCriteria reportUnitOptionsFilter(String reportURI) {
		FilterCriteria criteria = FilterCriteria.createFilter(ReportOptions.class);
		criteria.addFilterElement(FilterCriteria.createReferenceFilter("report", ReportUnit.class, reportURI));
		return criteria;
	}

	protected ReportOptionsLookup[] getAllReportUnitOptions(String reportURI) {
		FilterCriteria criteria = reportUnitOptionsFilter(reportURI);
		// The null context means no caller context is passed to the repository search.
		ResourceLookup[] lookups = getRepository().findResource(null, criteria);
		ReportOptionsLookup[] options; 
		if ((lookups == null) || (lookups.length == 0)) {
			options = null;
		} else {
			options = new ReportOptionsLookup[lookups.length];
			for (int i = 0; i < lookups.length; i++) {
				// Each lookup is cast, so the search must return ReportOptionsLookup instances.
				options[i] = (ReportOptionsLookup) lookups[i];
			}
		}
		return options;
	}

	protected FilterCriteria reportOptionsFilter(String reportURI, String optionsLabel) {
		return reportOptionsFolderFilter(getOptionsFolder(reportURI), optionsLabel);
	}
	
	/**
	 * Matches options directly inside the folder whose label is exactly equal to the given one.
	 * The same criteria back the duplicate check in loadExistingOptions.
	 */
	protected FilterCriteria reportOptionsFolderFilter(String folderURI, String optionsLabel) {
		FilterCriteria criteria = FilterCriteria.createFilter(ReportOptions.class);
		criteria.addFilterElement(FilterCriteria.createParentFolderFilter(folderURI));
		criteria.addFilterElement(FilterCriteria.createPropertyEqualsFilter("label", optionsLabel));
		return criteria;		
	}

	@Transactional(propagation = Propagation.REQUIRED)
	public ReportOptions loadReportOptions(ExecutionContext context,
			String reportURI, String optionsLabel) {
		return loadExistingOptions(context, reportURI, optionsLabel);
	}
	
	@Transactional(propagation = Propagation.REQUIRED)
	public ReportOptionsValues getReportOptionsValues(ExecutionContext context,
			String optionsURI) {
		// Throws when the options are missing, because this overload does not ignore missing
		// resources.
		ReportOptions options = loadReportOptions(context, optionsURI);
		ReportUnit report = (ReportUnit) getRepository().getResource(context, options.getReport().getReferenceURI());
		
		ReportOptionsValues values = new ReportOptionsValues();
		
		Map inputValues = options.getInputValues();
		List inputControls = report.getInputControls();
		// Produces one value per input control of the report, in the report's control order.
		// Stored values for names that are not controls are left out.
		if ((inputControls != null) && !inputControls.isEmpty()) {
			for (Iterator it = inputControls.iterator(); it.hasNext();) {
				ResourceReference inputReference = (ResourceReference) it.next();
				InputControl input = (InputControl) resolveReference(context, inputReference);
				String name = input.getName();
				ReportOptionsValue value = new ReportOptionsValue();
				value.setName(name);
				Object inputValue = inputValues.get(name);
				// A mandatory control with no stored value gets a validation error instead of a
				// value. An optional control with no value gets a null value.
				if (input.isMandatory() && (inputValue == null)) {
					// MISSING VALUE, ERROR ATTACHED
					ValidationError error = new ValidationErrorImpl(
							"report.options.values.error.missing",
							null, null);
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
	 * A local reference returns its embedded resource; any other is fetched from the repository by
	 * URI.
	 */
	protected com.brirenex.jasperserver.api.metadata.common.domain.Resource resolveReference(ExecutionContext context, ResourceReference reference) {
		com.brirenex.jasperserver.api.metadata.common.domain.Resource resource;
		if (reference.isLocal()) {
			resource = reference.getLocalResource();
		} else {
			resource = getRepository().getResource(context, reference.getReferenceURI());
		}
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

	public void setSecurityContextProvider(
			SecurityContextProvider securityContextProvider) {
		this.securityContextProvider = securityContextProvider;
	}

	@Transactional(propagation = Propagation.REQUIRED, readOnly = false)
	public void moveReportUnitOptions(String reportUnitURI, String destinationURI) {
		// Each options resource of the report is moved to the destination; when the report has
		// none, nothing happens.
		ReportOptionsLookup[] options = getAllReportUnitOptions(reportUnitURI);
		if (options != null) {
			for (int i = 0; i < options.length; i++) {
				ReportOptionsLookup option = options[i];
				getRepository().moveResource(null, option.getURIString(), destinationURI);
			}
		}
	}

	/**
	 * Returns the raw repository lookups, unfiltered by report, for options with this label in the
	 * folder.
	 */
	@Transactional(propagation = Propagation.REQUIRED)
	public ResourceLookup[] getFolderOptions(String folderURI, String optionsLabel) {
		FilterCriteria criteria = reportOptionsFolderFilter(folderURI, optionsLabel);
		return getRepository().findResource(null, criteria);
	}

	public boolean hasReportOptions(ExecutionContext context, String reportURI) {
		FilterCriteria criteria = reportUnitOptionsFilter(reportURI);
		// The caller's context is not used; the existence check runs with a null context.
		return getRepository().resourceExists(null, criteria);
	}
}
