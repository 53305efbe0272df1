/*
 * Builds a JasperReports design for an ad hoc view by filling in the theme design given to init.
 * It sets page layout, report-wide properties, styles, parameters, query and fields, taking them
 * from the data strategy and the ad hoc state. init must run first: it stores the strategy, state,
 * theme and JRXML properties, and it reads the layout sizes from theme properties that every other
 * method relies on. getJasperDesign then changes the theme object in place and returns it. The
 * remaining protected helpers build JasperReports expression text, the REPORT_TITLE parameter and
 * title band, and crosstab measures; getJasperDesign does not call them, and the hook methods can
 * be overridden by subclasses.
 */
package com.brirenex.ji.adhoc.service;

import com.brirenex.commons.adhoc.AdhocField;
import com.brirenex.jasperserver.api.engine.jasperreports.util.UserProfileBuiltInParameterProvider;
import com.brirenex.ji.adhoc.AdhocColumn;
import com.brirenex.ji.adhoc.AdhocGroup;
import com.brirenex.ji.adhoc.AdhocParameter;
import com.brirenex.ji.adhoc.AdhocUnifiedState;
import com.brirenex.ji.adhoc.ChartStateDelegate;
import com.brirenex.ji.adhoc.strategy.AdhocDataStrategy;
import com.brirenex.ji.adhoc.strategy.UnrolledDimensionDataSetStrategy;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.sf.jasperreports.crosstabs.design.JRDesignCrosstab;
import net.sf.jasperreports.crosstabs.design.JRDesignCrosstabMeasure;
import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRPropertiesMap;
import net.sf.jasperreports.engine.JRStyle;
import net.sf.jasperreports.engine.design.JRDesignBand;
import net.sf.jasperreports.engine.design.JRDesignDataset;
import net.sf.jasperreports.engine.design.JRDesignExpression;
import net.sf.jasperreports.engine.design.JRDesignField;
import net.sf.jasperreports.engine.design.JRDesignFrame;
import net.sf.jasperreports.engine.design.JRDesignParameter;
import net.sf.jasperreports.engine.design.JRDesignQuery;
import net.sf.jasperreports.engine.design.JRDesignTextField;
import net.sf.jasperreports.engine.design.JasperDesign;
import net.sf.jasperreports.engine.type.CalculationEnum;
import net.sf.jasperreports.engine.type.HorizontalAlignEnum;
import net.sf.jasperreports.engine.type.OrientationEnum;
import net.sf.jasperreports.engine.type.PrintOrderEnum;
import net.sf.jasperreports.engine.type.SplitTypeEnum;
import net.sf.jasperreports.engine.type.WhenNoDataTypeEnum;
import net.sf.jasperreports.engine.util.JRProperties;
import net.sf.jasperreports.engine.util.JRStringUtil;

/**
 * This class builds the JasperDesign object for an Adhoc view
 */
public abstract class AbstractReportBuilder {
    /**
     * Together with the next constant, written into the design's property map by getJasperDesign
     * to mark the design as an ad hoc report with the value "1".
     */
    public static final String PROPERTY_ADHOC_REPORT = "com.brirenex.ji.adhoc";
    public static final String PROPERTY_ADHOC_REPORT_VALUE = "1";

    private static final String PROPERTY_PREFIX = "com.brirenex.jasperserver.adhoc"; // prefix for all Ad hoc properties

    private static final String PROPERTY_ACTUAL_SIZE = PROPERTY_PREFIX + ".actual.size"; // property that controls print and export with actual size (default is false)
    private static final String PROPERTY_GROUP_INDENT = PROPERTY_PREFIX + ".group.indent"; // property that specifies group indent
    /**
     * These theme property keys are read in init, and each missing one falls back to the default
     * given there, such as 100 for the minimum group label width.
     */
    private static final String PROPERTY_MIN_GROUP_LABEL_WIDTH = PROPERTY_PREFIX + ".min.group.label.width";
    private static final String PROPERTY_DETAIL_BAND_HEIGHT = PROPERTY_PREFIX + ".detail.band.height";
    private static final String PROPERTY_HEADER_BAND_HEIGHT = PROPERTY_PREFIX + ".header.band.height";
    private static final String PROPERTY_XTAB_ROW_HEADER_WIDTH = PROPERTY_PREFIX + ".crosstab.row.header.width";
    private static final String PROPERTY_XTAB_CELL_WIDTH = PROPERTY_PREFIX + ".crosstab.cell.width";
    private static final String PROPERTY_XTAB_CELL_HEIGHT = PROPERTY_PREFIX + ".crosstab.cell.height";

