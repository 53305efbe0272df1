/*
 * Turns an ad hoc state and its compiled query into a JasperReports design by changing the theme
 * design in place and returning it. init must run first. It stores the state, compiled query,
 * theme and JRXML property map, and reads layout sizes from theme properties, and every later
 * method relies on these fields. getJasperDesign sets page, export and PDF properties, then adds
 * styles, parameters, the query and the fields, in that order. The remaining helpers build
 * expression text, title bands and parameter copies for the report or for a sub-dataset.
 */
package com.brirenex.ji.adhoc.service;

import com.brirenex.commons.adhoc.AdhocField;
import com.brirenex.commons.query.Query;
import com.brirenex.jasperserver.api.engine.jasperreports.util.UserProfileBuiltInParameterProvider;
import com.brirenex.ji.adhoc.AdhocColumn;
import com.brirenex.ji.adhoc.AdhocGroup;
import com.brirenex.ji.adhoc.AdhocParameter;
import com.brirenex.ji.adhoc.AdhocUnifiedState;
import com.brirenex.ji.adhoc.DisplayModeStateAdapter;
import com.brirenex.ji.adhoc.query.CompiledQuery;
import com.brirenex.ji.adhoc.strategy.AdhocDataStrategy;
import com.brirenex.ji.adhoc.strategy.UnrolledDimensionDataSetStrategy;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import net.sf.jasperreports.engine.DefaultJasperReportsContext;
import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRParameter;
import net.sf.jasperreports.engine.JRPropertiesMap;
import net.sf.jasperreports.engine.JRPropertiesUtil;
import net.sf.jasperreports.engine.JRStyle;
import net.sf.jasperreports.engine.design.DesignDatasetPropertyExpression;
import net.sf.jasperreports.engine.design.JRDesignBand;
import net.sf.jasperreports.engine.design.JRDesignDataset;
import net.sf.jasperreports.engine.design.JRDesignExpression;
import net.sf.jasperreports.engine.design.JRDesignField;
import net.sf.jasperreports.engine.design.JRDesignFrame;
import net.sf.jasperreports.engine.design.JRDesignParameter;
import net.sf.jasperreports.engine.design.JRDesignQuery;
import net.sf.jasperreports.engine.design.JRDesignTextField;
import net.sf.jasperreports.engine.design.JasperDesign;
import net.sf.jasperreports.engine.type.HorizontalTextAlignEnum;
import net.sf.jasperreports.engine.type.OrientationEnum;
import net.sf.jasperreports.engine.type.PrintOrderEnum;
import net.sf.jasperreports.engine.type.SplitTypeEnum;

public abstract class AbstractReportBuilder {

    /**
     * getJasperDesign sets this name/value pair on every generated design to mark it as an ad hoc
     * report.
     */
    public static final String PROPERTY_ADHOC_REPORT = "com.brirenex.ji.adhoc";
    public static final String PROPERTY_ADHOC_REPORT_VALUE = "1";


    // Constants for JRXML properties
    static final String JRXML_PRO_INCLUDE_QUERY_INFORMATION = "INCLUDE_QUERY_INFOMATION";
    /**
     * Keys looked up in jrxmlProperties; only a Boolean false value under them turns off query or
     * parameter output.
     */
    static final String JRXML_PRO_INCLUDE_PARAMETER_INFORMATION = "INCLUDE_PARAMETER_INFOMATION";
    static final String JRXML_PRO_REPORT_GENERATOR = "REPORT_GENERATOR";
    /**
     * The value under this key becomes the design name; if the key is absent, the name is set to
     * null.
     */
    static final String JRXML_PRO_REPORT_NAME = "REPORT_NAME";

    // Theme layout properties
    private static final String PROPERTY_PREFIX = "com.brirenex.jasperserver.adhoc";

