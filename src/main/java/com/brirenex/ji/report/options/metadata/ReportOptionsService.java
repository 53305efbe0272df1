package com.brirenex.ji.report.options.metadata;

import com.brirenex.jasperserver.api.common.domain.ExecutionContext;

import java.util.Map;

/**
 * Saves, loads and lists the report options of repository reports.
 */
public interface ReportOptionsService {

    /**
     * Saves the options. The label must be unique among the options of the report's folder.
     *
     * @throws ReportOptionsAlreadyExists when other options in that folder have the same label
     */
    void saveOptions(ExecutionContext context, ReportOptions options);

    /**
     * Creates the options of the report with this label, or replaces the values of the existing
     * ones when overwrite is set.
     *
     * @return the saved options, or null when options with this label exist and overwrite is not set
     * @throws ReportOptionsOtherReport when the label is taken by options of another report in the same folder
     */
    ReportOptions saveOptions(ExecutionContext context, String reportURI, String optionsLabel, Map inputValues, boolean overwrite);

    boolean reportOptionsExists(ExecutionContext context, String optionsURI);

    /**
     * Loads the options by URI; missing options throw.
     */
    ReportOptions loadReportOptions(ExecutionContext context, String optionsURI);

    /**
     * Loads the options by URI; with ignoreMissing, missing options give null.
     */
    ReportOptions loadReportOptions(ExecutionContext context, String optionsURI, boolean ignoreMissing);

    /**
     * Loads the options of the report that have this label, or null.
     */
    ReportOptions loadReportOptions(ExecutionContext context, String reportURI, String optionsLabel);

    /**
     * Lists the options of the report, or null when it has none.
     */
    ReportOptionsLookup[] getReportOptionsList(ExecutionContext context, String reportURI);

    boolean hasReportOptions(ExecutionContext context, String reportURI);

    /**
     * The stored value of each input control of the options' report, for validation purposes.
     */
    ReportOptionsValues getReportOptionsValues(ExecutionContext context, String optionsURI);
}