    public static final String ADHOC_COMPONENT_KEY = "ADHOC_COMPONENT_KEY";

    private static final String P_REPORT_TITLE = "$P{REPORT_TITLE}";
    /**
     * Print-when expression text that is true only when REPORT_TITLE is non-null and non-empty, so
     * a null or "" title prints nothing; it expands to "$P{REPORT_TITLE} != null &&
     * $P{REPORT_TITLE}.length() > 0".
     */
    private static final String P_REPORT_TITLE_NON_EMPTY = P_REPORT_TITLE + " != null && " + P_REPORT_TITLE + ".length() > 0";

    protected static final String SUMMARY_PREFIX = "s_";
    /**
     * Evaluates to "_s_" and joins a group name to the aggregate part of a group variable name;
     * see getGroupFieldVariableName.
     */
    private static final String SUMMARY_MIDFIX = "_" + SUMMARY_PREFIX;

    protected static final String PERCENT_TOTAL = "percent";
    protected static final String PERCENT_ROW = "percentOfRowParent";
    protected static final String PERCENT_COLUMN = "percentOfColumnParent";

    protected int groupIndent; // group indent value specific in properties
    /**
     * Like groupIndent, these sizes are assigned only by init, from theme properties or from the
     * state, and stay 0 until init runs.
     */
    protected int minGroupLabelWidth;
    protected int detailBandHeight;
    protected int headerBandHeight;
    protected int xtabRowHeaderWidth;
    protected int xtabCellWidth;
    protected int xtabCellHeight;
    protected int titleHeight;
    protected int contentWidth; // table and crosstab content width

    /**
     * Source of the query text, the fields, the column lookups and the aggregation decisions used
     * by the builder methods below.
     */
    protected AdhocDataStrategy dataStrategy;
    // shortcut to state
    protected AdhocUnifiedState state;
    // shortcut for strategy type
    protected boolean strategyIsUnrolled;

    // theme report design; it is also the design that getJasperDesign() fills in and returns
    protected JasperDesign theme;

    // This contains name, generator, query and paramter info
    // This also contains info which decides whether user is asking for query and parameter info
    protected Map jrxmlProperties;

    static final String JRXML_PRO_INCLUDE_QUERY_INFORMATION = "INCLUDE_QUERY_INFOMATION"; // query information is left out only if FALSE
    static final String JRXML_PRO_INCLUDE_PARAMETER_INFORMATION = "INCLUDE_PARAMETER_INFOMATION"; // parameter information is left out only if FALSE
    static final String JRXML_PRO_REPORT_GENERATOR = "REPORT_GENERATOR"; // report generator information
    static final String JRXML_PRO_REPORT_NAME = "REPORT_NAME"; // report name

    protected AbstractReportBuilder() {
    }

    /**
     * Must run before getJasperDesign or any helper, because they read the fields set here. state
     * comes from the strategy and titleHeight from that state, so the strategy must return a
     * non-null state. The defaults for absent properties are: group indent 0, minimum label width
     * 100, detail and header band height 25, crosstab row header width 125, cell width 100 and
     * cell height 20.
     */
    protected void init(AdhocDataStrategy dataStrategy, JasperDesign theme, Map jrxmlProperties) throws Exception {
        this.jrxmlProperties = jrxmlProperties; // Assign JRXML properties
        this.dataStrategy = dataStrategy;
        // True for UnrolledDimensionDataSetStrategy and any subclass of it.
        strategyIsUnrolled = dataStrategy instanceof UnrolledDimensionDataSetStrategy;
        state = dataStrategy.getState();
        this.theme = theme;
        groupIndent = JRProperties.getIntegerProperty(theme, PROPERTY_GROUP_INDENT, 0);
        minGroupLabelWidth = JRProperties.getIntegerProperty(theme, PROPERTY_MIN_GROUP_LABEL_WIDTH, 100);
        detailBandHeight = JRProperties.getIntegerProperty(theme, PROPERTY_DETAIL_BAND_HEIGHT, 25);
        headerBandHeight = JRProperties.getIntegerProperty(theme, PROPERTY_HEADER_BAND_HEIGHT, 25);
        xtabRowHeaderWidth = JRProperties.getIntegerProperty(theme, PROPERTY_XTAB_ROW_HEADER_WIDTH, 125);
        xtabCellWidth = JRProperties.getIntegerProperty(theme, PROPERTY_XTAB_CELL_WIDTH, 100);
        xtabCellHeight = JRProperties.getIntegerProperty(theme, PROPERTY_XTAB_CELL_HEIGHT, 20);
        this.titleHeight = state.getTitleHeight();
    }