    /**
     * Read by isActualSize; for crosstabs it turns off pagination and sizes the PDF page to its
     * content.
     */
    private static final String PROPERTY_ACTUAL_SIZE = PROPERTY_PREFIX + ".actual.size";
    /**
     * These theme integer properties are read once in init, each with its own default when the
     * theme does not set it.
     */
    private static final String PROPERTY_GROUP_INDENT = PROPERTY_PREFIX + ".group.indent";
    private static final String PROPERTY_MIN_GROUP_LABEL_WIDTH = PROPERTY_PREFIX + ".min.group.label.width";
    private static final String PROPERTY_DETAIL_BAND_HEIGHT = PROPERTY_PREFIX + ".detail.band.height";
    private static final String PROPERTY_HEADER_BAND_HEIGHT = PROPERTY_PREFIX + ".header.band.height";
    private static final String PROPERTY_XTAB_ROW_HEADER_WIDTH = PROPERTY_PREFIX + ".crosstab.row.header.width";
    private static final String PROPERTY_XTAB_CELL_WIDTH = PROPERTY_PREFIX + ".crosstab.cell.width";
    private static final String PROPERTY_XTAB_CELL_HEIGHT = PROPERTY_PREFIX + ".crosstab.cell.height";

    /**
     * Boolean theme flag, read in init with a default of false.
     */
    private static final String PROPERTY_INSERT_EXPORTER_METADATA = PROPERTY_PREFIX + ".insert.exporter.metadata";

    // Property utilities
    private final JRPropertiesUtil propertiesUtil = JRPropertiesUtil.getInstance(DefaultJasperReportsContext.getInstance());

    public static final String ADHOC_COMPONENT_KEY = "ADHOC_COMPONENT_KEY";

    protected static final String P_REPORT_TITLE = "$P{REPORT_TITLE}";
    /**
     * Expression text used as a print-when condition, so title elements print only when
     * REPORT_TITLE is non-null and non-empty.
     */
    private static final String P_REPORT_TITLE_NON_EMPTY = P_REPORT_TITLE + " != null && " + P_REPORT_TITLE + ".length() > 0";
    protected static final String SUMMARY_PREFIX = "s_";
    /**
     * Joins group, function and field in getGroupFieldVariableName; group "g1", function "Sum",
     * field "amount" gives "g1_s_Sum_amount".
     */
    private static final String SUMMARY_MIDFIX = "_s_";
    protected static final String PERCENT_TOTAL = "percent";
    protected static final String PERCENT_ROW = "percentOfRowParent";
    protected static final String PERCENT_COLUMN = "percentOfColumnParent";

    // Commonly used attributes
    protected int groupIndent;
    protected int minGroupLabelWidth;
    protected int detailBandHeight;
    protected int headerBandHeight;
    protected int xtabRowHeaderWidth;
    protected int xtabCellWidth;
    protected int xtabCellHeight;
    protected boolean insertExporterMetadata;
    protected int titleHeight;
    /**
     * Width given to table and crosstab title elements; init does not assign it, so it is 0 unless
     * set before getTitleBand runs.
     */
    protected int contentWidth;

    protected AdhocUnifiedState state;

    /**
     * True only when the compiled query's data strategy is an UnrolledDimensionDataSetStrategy
     * instance; set in init.
     */
    protected boolean strategyIsUnrolled;

    /**
     * The design that getJasperDesign changes and returns, so the theme object itself becomes the
     * report.
     */
    protected JasperDesign theme;
    
    /**
     * Untyped map of build options, such as REPORT_NAME, the include flags and the JasperReports
     * locale and time zone keys.
     */
    protected Map jrxmlProperties;

    protected Query inputQuery;
    protected CompiledQuery compiledQuery;


    protected AbstractReportBuilder() {
    }

