/*
 * Collects the shared string constants used by ad hoc actions as attribute keys, flags and message
 * codes. As interface fields they are implicitly public, static and final. Any class implementing
 * the interface can use them without qualification. Most values are camelCase names, but a few
 * groups use upper-case codes instead. The value of a constant, not its Java name, is what other
 * code stores and compares, so renaming a constant is harmless but editing its string changes the
 * key at every use.
 */
package com.brirenex.ji.adhoc.action;

public interface AdhocActionConstants {
    /**
     * Unlike the other constants, this is a two-character separator string rather than a name or
     * key.
     */
    String DELIMITER = "@@";
    // common fields for all actions
    String ENGINE = "engine";
    String VIEW_MODEL = "viewModel";
    String REALM = "realm";
    String REALMS = "realms";

    // adhoc fields
    String ADHOC_LAUNCHER = "adhocLauncher";
    String ADHOC_DATA = "adhocData";
    String ARU_NAME = "aruName";
    String DEFAULT_ARU_NAME = "defaultAruName";
    String ARU_URI = "aruUri";
    String ARU_LABEL = "aruLabel";
    String ARU_FOLDER = "aruFolder";
    String ARU_FOLDER_LIST = "aruFolderList";
    String ARU_DESC = "aruDesc";
    String UNUSED_FIELDS = "unusedFields";
    String AVAILABLE_FIELDS_TREE_DATA_PROVIDER = "availableFieldsTreeDataProvider";
    String THEME_NAME = "themeName";
    String ADHOC_REPORT = "adhocReport";
    String ADHOC_TOPIC = "adhocTopic";
    String IS_ADHOC_DATA_VIEW_EDITABLE = "isAdhocDataViewEditable";
    String ADHOC_DATA_VIEW = "adhocDataView";
    String DASHBOARD_REPORT = "dashboardReport";
    String TEMP_ARU_NAME = "tempAruName";
    String TEMP_ARU_ABSOLUTE_NAME = "tempAruAbsoluteName";
    String TEMP_DB_NAME = "tempDashboardName";
    /**
     * Like every key here, this string must match exactly wherever the same attribute is read
     * back.
     */
    String CACHED_DATARATOR = "cachedDatarator";
    String MASK_MAP = "maskMap";
    String FORMULA_MAP = "formulaMap";
    String FORMULA_DISTRIBUTION = "formulaDistribution";

    String HAS_VISIBLE_INPUT_CONTROLS = "hasVisibleInputControls";
    String REPORT_FORCE_CONTROLS_ON_START = "reportForceControlsOnStart";
    String AJAX_ERROR = "ajaxerror";
    String FILTERS_SAVE_AS_DEFAULT = "filterssaveasdefault";
    String REPORT_OPTIONS_LIST = "reportOptionsList";
    String SHOW_REPORT_OPTIONS = "showReportOptions";
    String REPORT_URI = "reportURI";
    String DATA_VIEW_URI = "dateViewURI";
    String REPORT_OPTIONS_URI = "reportOptionsURI";
    String ON_INPUT_CHANGE = "onInputChange";
    String AJAX_RESPONSE_MODEL = "ajaxResponseModel";
    String DYNAMIC_FILTER_MODEL = "dyanmicFilterObjects";
    String DECIMAL_SEPARATOR_FOR_USER_LOCALE = "decimalSeparatorForUserLocale";
    String GROUPING_SEPARATOR_FOR_USER_LOCALE = "groupingSeparatorForUserLocale";
    String DELETED_ELEMENTS_WITH_UNRESOLVED_FIELDS = "deletedElementsWithUnresolvedFields";

    // object tree
    String TOPIC_TREE_DATA_PROVIDER = "topicTreeDataProvider";
    String SEMANTIC_TREE_DATA_PROVIDER = "semanticTreeDataProvider";
    String OLAP_CONNECTION_TREE_DATA_PROVIDER = "olapConnectionTreeDataProvider";
    String DIMENSIONS_TREE_DATA_PROVIDER = "dimensionsTreeDataProvider";
    String MEASURES_TREE_DATA_PROVIDER = "measuresTreeDataProvider";

    String DATARATOR_ERROR = "dataratorError";
    String DATARATOR_QUERY_GOVERNOR_ERROR = "dataratorQueryGovernorError";
    String DATARATOR_ERROR_ROWS = "dataratorErrorRows";

    //embedded designer
    String EMBEDDED_DESIGNER = "embeddedDesigner";
    String IS_EMBEDDED_DESIGNER = "isEmbeddedDesigner";
    String EMBEDDED_NAME = "embeddedName";
    String EMBEDDED_SAVE_AS_URI = "embeddedSaveAsUri";
    String EMBEDDED_SAVE_AS_OVERWRITE = "embeddedSaveAsOverwrite";
    String REPORT_TYPE = "reportType";
    String SELECTED_REPORT_TYPE_FROM_SL = "selectedReportType";
    String INIT_AFTER_SL = "initAfterSL";
    String ALREADY_EDITING = "alreadyEditing";
    String ALREADY_SAVING = "false";
    String DESIGNER_STARTED = "designerStarted";
    String LIVE_METADATA = "liveMetadata";

    //Domain Designer Prototype
    String DOMAIN = "ADH_045a_DOMAIN";
    String TOPIC = "ADH_045b_TOPIC";

    String CUSTOM_SOURCE = "ADH_045c_CUSTOM_SOURCE";
    String PREPARED_STATE = "preparedState";

    String IS_NEW_DOMAIN_VIEW = "isNewDomainView";
    String IS_IT_DOMAIN_REPORT = "isItDomainReport";

    String HAS_TENANT_ID = "hasTenantId";
    String MAIN_VIEW_NAME = "mainViewName";
    String VIEW_REPORT = "viewReport";

    /**
     * Holds the HTML entity text for a non-breaking space, not the Unicode character itself. It
     * renders as a space only where the text is interpreted as HTML.
     */
    String NBSP = "&nbsp;";

    /**
     * The three crosstab keys share the same ADH prefix and differ only by suffix.
     */
    String ADHOC_CROSSTAB_TOTAL_KEY = "ADH_231_TOTALS";
    String ADHOC_CROSSTAB_OTHER_KEY = "ADH_231_OTHER";
    String ADHOC_CROSSTAB_ALL_KEY = "ADH_231_ALL";
}