    /**
     * Works on the theme instance itself, so the theme passed to init is changed and is the object
     * returned. The report name comes from REPORT_NAME in jrxmlProperties, which must therefore be
     * non-null here, and the name is null when that key is missing.
     */
    public JasperDesign getJasperDesign() throws Exception {
        JasperDesign report = theme;

        // this adds report name
        report.setName((String) jrxmlProperties.get(JRXML_PRO_REPORT_NAME));
        report.setColumnCount(1);

        report.setPrintOrder(PrintOrderEnum.VERTICAL);

        // use adhoc orientation settings:
        report.setOrientation(OrientationEnum.getByName(state.getPageOrientation()));
        // Because report and theme are the same object, the page size, column width and margin
        // calls keep the theme's own values. Only the orientation comes from the ad hoc state,
        // looked up by the name of its page orientation.
        report.setPageWidth(theme.getPageWidth());
        report.setPageHeight(theme.getPageHeight());
        report.setColumnWidth(theme.getColumnWidth());
        report.setColumnSpacing(0);

        // use width and margin properties from theme:
        report.setLeftMargin(theme.getLeftMargin());
        report.setRightMargin(theme.getRightMargin());
        report.setTopMargin(theme.getTopMargin());
        report.setBottomMargin(theme.getBottomMargin());

        // With NO_PAGES, an empty data source yields a document with no pages.
        report.setWhenNoDataType(WhenNoDataTypeEnum.NO_PAGES);
        report.setTitleNewPage(false);
        report.setSummaryNewPage(false);
        report.setFloatColumnFooter(true);

        if (state.hasBaseResourceBundle()) {
            report.setResourceBundle(state.getBaseResourceBundle());
        }

        // copy styles from the theme
        List<JRStyle> themeStyles = new ArrayList<JRStyle>();
        // Snapshot of the theme styles. The loop below adds each one back only under a name not
        // yet in the styles map, because addStyle rejects a duplicate style name with a
        // JRException.
        themeStyles.addAll(Arrays.asList(theme.getStyles()));

        JRPropertiesMap propMap = report.getPropertiesMap();
        propMap.setProperty(PROPERTY_ADHOC_REPORT, PROPERTY_ADHOC_REPORT_VALUE);
        // Records the strategy's name in the design, next to the ad hoc marker property.
        propMap.setProperty("com.brirenex.ji.adhoc.preferredDataStrategy", dataStrategy.getName());

        propMap.setProperty("net.sf.jasperreports.export.pdf.tagged", "true");
        propMap.setProperty("net.sf.jasperreports.export.pdf.tag.language", "EN-US");

        // Text cut to fit its element ends with "...", and the full text is kept in the printed
        // element.
        propMap.setProperty("net.sf.jasperreports.text.truncate.suffix", "...");
        propMap.setProperty("net.sf.jasperreports.print.keep.full.text", "true");

        if (state.printsChart()) {
            // setting some special properties needed for xls export
            propMap.setProperty("net.sf.jasperreports.export.xls.ignore.graphics", "false");
            propMap.setProperty("net.sf.jasperreports.export.xls.remove.empty.space.between.columns", "false");
            propMap.setProperty("net.sf.jasperreports.charts.theme", "default"); // TODO: read this from theme?
        }

        // For relational or OLAP crosstabs with the actual-size theme property set, pagination is
        // switched off and PDF pages are sized to their content.
        if ((state.forCrosstab() || state.forOLAPCrosstab()) && isActualSize()) {
            report.setIgnorePagination(true);
            propMap.setProperty("net.sf.jasperreports.export.pdf.size.page.to.content", "true");
        }

        // convert properties with prefix "net.sf.jasperreports.export." in theme to properties map:
        List<JRProperties.PropertySuffix> suffixes = JRProperties.getProperties(theme, "net.sf.jasperreports.export.");

        // getProperties may return null, hence the check. Each entry is written back under its
        // full prefixed name, and setProperty replaces any value already stored under that name.
        if (suffixes != null) {
            for (JRProperties.PropertySuffix suffix : suffixes) {
                propMap.setProperty("net.sf.jasperreports.export." + suffix.getSuffix(), suffix.getValue());
            }
        }

        // add the custom import
        report.addImport("com.brirenex.ji.adhoc.jr.AdhocReportUtils");
        // These imports let generated expressions, such as the
        // AdhocReportUtils.calculateFieldFormula call from divideExpression, use the short class
        // names.
        report.addImport("com.brirenex.ji.adhoc.service.AdhocEngineServiceImpl");

        for (JRStyle style : themeStyles) {
            if (!report.getStylesMap().containsKey(style.getName())) {
                report.addStyle(style);
            }
        }

        // All state parameters are added unless INCLUDE_PARAMETER_INFOMATION is Boolean FALSE. In
        // that case only parameters whose names start with the logged-in user parameter name are
        // added.
        if (!skipParameterInformation())
            addAllParameters(report.getMainDesignDataset());
        else {
            // only the logged-in user parameters are kept
            addLoggedInUserParameters(report.getMainDesignDataset());
        }
        // The query is left out only when INCLUDE_QUERY_INFOMATION is Boolean FALSE; fields are
        // added either way.
        if (!skipQueryInformation())
            addQuery(report.getMainDesignDataset());
        addFields(report.getMainDesignDataset());

        // Unique names are set on the state as the last step, after parameters, query and fields
        // are in the main dataset.
        state.setUniqueNames();

        return report;
    }