    /**
     * compiledQuery must be non-null, because its data strategy is read here. Each layout size
     * falls back to the default shown when the theme lacks that property, e.g. a theme without the
     * detail band height property gives 25.
     */
    protected void init(AdhocUnifiedState state, CompiledQuery compiledQuery, JasperDesign theme, Map jrxmlProperties) throws Exception {
        this.compiledQuery = compiledQuery;
        this.jrxmlProperties = jrxmlProperties;
        this.strategyIsUnrolled = compiledQuery.getDataStrategy() instanceof UnrolledDimensionDataSetStrategy;
        this.state = state;
        this.theme = theme;
        this.groupIndent = propertiesUtil.getIntegerProperty(theme, PROPERTY_GROUP_INDENT, 0);
        this.minGroupLabelWidth = propertiesUtil.getIntegerProperty(theme, PROPERTY_MIN_GROUP_LABEL_WIDTH, 100);
        this.detailBandHeight = propertiesUtil.getIntegerProperty(theme, PROPERTY_DETAIL_BAND_HEIGHT, 25);
        this.headerBandHeight = propertiesUtil.getIntegerProperty(theme, PROPERTY_HEADER_BAND_HEIGHT, 25);
        this.xtabRowHeaderWidth = propertiesUtil.getIntegerProperty(theme, PROPERTY_XTAB_ROW_HEADER_WIDTH, 125);
        this.xtabCellWidth = propertiesUtil.getIntegerProperty(theme, PROPERTY_XTAB_CELL_WIDTH, 100);
        this.xtabCellHeight = propertiesUtil.getIntegerProperty(theme, PROPERTY_XTAB_CELL_HEIGHT, 20);
        this.insertExporterMetadata = propertiesUtil.getBooleanProperty(theme, PROPERTY_INSERT_EXPORTER_METADATA, false);
        this.titleHeight = state.getTitleHeight();
    }

    /**
     * Reads the locale and time zone from the map under the JasperReports built-in parameter
     * names. A missing entry passes null, and a value of another type throws ClassCastException at
     * the cast.
     */
    protected CompiledQuery compile(AdhocUnifiedState state, AdhocDataStrategy dataStrategy, Map<String, Object> jrxmlProperties) throws Exception {
        Locale locale = (Locale) jrxmlProperties.get(JRParameter.REPORT_LOCALE);
        TimeZone timeZone = (TimeZone) jrxmlProperties.get(JRParameter.REPORT_TIME_ZONE);
        DisplayModeStateAdapter adapter = new DisplayModeStateAdapter(null, null, state, dataStrategy, locale, timeZone);
        return adapter.compile(jrxmlProperties);
    }