    protected boolean isActualSize() {
        // False when the theme does not set the actual-size property.
        return JRProperties.getBooleanProperty(theme, PROPERTY_ACTUAL_SIZE, false);
    }

    // Assume the decision to skip query on the basis of JRXML properties
    protected boolean skipQueryInformation() {
        Object value = null;
        // Returns true only for a Boolean FALSE value. A null map, a missing key, TRUE, or a
        // non-Boolean value such as the String "false" all return false, so the query is included.
        if ((jrxmlProperties != null) && (value = jrxmlProperties.get(JRXML_PRO_INCLUDE_QUERY_INFORMATION)) != null && (value instanceof Boolean))
            if (!(Boolean) value)
                return true;
        return false;
    }


    // Assume the decision to skip parameters on the basis of JRXML properties
    protected boolean skipParameterInformation() {
        Object value = null;
        // Same rule as skipQueryInformation, applied to the parameter-information key.
        if ((jrxmlProperties != null) && (value = jrxmlProperties.get(JRXML_PRO_INCLUDE_PARAMETER_INFORMATION)) != null && (value instanceof Boolean))
            if (!(Boolean) value)
                return true;
        return false;
    }

    protected void addAllParameters(JRDesignDataset dataset) throws JRException {
        // A null prefix turns off the name filter in addParameters.
        addParameters(dataset, null);
    }

    protected void addLoggedInUserParameters(JRDesignDataset dataset) throws JRException {
        // The filter uses startsWith, so any parameter whose name merely begins with the logged-in
        // user parameter name is kept as well.
        addParameters(dataset, UserProfileBuiltInParameterProvider.Parameter.LOGGED_IN_USER.getName());
    }

    /**
     * @param parameterPrefix if null, all parameters will be included, otherwise only parameters whose name starts with given prefix will be included
     */
    private void addParameters(JRDesignDataset dataset, String parameterPrefix) throws JRException {
        // Copies the values of the state's report parameter map; they are handled in that map's
        // iteration order.
        List<AdhocParameter> adhocParams = new ArrayList<AdhocParameter>(state.getReportParameters().values());

        JRDesignParameter parameter;
        for (AdhocParameter adhocParam : adhocParams) {
            parameter = new JRDesignParameter();
            parameter.setName(adhocParam.getParameter().getName());

            // The design parameter is created before this check, and one that fails the prefix
            // filter is simply dropped.
            if (parameterPrefix == null || parameter.getName().startsWith(parameterPrefix)) {
                parameter.setForPrompting(adhocParam.getParameter().isForPrompting());
                parameter.setValueClassName(adhocParam.getParameter().getValueClassName());
                // When parameters are saved as defaults, the ad hoc parameter's current expression
                // becomes the default. Otherwise the parameter's own default expression text is
                // used. If the chosen text is null, no default expression is set.
                String defaultExpressionText = state.isSaveParamsAsDefault() ? adhocParam.getExpression() :
                        (adhocParam.getParameter().getDefaultValueExpression() == null
                                ? null
                                : adhocParam.getParameter().getDefaultValueExpression().getText());

                if (defaultExpressionText != null) {
                    parameter.setDefaultValueExpression(new JRDesignExpression(defaultExpressionText));
                }
                // JasperReports' addParameter throws JRException if the dataset already holds a
                // parameter with this name.
                dataset.addParameter(parameter);
            }
        }
    }

    public void addQuery(JRDesignDataset dataset) throws Exception {
        // The strategy is asked for its query text with false as the flag. When the text is null,
        // the dataset gets no query at all.
        String queryText = dataStrategy.getQueryText(false);

        if (queryText != null) {
            JRDesignQuery query = new JRDesignQuery();
            query.setText(queryText);
            String queryLanguage = dataStrategy.getQueryLanguage();
            // When the strategy gives no language, the design query keeps its default language.
            if (queryLanguage != null) query.setLanguage(queryLanguage);

            dataset.setQuery(query);
        }
    }

    protected void addFields(JRDesignDataset dataset) throws Exception {
        // One design field per strategy field, in list order. A repeated name makes addField throw
        // JRException.
        for (AdhocField adhocField : dataStrategy.getFieldList()) {
            dataset.addField(getField(adhocField));
        }
    }

    protected JRDesignField getField(AdhocField adhocField) {
        JRDesignField field = new JRDesignField();
        field.setName(adhocField.getName());
        field.setValueClassName(adhocField.getType());

        JRPropertiesMap propMap = field.getPropertiesMap();
        // Each field property is copied by name. The values are cast to String, so a non-String
        // value throws ClassCastException.
        for (Iterator it = adhocField.getPropertyMap().keySet().iterator(); it.hasNext();) {
            String propName = (String) it.next();
            propMap.setProperty(propName, (String) adhocField.getPropertyMap().get(propName));
        }

        // The description is set only when non-null, so a null never replaces the field's default.
        if (adhocField.getDescription() != null) field.setDescription(adhocField.getDescription());

        return field;
    }

    /**
     * Hook that returns false here. It is protected, so a subclass can override it, as it can
     * isPercent below.
     */
    protected boolean isAverageSQL(AdhocColumn column) {
        return false;
    }

    protected boolean isPercent(AdhocField field) {
        return false;
    }

    /**
     * Builds the measure value expression. For example, field "amount" of type
     * java.math.BigDecimal with function type java.lang.Double and function "Sum" gives
     * "Double.valueOf($F{amount}.doubleValue())". The same field with "DistinctCount" gives just
     * "$F{amount}", because names ending in "Count" skip the conversion.
     */
    protected String getFieldExpression(String fieldName, String aggFunction, String fieldType, String functionType) {
        String expr = getFieldRef(fieldName);
        // Matching types, including both being null, or a count function leave the plain $F
        // reference unchanged.
        if (equals(fieldType, functionType) || endsWith(aggFunction, "Count")) {
            // default aggregation type for this field or count:
            return expr;
        } else {
            // for numbers, convert field value to the column type because there might be
            // conflicts with the declared measure value class (the column function type)
            // other objects are used as they are
            if ("java.lang.Double".equals(functionType)) {
                return "Double.valueOf(" + expr + ".doubleValue())";
            } else if ("java.lang.Integer".equals(functionType)) {
                return "Integer.valueOf(" + expr + ".intValue())";
            } else if ("java.lang.Short".equals(functionType)) {
                return "Short.valueOf(" + expr + ".shortValue())";
            } else {
                // Any other function type, such as BigDecimal or null, uses the field reference
                // with no conversion.
                return expr;
            }
        }
    }

    protected String getFieldRef(String name) {
        return "$F{" + name + "}";
    }

    protected String getVariableRef(String name) {
        return "$V{" + name + "}";
    }