    /**
     * Must run after init. It changes the theme in place, so calling it twice on the same theme
     * reapplies the settings and adds the parameters and property expression again.
     */
    public JasperDesign getJasperDesign() throws Exception {
        // The theme itself becomes the report
        JasperDesign report = theme;
        // Reset the report name
        report.setName((String)jrxmlProperties.get(JRXML_PRO_REPORT_NAME)); // null if not overridden

        // Start making changes to the new report!
        report.setColumnCount(1);
        report.setPrintOrder(PrintOrderEnum.VERTICAL);
        report.setOrientation(OrientationEnum.getByName(state.getPageOrientation()));

        // report and theme are the same object, so these lines keep the theme's own page size and
        // margins; only column spacing is forced to 0.
        report.setPageWidth(theme.getPageWidth());
        report.setPageHeight(theme.getPageHeight());
        report.setColumnWidth(theme.getColumnWidth());
        report.setColumnSpacing(0);
        report.setLeftMargin(theme.getLeftMargin());
        report.setRightMargin(theme.getRightMargin());
        report.setTopMargin(theme.getTopMargin());
        report.setBottomMargin(theme.getBottomMargin());

        // Keep the theme's no data behaviour
        report.setWhenNoDataType(theme.getWhenNoDataTypeValue());

        // No need start new page on title or summary
        report.setTitleNewPage(false);
        report.setSummaryNewPage(false);
        
        // Float the column footer
        report.setFloatColumnFooter(true);

        // The resource bundle is set only when the state has one; otherwise the theme's bundle
        // stays.
        if (state.hasBaseResourceBundle()) {
            report.setResourceBundle(state.getBaseResourceBundle());
        }

        // Styles
        List<JRStyle> themeStyles = new ArrayList<JRStyle>();
        // Snapshots the theme styles into a list before the loop below adds styles to the same
        // design.
        themeStyles.addAll(Arrays.asList(theme.getStyles()));

        // Properties
        JRPropertiesMap propMap = report.getPropertiesMap();
        propMap.setProperty(PROPERTY_ADHOC_REPORT, PROPERTY_ADHOC_REPORT_VALUE);
        // Records the strategy name of the compiled query as a design property.
        propMap.setProperty("com.brirenex.ji.adhoc.preferredDataStrategy", compiledQuery.getDataStrategy().getName());

        // Generate accessible PDF
        propMap.setProperty("net.sf.jasperreports.export.pdf.tagged", "true");
        propMap.setProperty("net.sf.jasperreports.export.pdf.tag.language", "EN-US");
        propMap.setProperty("net.sf.jasperreports.export.pdf.metadata.title", "Ad Hoc Report");
        propMap.setProperty("net.sf.jasperreports.export.pdf.display.metadata.title", "true");

        propMap.setProperty("net.sf.jasperreports.text.truncate.suffix", "...");
        propMap.setProperty("net.sf.jasperreports.print.keep.full.text", "true");

        // Actual size crosstab: disable pagination and size the PDF page to its content
        if ( (state.forCrosstab() || state.forOLAPCrosstab()) && isActualSize()) {
            report.setIgnorePagination(true);
            propMap.setProperty("net.sf.jasperreports.export.pdf.size.page.to.content", "true");
        }

        // Copy export properties from theme to report
        JRPropertiesUtil propertiesUtil = this.propertiesUtil;
        // Returns each theme property whose name starts with the export prefix. The loop rebuilds
        // the full name from prefix plus suffix, e.g. suffix "xls.detect.cell.type" becomes
        // "net.sf.jasperreports.export.xls.detect.cell.type".
        List<JRPropertiesUtil.PropertySuffix> suffixes = propertiesUtil.getProperties(theme, "net.sf.jasperreports.export.");
        if (suffixes != null) {
            for (JRPropertiesUtil.PropertySuffix suffix : suffixes) {
                propMap.setProperty("net.sf.jasperreports.export." + suffix.getSuffix(), suffix.getValue());
            }
        }

        //create report parameter for report data source emptiness
        JRDesignParameter reportDsEmptyParam = new JRDesignParameter();
        // Not prompted, and marked as included in the data cache so its value is kept with cached
        // data.
        reportDsEmptyParam.setName("com.brirenex.jrs.report.data.source.is.empty");
        reportDsEmptyParam.setValueClass(Boolean.class);
        reportDsEmptyParam.setForPrompting(false);
        reportDsEmptyParam.getPropertiesMap().setProperty("net.sf.jasperreports.data.cache.included", Boolean.TRUE.toString());
        report.addParameter(reportDsEmptyParam);
        //create property expression exposing report data source emptiness as a print property
        DesignDatasetPropertyExpression propertyExpression = new DesignDatasetPropertyExpression();
        propertyExpression.setName("com.brirenex.jrs.export.report.empty");
        // Gives null when the parameter is unset, otherwise "true" or "false" from
        // Boolean.toString.
        propertyExpression.setValueExpression(new JRDesignExpression("$P{com.brirenex.jrs.report.data.source.is.empty} == null? null : $P{com.brirenex.jrs.report.data.source.is.empty}.toString()"));
        report.addPropertyExpression(propertyExpression);

        // Imports
        report.addImport("com.brirenex.ji.adhoc.jr.AdhocReportUtils");

        // Create all style objects
        for (JRStyle style: themeStyles) {
            // JasperDesign.addStyle throws JRException on a duplicate style name, so names already
            // in the styles map are skipped.
            if (!report.getStylesMap().containsKey(style.getName())) {
                report.addStyle(style);
            }
        }
        // With parameter information turned off, only parameters whose names start with the
        // logged-in-user parameter name are still declared.
        if (!skipParameterInformation()) {
            addAllParameters(report.getMainDesignDataset());
        } else {
            addLoggedInUserParameters(report.getMainDesignDataset());
        }
        // Without the query, the main dataset gets fields but no query text.
        if (!skipQueryInformation()) {
            addQuery(report.getMainDesignDataset());
        }
        // Fields come last, so names already declared on the dataset are not added twice;
        // setUniqueNames on the state runs only after the design is built.
        addFields(report.getMainDesignDataset());
        state.setUniqueNames();

        return report;
    }