    /**
     * Null-safe: a null text never ends with the suffix.
     */
    protected boolean endsWith(String text, String suffix) {
        return text == null ? false : text.endsWith(suffix);
    }

    /**
     * Null-safe equality in which two nulls count as equal; getFieldExpression and the aggregate
     * checks rely on this.
     */
    protected boolean equals(String text1, String text2) {
        if (text1 == null) {
            return text2 == null;
        } else {
            return text1.equals(text2);
        }
    }

    /**
     * For example, group "g1", function "Sum" and field "amount" give "g1_s_Sum_amount".
     */
    protected String getGroupFieldVariableName(AdhocGroup group, String fieldName, String aggFunction) {
        return group.getName() + SUMMARY_MIDFIX + aggFunction + "_" + fieldName;
    }

    /**
     * For example, calcField "a/b" with variables "x" and "y" and resultType "java.lang.Double"
     * gives AdhocReportUtils.calculateFieldFormula("a/b", new Object[]{$V{x}, $V{y}},
     * java.lang.Double.class). resultType must be a class name, because ".class" is appended to
     * it.
     */
    protected String divideVarsExpression(String calcField, String firstVarName, String secondVarName, String resultType) {
        return divideExpression(calcField, getVariableRef(firstVarName), getVariableRef(secondVarName), resultType);
    }

    private String divideExpression(String calcField, String expr1, String expr2, String resultType) {
        // Only calcField is escaped as a Java string literal; the two operand expressions are
        // inserted as they are.
        return "AdhocReportUtils.calculateFieldFormula(\"" + JRStringUtil.escapeJavaStringLiteral(calcField) + "\", new Object[]{" +
                expr1 + ", " + expr2 + "}, " + resultType + ".class)";
    }

    protected String getJavaStringOrNull(Object object) {
        // Wraps the object's toString in double quotes without escaping, so "abc" becomes
        // "\"abc\""; null becomes the literal null.
        return (object == null) ? "null" : "\"" + object + "\"";
    }

    protected String getVarFieldName(AdhocField field, String aggFunction) {
        AdhocColumn column = dataStrategy.getColumnForField(field.getName());
        String varFieldName;
        // The column's unique name is used only when the field has a column with a function whose
        // aggregate equals aggFunction, compared null-safely. Otherwise the plain field name is
        // used. addAggregatedMeasure makes the same choice.
        if (column != null && column.hasFunction() && equals(dataStrategy.getAggregateFunction(column), aggFunction)) {
            varFieldName = column.getUniqueName();
        } else {
            varFieldName = field.getName();
        }
        return varFieldName;
    }

    protected String getHundredPercentExpression() {
        // Expression text that creates a Double holding 100.
        return "new Double(100d)";
    }

    protected void addTitleParameter(JasperDesign report) throws JRException {
        // Returns early when REPORT_TITLE already exists, so repeated calls add it only once.
        if (report.getParametersMap().containsKey("REPORT_TITLE"))
            return;
        JRDesignParameter reportTitleParam = new JRDesignParameter();
        reportTitleParam.setName("REPORT_TITLE");
        // The parameter defaults to null, which the print-when expression treats as no title.
        reportTitleParam.setDefaultValueExpression(new JRDesignExpression("null"));
        reportTitleParam.setValueClass(String.class);
        reportTitleParam.setForPrompting(false);
        // Marks REPORT_TITLE for inclusion in the JasperReports data cache.
        reportTitleParam.getPropertiesMap().setProperty("net.sf.jasperreports.data.cache.included", Boolean.toString(true));
        report.addParameter(reportTitleParam);
    }

    protected void addTitle(JasperDesign report) throws JRException {
        // There are three cases. An existing REPORT_TITLE parameter only gets the data cache
        // property when it lacks one, and no band is built. Without the parameter and without a
        // title band, both are created. A design that already has a title band but no parameter is
        // left unchanged.
        if (report.getParametersMap().containsKey("REPORT_TITLE")) {
            JRDesignParameter reportTitleParam = (JRDesignParameter) report.getParametersMap().get("REPORT_TITLE");

            if (!reportTitleParam.getPropertiesMap().containsProperty("net.sf.jasperreports.data.cache.included"))
                reportTitleParam.getPropertiesMap().setProperty("net.sf.jasperreports.data.cache.included", Boolean.toString(true));
        } else if (report.getTitle() == null) {
            addTitleParameter(report);

            report.setTitle(getTitleBand(report));
        }
    }