    protected boolean isActualSize() {
        return propertiesUtil.getBooleanProperty(theme, PROPERTY_ACTUAL_SIZE, false);
    }

    /**
     * Returns true only for a Boolean false. A null map, a missing key or a non-Boolean value such
     * as the string "false" all keep the query.
     */
    protected boolean skipQueryInformation() {
        Object value = null;

        if (jrxmlProperties != null && (value = jrxmlProperties.get(JRXML_PRO_INCLUDE_QUERY_INFORMATION)) != null && value instanceof Boolean && !((Boolean) value)) {
             return true;
        }

        return false;
    }

    /**
     * Same rule as skipQueryInformation, applied to the parameter-information key.
     */
    protected boolean skipParameterInformation() {
        Object value = null;

        if (jrxmlProperties != null && (value = jrxmlProperties.get(JRXML_PRO_INCLUDE_PARAMETER_INFORMATION)) != null && value instanceof Boolean && !((Boolean) value)) {
             return true;
        }

        return false;
    }

    protected void addAllParameters(final JRDesignDataset dataset) throws JRException {
        addParameters(dataset, null);
    }


    protected void addLoggedInUserParameters(final JRDesignDataset dataset) throws JRException {
        addParameters(dataset, UserProfileBuiltInParameterProvider.Parameter.LOGGED_IN_USER.getName());
    }

    /**
     * A null prefix adds every state parameter; otherwise names not starting with the prefix are
     * skipped. The name is set before the test because the test reads it from the new parameter.
     * JRDesignDataset.addParameter throws JRException if the name is already declared.
     */
    private void addParameters(final JRDesignDataset dataset, final String parameterPrefix) throws JRException {
        final List<AdhocParameter> adhocParams = new ArrayList<AdhocParameter>(state.getReportParameters().values());
        for (final AdhocParameter adhocParam: adhocParams) {
            final JRDesignParameter parameter = new JRDesignParameter();
            parameter.setName(adhocParam.getParameter().getName());
            if (parameterPrefix != null && !parameter.getName().startsWith(parameterPrefix)) {
                continue;
            }
            parameter.setForPrompting(adhocParam.getParameter().isForPrompting());
            parameter.setValueClassName(adhocParam.getParameter().getValueClassName());
            // If SAVE PARAMS AS DEFAULTS is true, use the parameter value expression.
            // Otherwise use the existing default value expression
            String defaultExpressionText = state.isSaveParamsAsDefault() ?
                    adhocParam.getExpression() :
                    adhocParam.getParameter().getDefaultValueExpression() == null? null :
                            adhocParam.getParameter().getDefaultValueExpression().getText();
            // With no default text from either source, the parameter gets no default value
            // expression.
            if (defaultExpressionText != null) {
                parameter.setDefaultValueExpression(new JRDesignExpression(defaultExpressionText));
            }
            dataset.addParameter(parameter);
        }
    }

    /**
     * A null query text leaves the dataset without a query. The language is set only when the
     * strategy gives one, so otherwise the JRDesignQuery default stays.
     */
    public void addQuery(final JRDesignDataset dataset) throws Exception {
        String queryText = compiledQuery.getQueryText(false);
        if (queryText != null) {
            JRDesignQuery query = new JRDesignQuery();
            query.setText(queryText);

            String queryLanguage = compiledQuery.getDataStrategy().getQueryLanguage();
            if (queryLanguage != null) {
                query.setLanguage(queryLanguage);
            }
            dataset.setQuery(query);
        }
    }

    /**
     * Each compiled field is added only if no field of that name is on the dataset yet. When the
     * compiled list repeats a name, the first occurrence wins.
     */
    protected void addFields(final JRDesignDataset dataset) throws Exception {
        List<AdhocField> adhocFields = compiledQuery.getFieldList();
        for (AdhocField adhocField : adhocFields) {
            if (dataset.getFieldsList().stream().noneMatch(f -> f.getName().equals(adhocField.getName()))) {
                dataset.addField(getField(adhocField));
            }
        }
    }

    /**
     * Copies the name, value class name, every entry of the field's property map and, when
     * present, the description onto a new design field.
     */
    protected JRDesignField getField(final AdhocField adhocField) {
        final JRDesignField field = new JRDesignField();
        field.setName(adhocField.getName());
        field.setValueClassName(adhocField.getType());
        final JRPropertiesMap propMap = field.getPropertiesMap();
        for (Iterator it = adhocField.getPropertyMap().keySet().iterator(); it.hasNext();) {
            String propName = (String) it.next();
            propMap.setProperty(propName, adhocField.getPropertyMap().get(propName));
        }
        if (adhocField.getDescription() != null) {
            field.setDescription(adhocField.getDescription());
        }
        return field;
    }

    /**
     * Default hooks that always return false; a builder can override them to mark averaged or
     * percentage columns.
     */
    protected boolean isAverageSQL(final AdhocColumn column) {
        return false;
    }
    protected boolean isPercent(final AdhocField field) {
        return false;
    }
    /**
     * Returns the bare field reference when both types match or the function name ends in "Count".
     * Otherwise it converts to Double, Integer or Short. E.g. field "amount" with function "Sum"
     * and function type java.lang.Double gives "Double.valueOf($F{amount}.doubleValue())". Any
     * other function type returns the bare reference.
     */
    protected String getFieldExpression(String fieldName, String function, String fieldDataType, String functionDataType) {
        String expr = getFieldRef(fieldName);
        if (equals(fieldDataType, functionDataType) || endsWith(function, "Count")) {
            return expr;
        } else if (Double.class.getName().equals(functionDataType)) {
            return "Double.valueOf(" + expr + ".doubleValue())";
        } else if (Integer.class.getName().equals(functionDataType)) {
            return "Integer.valueOf(" + expr + ".intValue())";
        } else if (Short.class.getName().equals(functionDataType)) {
            return "Short.valueOf(" + expr + ".shortValue())";
        } else {
            return expr;
        }
    }


    protected String getFieldRef(final String name) {
        return "$F{" + name + "}";
    }

    protected String getVariableRef(final String name) {
        return "$V{" + name + "}";
    }

    /**
     * Null-safe: a null string never matches.
     */
    protected boolean endsWith(final String s, final String postfix) {
        return s != null && s.endsWith(postfix);
    }

    /**
     * Null-safe equality: two nulls are equal, and null never equals a non-null value.
     */
    protected boolean equals(final String s1, final String s2) {
        if (s1 == null) return s2 == null;
        else return s1.equals(s2);
    }

    protected String getGroupFieldVariableName(final AdhocGroup group, final String fieldName, final String function) {
        return group.getName() + SUMMARY_MIDFIX + function + "_" + fieldName;
    }

    /**
     * Builds Java source text: null becomes the literal null, and any other value has its toString
     * wrapped in double quotes, e.g. abc gives "abc".
     */
    protected String getJavaStringOrNull(final Object object) {
        return object == null ? "null" : "\"" + object + "\"";
    }

    protected String getHundredPercentExpression() {
        return "new Double(100d)";
    }