    /**
     * Style and width are chosen in order, and later checks override earlier ones: table or
     * crosstab first, then a printed chart, then the ichart and olap_ichart modes. The band height
     * is 0 unless a chart is printed.
     */
    protected JRDesignBand getTitleBand(JasperDesign report) {
        int bandHeight = 0;
        String style = null;
        int width = 0;
        if (state.forTable()) {
            style = "TableTitleTextStyle";
            // contentWidth is not set in this class, so it is 0 unless a subclass assigns it.
            width = contentWidth;
        } else if (state.forCrosstab() || state.forOLAPCrosstab()) {
            style = "CrosstabTitleTextStyle";
            width = contentWidth;
        }
        if (state.printsChart()) {
            ChartStateDelegate chartState = state.getChartState();

            style = "ChartReportTitle";
            // Example: titleHeight 30, offsetY 10, chart height 300 and vertical padding 20 give a
            // band height of 360.
            bandHeight += titleHeight + chartState.getOffsetY() + chartState.getChartHeight() + chartState.getVerticalChartPadding();
            width = state.getTitleWidthForJRXML() + chartState.getHorizontalChartPadding();
        }

        if ("ichart".equals(state.getMode()) || "olap_ichart".equals(state.getMode())) {
            // Uses the printable page width; for example, width 842 with margins of 20 and 20
            // gives 802.
            width = report.getPageWidth() - report.getLeftMargin() - report.getRightMargin();
            style = "ChartReportTitle";
        }
        JRDesignBand title = new JRDesignBand();
        title.setHeight(bandHeight);
        title.setSplitType(SplitTypeEnum.STRETCH);

        // A printed chart without a title gets an empty band with no text field.
        if (!state.printsChart() || state.hasTitle()) {
            JRDesignTextField textField = new JRDesignTextField();
            textField.setPrintWhenExpression(new JRDesignExpression(P_REPORT_TITLE_NON_EMPTY));
            if (style != null) textField.setStyleNameReference(style);
            textField.setX(0);
            textField.setY(0);
            textField.setWidth(width);
            // For charts, the text field has a fixed titleHeight and does not stretch, so it fits
            // inside the band sized above.
            if (state.printsChart()) {
                textField.setHeight(titleHeight);
                textField.setStretchWithOverflow(false);
            } else {
                // Elsewhere the field starts at height 0 and stretches with its text inside the
                // 0-high band, which has stretch split type.
                textField.setHeight(0);
                textField.setStretchWithOverflow(true);
            }
            textField.setKey("staticText");
            textField.setHorizontalAlignment(HorizontalAlignEnum.CENTER);
            textField.setExpression(new JRDesignExpression(P_REPORT_TITLE));
            if (state.forTable()) {
                JRDesignFrame titleFrame = new JRDesignFrame();
                titleFrame.setStyleNameReference("TableTitleFrameStyle");
                titleFrame.setX(0);
                titleFrame.setY(0);
                JRStyle tableFrameStyle = (JRStyle) theme.getStylesMap().get("TableFrameStyle");
                // The frame is widened by the left and right padding of TableFrameStyle when that
                // style exists; for example, contentWidth 500 with padding 5 and 5 gives 510.
                titleFrame.setWidth(contentWidth +
                        ((tableFrameStyle == null) ? 0 : tableFrameStyle.getLineBox().getLeftPadding().intValue() + tableFrameStyle.getLineBox().getRightPadding().intValue()));
                titleFrame.setHeight(0);
                // The frame has the same print-when as the text field, so an empty title prints
                // neither of them.
                titleFrame.setPrintWhenExpression(new JRDesignExpression(P_REPORT_TITLE_NON_EMPTY));
                titleFrame.addElement(textField);
                title.addElement(titleFrame);
            } else {
                title.addElement(textField);
            }
        }

        return title;
    }

    protected void addAggregatedMeasure(JRDesignCrosstab xtab, AdhocField field, String aggFunction, boolean forceAggregation) throws Exception {
        AdhocColumn column = dataStrategy.getColumnForField(field.getName());
        // When the field's column has a function with the same aggregate, the measure uses the
        // column's aggregate field names, unique name and types. Otherwise it uses the single
        // field with the strategy's aggregation type for aggFunction.
        if (column != null && column.hasFunction() && equals(dataStrategy.getAggregateFunction(column), aggFunction)) {
            // use the column's unique name for the measure
            addAggregatedFieldMeasure(xtab, dataStrategy.getAggregateFieldNames(column), column.getUniqueName(), dataStrategy.getAggregateFunction(column), 
                    column.getType(), column.getFunctionType(), forceAggregation);
        } else {
            addAggregatedFieldMeasure(xtab, new String[]{field.getName()}, field.getName(), aggFunction, field.getType(),
                    dataStrategy.getFieldAggregationType(field, aggFunction), forceAggregation);
        }
    }

    protected void addAggregatedFieldMeasure(JRDesignCrosstab xtab, String[] fieldNames, String varFieldName,
            String aggFunction, String fieldType, String functionType, boolean forceAggregation) throws Exception {
        // Group-query averages are checked first, before forceAggregation is looked at.
        // aggFunction must be non-null whenever the strategy does group queries, because equals is
        // called on it.
        if (dataStrategy.isDoGroupQuery() && aggFunction.equals("Average")) {
            // using separate sum and count measures for average aggregation
            addAverageAggregatedFieldMeasure(xtab, fieldNames, varFieldName, fieldType, functionType);
        } else if (!forceAggregation && dataStrategy.isAggregateFirstFieldCalculation(fieldNames[0], aggFunction)) {
            // The aggregate-first hook runs only when aggregation is not forced and the strategy
            // asks for it for the first field.
            addAggFirstMeasures(xtab, fieldNames[0], aggFunction);
        } else {
            String measureName = getFieldMeasureName(varFieldName, aggFunction);
            // Measures are named function plus "_" plus name, for example "Sum_amount", and a name
            // already in the crosstab is not added again.
            if (xtab.getMeasureIndicesMap().containsKey(measureName)) {
                // measure already added
                return;
            }
            JRDesignCrosstabMeasure measure = new JRDesignCrosstabMeasure();
            measure.setName(measureName);
            measure.setValueClassName(functionType);
            // The calculation is looked up by the function's name, so aggFunction must match a
            // CalculationEnum name such as "Sum", "Count" or "Average".
            measure.setCalculation(CalculationEnum.getByName(aggFunction));
            measure.setValueExpression(new JRDesignExpression(getFieldExpression(fieldNames[0], aggFunction, fieldType, functionType)));
            xtab.addMeasure(measure);
        }
    }

    protected void addAggFirstMeasures(JRDesignCrosstab xtab, String fieldName, String aggFunction) throws Exception {
        // no-op by default; subclasses may add their own measures
    }

    private String getFieldMeasureName(String fieldName, String aggFunction) {
        return aggFunction + "_" + fieldName;
    }

    protected void addAverageAggregatedFieldMeasure(JRDesignCrosstab xtab, String[] fieldNames, String varFieldName, 
                                                    String fieldType, String functionType) throws JRException {
        String measureName = getFieldMeasureName(varFieldName, "Average");
        // Returns early if an "Average_" measure for this name is already present. This method
        // itself adds only the Sum and Count measures.
        if (xtab.getMeasureIndicesMap().containsKey(measureName)) {
            // measure already added
            return;
        }
        // fieldNames may hold at most two entries: the first feeds the "Sum_" measure and the
        // second the "Count_" measure. With a single entry, only the Sum measure is added.
        String[] measureNames = new String[]{getFieldMeasureName(varFieldName, "Sum"), getFieldMeasureName(varFieldName, "Count")};
        for (int i = 0; i < fieldNames.length; ++i) {
            if (!xtab.getMeasureIndicesMap().containsKey(measureNames[i])) {
                JRDesignCrosstabMeasure measure = new JRDesignCrosstabMeasure();
                measure.setName(measureNames[i]);
                measure.setValueClassName(functionType);
                // Both measures use SUM, so the values of the second field are added up instead of
                // being counted again. Each measure is checked on its own, so one that already
                // exists is skipped.
                measure.setCalculation(CalculationEnum.SUM);
                measure.setValueExpression(new JRDesignExpression(getFieldExpression(fieldNames[i], "Average", fieldType, functionType)));
                xtab.addMeasure(measure);
            }
        }
    }

}