    /**
     * Does nothing if REPORT_TITLE is already declared. Otherwise it adds a non-prompted String
     * parameter with a null default that is marked as included in the data cache.
     */
    protected void addTitleParameter(final JasperDesign report) throws JRException {
        if (report.getParametersMap().containsKey("REPORT_TITLE")) return;
        JRDesignParameter reportTitleParam = new JRDesignParameter();
        reportTitleParam.setName("REPORT_TITLE");
        reportTitleParam.setDefaultValueExpression(new JRDesignExpression("null"));
        reportTitleParam.setValueClass(String.class);
        reportTitleParam.setForPrompting(false);
        reportTitleParam.getPropertiesMap().setProperty("net.sf.jasperreports.data.cache.included", Boolean.toString(true));
        report.addParameter(reportTitleParam);
    }

    /**
     * When REPORT_TITLE already exists, only the cache property is ensured and no band is added. A
     * new parameter and band are added only when neither the parameter nor a title band exists, so
     * an existing title band is never replaced.
     */
    protected void addTitle(final JasperDesign report) throws JRException {
        if (report.getParametersMap().containsKey("REPORT_TITLE")) {
            JRDesignParameter reportTitleParam = (JRDesignParameter) report.getParametersMap().get("REPORT_TITLE");
            if (!reportTitleParam.getPropertiesMap().containsProperty("net.sf.jasperreports.data.cache.included")) {
                reportTitleParam.getPropertiesMap().setProperty("net.sf.jasperreports.data.cache.included", Boolean.toString(true));
            }
        } else if (report.getTitle() == null) {
            addTitleParameter(report);
            report.setTitle(getTitleBand(report));
        }
    }

    /**
     * Picks style and width by state: table and crosstab use contentWidth, and a chart overrides
     * both with the page width minus the margins. Any other state gets no style and width 0.
     */
    protected JRDesignBand getTitleBand(JasperDesign report) {
        int bandHeight = 0;
        String style = null;
        int width = 0;
        if (state.forTable()) {
            style = "TableTitleTextStyle";
            width = contentWidth;
        } else if (state.forCrosstab() || state.forOLAPCrosstab()) {
            style = "CrosstabTitleTextStyle";
            width = contentWidth;
        }
        if (state.printsIChart()) {
            width = report.getPageWidth() - report.getLeftMargin() - report.getRightMargin();
            style = "ChartReportTitle";
        }
        // Band height is 1, so the band has a non-zero height even when no title is printed.
        bandHeight++; // keep the title band height non-zero
        JRDesignBand title = new JRDesignBand();
        title.setHeight(bandHeight);
        title.setSplitType(SplitTypeEnum.STRETCH);
        if (state.hasTitle()) {
            JRDesignTextField textField = new JRDesignTextField();
            textField.setPrintWhenExpression(new JRDesignExpression(P_REPORT_TITLE_NON_EMPTY));
            if (style != null) {
                textField.setStyleNameReference(style);
            }
            textField.setX(0);
            textField.setY(0);
            textField.setWidth(width);
            // Height 0 with stretch-with-overflow, so the field grows to fit the title text.
            textField.setHeight(0);
            textField.setStretchWithOverflow(true);
            textField.setKey("staticText");
            textField.setHorizontalTextAlign(HorizontalTextAlignEnum.CENTER);
            textField.setExpression(new JRDesignExpression("$P{REPORT_TITLE}"));
            if (state.forTable()) {
                JRDesignFrame titleFrame = new JRDesignFrame();
                titleFrame.setStyleNameReference("TableTitleFrameStyle");
                titleFrame.setX(0);
                titleFrame.setY(0);
                JRStyle tableFrameStyle = theme.getStylesMap().get("TableFrameStyle");
                // The frame adds the TableFrameStyle left and right padding to contentWidth, e.g.
                // 500 with 5 and 5 padding gives a 510-wide frame; without that style it is just
                // contentWidth.
                titleFrame.setWidth(contentWidth + (tableFrameStyle == null ? 0 :
                        tableFrameStyle.getLineBox().getLeftPadding().intValue() +
                        tableFrameStyle.getLineBox().getRightPadding().intValue()));
                titleFrame.setHeight(0);
                titleFrame.setPrintWhenExpression(new JRDesignExpression(P_REPORT_TITLE_NON_EMPTY));
                titleFrame.addElement(textField);
                title.addElement(titleFrame);
            } else {
                title.addElement(textField);
            }
        }
        return title;
    }

    protected void addAllParameters(final JasperDesign report, final JRDesignDataset dataset) throws JRException {
        // The null array argument makes addParameters take every state parameter without prefix
        // filtering.
        addParameters(report, dataset, null);
    }

    /**
     *
     * @param report   target report
     * @param dataset  target dataset (optional)
     * @throws JRException
     */
    protected void addProfileAttributes(final JasperDesign report, final JRDesignDataset dataset) throws JRException {
        // Takes state parameters whose names start with any of these four profile parameter names;
        // the break in addParameters adds each parameter at most once.
        addParameters(report, dataset,
                UserProfileBuiltInParameterProvider.Parameter.LOGGED_IN_USER.getName(),
                UserProfileBuiltInParameterProvider.Parameter.ATTRIBUTE.getName(),
                UserProfileBuiltInParameterProvider.Parameter.LOGGED_IN_TENANT_ATTRIBUTE.getName(),
                UserProfileBuiltInParameterProvider.Parameter.SERVER_ATTRIBUTE.getName());
    }

    /**
     * A null prefix array adds all parameters; otherwise a parameter is added for the first prefix
     * it starts with, and the loop then stops.
     */
    private void addParameters(final JasperDesign report, final JRDesignDataset dataset, final String... parameterPrefixArray) throws JRException {
        for (AdhocParameter adhocParam: state.getReportParameters().values()) {
            if (parameterPrefixArray == null) {
                addSingleParameter(report, adhocParam, dataset);
            } else {
                for (String parameterPrefix : parameterPrefixArray) {
                    if (adhocParam.getParameter().getName().startsWith(parameterPrefix)) {
                        addSingleParameter(report, adhocParam, dataset);
                        break;
                    }
                }
            }
        }
    }

    /**
     *
     * @param report   target report
     * @param adhocParam  source adhoc parameter to add
     * @param dataset  target dataset (optional)
     * @throws JRException
     */
    protected void addSingleParameter(final JasperDesign report, final AdhocParameter adhocParam, final JRDesignDataset dataset) throws JRException {

        // Unlike the dataset-only addParameters, this copy also carries the nested type name.
        final JRDesignParameter parameter = new JRDesignParameter();
        parameter.setName(adhocParam.getParameter().getName());
        parameter.setForPrompting(adhocParam.getParameter().isForPrompting());
        parameter.setValueClassName(adhocParam.getParameter().getValueClassName());
        parameter.setNestedTypeName(adhocParam.getParameter().getNestedTypeName());
        // If SAVE PARAMS AS DEFAULTS is true, use the parameter value expression.
        // Otherwise use the existing default value expression
        String defaultExpressionText = state.isSaveParamsAsDefault() ?
                adhocParam.getExpression() :
                adhocParam.getParameter().getDefaultValueExpression() == null? null :
                        adhocParam.getParameter().getDefaultValueExpression().getText();
        if (defaultExpressionText != null) {
            parameter.setDefaultValueExpression(new JRDesignExpression(defaultExpressionText));
        }

        // The report gets the parameter only if its name is not yet declared, so existing report
        // parameters are kept.
        if (report.getParametersMap() != null && !report.getParametersMap().containsKey(parameter.getName())) {
            report.addParameter(parameter);
        }

        // The same parameter object also goes to the sub-dataset, but only when a dataset is given
        // and query information is not turned off.
        if (dataset != null && !skipQueryInformation()) {
            dataset.addParameter(parameter);
        }
    }
}
