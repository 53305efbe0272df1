/*
 * Turns an ad hoc report state and its compiled query into JasperReports JRXML text. generateJRXML
 * stores the state, query and data strategy in instance fields, init loads the theme and works out
 * layout sizes, and createJasperDesign builds a table, crosstab or chart design before it is
 * serialized. Every builder reads and writes those shared fields, so init must run before any band
 * or variable is built, and one instance can build only one report at a time. Aggregates become
 * report variables and crosstab measures with fixed naming patterns, and the bands built later
 * refer to them by the same names.
 */
package com.brirenex.ji.adhoc.service;

import com.brirenex.commons.adhoc.AdhocField;
import com.brirenex.commons.formula.Formula;
import com.brirenex.ji.adhoc.AdhocColumn;
import com.brirenex.ji.adhoc.AdhocGroup;
import com.brirenex.ji.adhoc.AdhocParameter;
import com.brirenex.ji.adhoc.AdhocQueryLevel;
import com.brirenex.ji.adhoc.AdhocState;
import com.brirenex.ji.adhoc.AdhocUnifiedState;
import com.brirenex.ji.adhoc.ChartGradient;
import com.brirenex.ji.adhoc.ChartStateDelegate;
import com.brirenex.ji.adhoc.query.CompiledQuery;
import com.brirenex.ji.adhoc.strategy.AdhocDDSField;
import com.brirenex.ji.adhoc.strategy.AdhocDataStrategy;
import com.brirenex.ji.adhoc.strategy.UnrolledDimensionDataSetStrategy;

import java.awt.Color;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.sf.jasperreports.charts.JRCommonLinePlot;
import net.sf.jasperreports.charts.design.JRDesignCategoryDataset;
import net.sf.jasperreports.charts.design.JRDesignCategoryPlot;
import net.sf.jasperreports.charts.design.JRDesignCategorySeries;
import net.sf.jasperreports.charts.design.JRDesignPie3DPlot;
import net.sf.jasperreports.charts.design.JRDesignPieDataset;
import net.sf.jasperreports.charts.design.JRDesignScatterPlot;
import net.sf.jasperreports.charts.design.JRDesignTimeSeries;
import net.sf.jasperreports.charts.design.JRDesignTimeSeriesDataset;
import net.sf.jasperreports.charts.design.JRDesignTimeSeriesPlot;
import net.sf.jasperreports.charts.design.JRDesignXyDataset;
import net.sf.jasperreports.charts.design.JRDesignXySeries;
import net.sf.jasperreports.charts.type.PlotOrientationEnum;
import net.sf.jasperreports.charts.util.JRAxisFormat;
import net.sf.jasperreports.crosstabs.design.JRDesignCellContents;
import net.sf.jasperreports.crosstabs.design.JRDesignCrosstab;
import net.sf.jasperreports.crosstabs.design.JRDesignCrosstabBucket;
import net.sf.jasperreports.crosstabs.design.JRDesignCrosstabCell;
import net.sf.jasperreports.crosstabs.design.JRDesignCrosstabColumnGroup;
import net.sf.jasperreports.crosstabs.design.JRDesignCrosstabDataset;
import net.sf.jasperreports.crosstabs.design.JRDesignCrosstabGroup;
import net.sf.jasperreports.crosstabs.design.JRDesignCrosstabMeasure;
import net.sf.jasperreports.crosstabs.design.JRDesignCrosstabParameter;
import net.sf.jasperreports.crosstabs.design.JRDesignCrosstabRowGroup;
import net.sf.jasperreports.crosstabs.type.CrosstabColumnPositionEnum;
import net.sf.jasperreports.crosstabs.type.CrosstabRowPositionEnum;
import net.sf.jasperreports.engine.DefaultJasperReportsContext;
import net.sf.jasperreports.engine.JRChartPlot;
import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRPropertiesMap;
import net.sf.jasperreports.engine.JRPropertiesUtil;
import net.sf.jasperreports.engine.JRStyle;
import net.sf.jasperreports.engine.base.JRBaseChartPlot;
import net.sf.jasperreports.engine.design.JRDesignBand;
import net.sf.jasperreports.engine.design.JRDesignChart;
import net.sf.jasperreports.engine.design.JRDesignExpression;
import net.sf.jasperreports.engine.design.JRDesignField;
import net.sf.jasperreports.engine.design.JRDesignFont;
import net.sf.jasperreports.engine.design.JRDesignFrame;
import net.sf.jasperreports.engine.design.JRDesignGroup;
import net.sf.jasperreports.engine.design.JRDesignHyperlink;
import net.sf.jasperreports.engine.design.JRDesignParameter;
import net.sf.jasperreports.engine.design.JRDesignQuery;
import net.sf.jasperreports.engine.design.JRDesignSection;
import net.sf.jasperreports.engine.design.JRDesignStaticText;
import net.sf.jasperreports.engine.design.JRDesignTextField;
import net.sf.jasperreports.engine.design.JRDesignVariable;
import net.sf.jasperreports.engine.design.JasperDesign;
import net.sf.jasperreports.engine.type.CalculationEnum;
import net.sf.jasperreports.engine.type.EvaluationTimeEnum;
import net.sf.jasperreports.engine.type.HorizontalTextAlignEnum;
import net.sf.jasperreports.engine.type.HyperlinkTargetEnum;
import net.sf.jasperreports.engine.type.HyperlinkTypeEnum;
import net.sf.jasperreports.engine.type.ModeEnum;
import net.sf.jasperreports.engine.type.OrientationEnum;
import net.sf.jasperreports.engine.type.PositionTypeEnum;
import net.sf.jasperreports.engine.type.PrintOrderEnum;
import net.sf.jasperreports.engine.type.ResetTypeEnum;
import net.sf.jasperreports.engine.type.SplitTypeEnum;
import net.sf.jasperreports.engine.type.StretchTypeEnum;
import net.sf.jasperreports.engine.type.WhenNoDataTypeEnum;
import net.sf.jasperreports.engine.util.JRStringUtil;
import net.sf.jasperreports.engine.xml.JRXmlLoader;
import net.sf.jasperreports.engine.xml.JRXmlWriter;

/**
 * Builds one JasperDesign per call to generateJRXML. Theme loading and theme paths rest on the
 * inherited getThemesURI, getDefaultTheme and loadTheme(String), which this class calls but does
 * not define.
 */
public class DefaultAdhocReportGenerator extends ThemeAwareReportGenerator {

    /**
     * Maps a detailed chart type name, as returned by the chart state's getDetailedChartType, to
     * the byte code that addChart passes unchanged to the JRDesignChart constructor. A name
     * missing from the map yields null.
     */
    protected static final Map<String, Byte> chartTypeTags = new HashMap<String, Byte>();

    /**
     * The map is static but is filled here, so every new instance writes the same eleven entries
     * again; the values never differ, so repeated puts leave the map unchanged.
     */
    public DefaultAdhocReportGenerator() {
        // JasperReports chart type codes
        chartTypeTags.put("pie", (byte) 8);
        chartTypeTags.put("bar", (byte) 2);
        chartTypeTags.put("barStacked", (byte) 11);
        chartTypeTags.put("pieFlat", (byte) 9);
        chartTypeTags.put("barFlat", (byte) 3);
        chartTypeTags.put("barFlatStacked", (byte) 12);
        chartTypeTags.put("line", (byte) 7);
        chartTypeTags.put("area", (byte) 1);
        chartTypeTags.put("areaStacked", (byte) 20);
        chartTypeTags.put("scatter", (byte) 10);
        chartTypeTags.put("timeSeries", (byte) 16);
    }

    /**
     * Prefix of the theme properties that init reads to override layout sizes.
     */
    protected static final String PROPERTY_PREFIX = "com.brirenex.jasperserver.adhoc";

    /**
     * Horizontal indent per group level; group header and footer labels start at indent * (level +
     * 1).
     */
    protected static final String PROPERTY_GROUP_INDENT = PROPERTY_PREFIX + ".group.indent";
    /**
     * Group footer and table summary labels are drawn only when at least this much width is left
     * before the first summary column.
     */
    protected static final String PROPERTY_MIN_GROUP_LABEL_WIDTH = PROPERTY_PREFIX + ".min.group.label.width";
    protected static final String PROPERTY_DETAIL_BAND_HEIGHT = PROPERTY_PREFIX + ".detail.band.height";
    protected static final String PROPERTY_HEADER_BAND_HEIGHT = PROPERTY_PREFIX + ".header.band.height";

    /**
     * Crosstab sizing properties: row header width, data cell width and cell height, which also
     * serves as the column header height.
     */
    protected static final String PROPERTY_XTAB_ROW_HEADER_WIDTH = PROPERTY_PREFIX + ".crosstab.row.header.width";
    protected static final String PROPERTY_XTAB_CELL_WIDTH = PROPERTY_PREFIX + ".crosstab.cell.width";
    protected static final String PROPERTY_XTAB_CELL_HEIGHT = PROPERTY_PREFIX + ".crosstab.cell.height";

    /**
     * SUMMARY_PREFIX builds report-level variable names such as "s_Sum_sales". SUMMARY_MIDFIX
     * builds group-level names such as "region_s_Sum_sales". Band builders rebuild the same names
     * to reference these variables, so both patterns must stay in step.
     */
    protected static final String SUMMARY_PREFIX = "s_";
    protected static final String SUMMARY_MIDFIX = "_s_";

    /**
     * Operator names returned by a percent formula's getOperatorName. They select percent of the
     * grand total, of the enclosing row group, or of the enclosing column group.
     */
    protected static final String PERCENT_TOTAL = "percent";
    protected static final String PERCENT_ROW = "percentOfRowParent";
    protected static final String PERCENT_COLUMN = "percentOfColumnParent";

    /**
     * Layout sizes read from the theme in init. The theme default applies when a property is
     * absent.
     */
    protected int groupIndent;
    protected int minGroupLabelWidth;
    protected int detailBandHeight;
    protected int headerBandHeight;
    protected int xtabRowHeaderWidth;
    protected int xtabCellWidth;
    protected int xtabCellHeight;

    /**
     * titleHeight comes from the state, except that for crosstabs a zero value is replaced by the
     * crosstab cell height. contentWidth is the width used for frames, titles and the crosstab
     * element.
     */
    protected int titleHeight;
    protected int contentWidth;

    /**
     * report is the design being built. theme is the parsed theme design and supplies styles and
     * properties. The other fields are copied from the arguments of generateJRXML.
     */
    protected JasperDesign report;
    protected JasperDesign theme;
    protected AdhocUnifiedState state;
    protected AdhocDataStrategy dataStrategy;
    protected CompiledQuery compiledQuery;
    /**
     * True when the data strategy pre-computes group and grand totals as query fields. Table
     * footers and summaries then read fields named "<column>|<group>" or "<column>|_GRAND__TOTAL_"
     * instead of report variables, and addSummaryVariables creates no aggregate variables.
     */
    protected boolean strategyIsUnrolled;

    /**
     * Reads typed properties from the theme design; getIntegerProperty returns the supplied
     * default when the property is missing.
     */
    private final JRPropertiesUtil propertiesUtil = JRPropertiesUtil.getInstance(DefaultJasperReportsContext.getInstance());


    /**
     * The order matters: the fields must be set before init, which reads state, and before
     * createJasperDesign, which reads every field. The returned JRXML text is written with UTF-8
     * as its declared encoding.
     */
    @Override
    public String generateJRXML(AdhocUnifiedState state, CompiledQuery compiledQuery, Map jrmxmlProperties) throws Exception {
        this.compiledQuery = compiledQuery;
        this.dataStrategy = compiledQuery.getDataStrategy();
        strategyIsUnrolled = dataStrategy instanceof UnrolledDimensionDataSetStrategy;
        this.state = state;
        init();
        JasperDesign report = createJasperDesign();
        return JRXmlWriter.writeReport(report, "UTF-8");
    }

    /**
     * Resolves a theme name to a file under the themes URI; for example the theme name "blue"
     * becomes "<themesURI>/blue.new.jrxml".
     */
    @Override
    public String getThemePath(String theme) {
        return getThemesURI() + "/" + theme + ".new.jrxml";
    }

   /**
    * Parses the theme as a JasperDesign so that its styles and properties can be reused. It then
    * caches the layout sizes and computes contentWidth and titleHeight for the current mode.
    */
   protected void init() throws Exception {
       String themeContent = loadTheme(state);
       // The theme text is encoded as UTF-8 bytes because JRXmlLoader reads a stream, not a
       // string.
       theme = JRXmlLoader.load(new ByteArrayInputStream(themeContent.getBytes("UTF-8")));

        // Each size falls back to a fixed default when the theme lacks the property; for example,
        // without a detail height property, detailBandHeight is 25.
        groupIndent = propertiesUtil.getIntegerProperty(theme, PROPERTY_GROUP_INDENT, 0);
        minGroupLabelWidth = propertiesUtil.getIntegerProperty(theme, PROPERTY_MIN_GROUP_LABEL_WIDTH, 100);
        detailBandHeight = propertiesUtil.getIntegerProperty(theme, PROPERTY_DETAIL_BAND_HEIGHT, 25);
        headerBandHeight = propertiesUtil.getIntegerProperty(theme, PROPERTY_HEADER_BAND_HEIGHT, 25);
        xtabRowHeaderWidth = propertiesUtil.getIntegerProperty(theme, PROPERTY_XTAB_ROW_HEADER_WIDTH, 125);
        xtabCellWidth = propertiesUtil.getIntegerProperty(theme, PROPERTY_XTAB_CELL_WIDTH, 100);
        xtabCellHeight = propertiesUtil.getIntegerProperty(theme, PROPERTY_XTAB_CELL_HEIGHT, 20);

        // In table mode contentWidth is the sum of all column widths, spacers included; for
        // columns of 120, 80 and 200 it is 400.
        titleHeight = state.getTitleHeight();
        if (state.forTable()) {
            contentWidth = 0;
            for (int i = 0; i < state.getColumns().size(); i++) {
                AdhocColumn col = state.getColumns().get(i);
                contentWidth += col.getWidth();
            }
        } else if (state.forCrosstab() || state.forOLAPCrosstab()) {
            int visibleRowLevels = state.getCrosstabState().getRowAxis().getVisibleLevels().size();
            // Row header levels take xtabRowHeaderWidth each and the remaining columns take
            // xtabCellWidth each. With 2 visible row levels, 6 columns, 125 and 100, the width is
            // 2*125 + (6-2)*100 = 650. With no visible row levels one column is still subtracted,
            // so 6 columns give 5*100 = 500.
            contentWidth = (visibleRowLevels * xtabRowHeaderWidth) + ((state.getCrosstabState().getNumberOfColumns() - (visibleRowLevels == 0 ? 1 : visibleRowLevels)) * xtabCellWidth);
            // The width available inside the page is the page width minus both horizontal margins;
            // for a page width of 842 and margins of 20 it is 802.
            int availableWidth = state.getPageWidthForJRXML() - (2 * state.getHorizontalMargin());
            // Unless actual size is requested, the crosstab is capped at the available width; in
            // the example above 650 stays because it is below 802, while 900 would become 802.
            if (!state.isActualSize() && contentWidth > availableWidth)
                contentWidth = availableWidth;
            // A crosstab with no title height still gets one cell height of title space.
            if (titleHeight == 0)
                titleHeight = xtabCellHeight;
        }
    }

    /**
     * Creates the design, copies page settings and theme styles, adds parameters and fields, and
     * then builds the bands for the state's mode. Table, crosstab and chart are checked in that
     * order and only the first match is built; when none matches, the design has only parameters,
     * fields and styles.
     */
    protected JasperDesign createJasperDesign() throws Exception {

        report = new JasperDesign();

        report.setName("test");
        report.setColumnCount(1);
        report.setPrintOrder(PrintOrderEnum.VERTICAL);
        // The page orientation string from the state is resolved by its JasperReports enum name.
        report.setOrientation(OrientationEnum.getByName(state.getPageOrientation()));
        report.setPageWidth(state.getPageWidthForJRXML());
        report.setPageHeight(state.getPageHeightForJRXML());
        // The column width comes from the state's content width, not from the contentWidth field
        // computed in init.
        report.setColumnWidth(state.getContentWidth());
        report.setColumnSpacing(0);
        report.setLeftMargin(state.getHorizontalMargin());
        report.setRightMargin(state.getHorizontalMargin());
        report.setTopMargin(state.getVerticalMargin());
        report.setBottomMargin(state.getVerticalMargin());
        // With NO_PAGES an empty data source produces a document with no pages rather than blank
        // bands.
        report.setWhenNoDataType(WhenNoDataTypeEnum.NO_PAGES);
        report.setTitleNewPage(false);
        report.setSummaryNewPage(false);
        report.setFloatColumnFooter(true);
        if (state.hasBaseResourceBundle())
            report.setResourceBundle(state.getBaseResourceBundle());
        // Pagination is switched off only for actual-size crosstabs, so a wide or long crosstab is
        // laid out without page breaks.
        report.setIgnorePagination((state.forCrosstab() || state.forOLAPCrosstab()) && state.isActualSize());

        // Theme styles are copied into the report because every element below refers to styles by
        // name, such as "TableDetailTextStyle" or "ChartTitle", and the names resolve only against
        // the report's own styles.
        List<JRStyle> themeStyles = new ArrayList<JRStyle>();
        themeStyles.addAll(Arrays.asList(theme.getStyles()));

        JRPropertiesMap propMap = report.getPropertiesMap();
        // Report-level properties mark the design as ad hoc, record the data strategy name, and
        // turn on tagged PDF export with text truncation.
        propMap.setProperty("com.brirenex.ji.adhoc", "1");
        propMap.setProperty("com.brirenex.ji.adhoc.preferredDataStrategy", dataStrategy.getName());
        propMap.setProperty("net.sf.jasperreports.export.pdf.tagged", "true");
        propMap.setProperty("net.sf.jasperreports.export.pdf.tag.language", "EN-US");
        propMap.setProperty("net.sf.jasperreports.text.truncate.suffix", "...");
        propMap.setProperty("net.sf.jasperreports.print.keep.full.text", "true");
        // Only designs with a chart keep graphics in spreadsheet export and use the default chart
        // theme.
        if (state.printsChart()) {
            propMap.setProperty("net.sf.jasperreports.export.xls.ignore.graphics", "false");
            propMap.setProperty("net.sf.jasperreports.export.xls.remove.empty.space.between.columns", "false");

            propMap.setProperty("net.sf.jasperreports.charts.theme", "default");
        }


        // Every theme property that starts with "net.sf.jasperreports.export." is copied to the
        // report under the same name, so export settings can be tuned per theme; a null result
        // from getProperties copies nothing.
        List<JRPropertiesUtil.PropertySuffix> suffixes = propertiesUtil.getProperties(theme, "net.sf.jasperreports.export.");
        if (suffixes != null) {
            for (JRPropertiesUtil.PropertySuffix suffix : suffixes) {
                propMap.setProperty("net.sf.jasperreports.export." + suffix.getSuffix(), suffix.getValue());
            }
        }

        // The imports let generated expressions call AdhocReportUtils and AdhocEngineServiceImpl
        // by their short names.
        report.addImport("com.brirenex.ji.adhoc.jr.AdhocReportUtils");
        report.addImport("com.brirenex.ji.adhoc.service.AdhocEngineServiceImpl");

        for (JRStyle style : themeStyles) {
            report.addStyle(style);
        }

        // Parameters and fields come first because later expressions reference $P{} and $F{}
        // names. setUniqueNames must run before any builder that uses getUniqueName to name
        // variables, measures or groups.
        addParameters();
        addFields();
        state.setUniqueNames();
        // Table mode: summary variables are declared before the groups they reset on, which works
        // because variables reference their reset group by name only. The title band must exist
        // before addChart, which places the chart inside it.
        if (state.forTable()) {
            addSummaryVariables();
            addGroups();
            addTitle();
            addColumnHeader();
            // The detail band is added only when table details are shown; otherwise only group
            // headers, footers and the summary print.
            if (state.getShowTableDetails())
                addDetail();
            addColumnFooter();
            addTablesSummaries();
            if (state.printsChart()) {
                addChart();
            }
        } else if (state.forCrosstab() || state.forOLAPCrosstab()) {
            // Crosstab mode adds just a title and a summary band that holds the crosstab.
            addTitle();
            addCrosstab();
        } else if (state.forChart()) {
            addChartMeasureVariables();
            addXAxisNullFilterExpression();
            addChartGroup(getFieldRef(state.getGroup().getName()));
            addTitle();
            addChart();
        }
        return report;
    }

    /**
     * Adds one report parameter per ad hoc parameter and copies its name, prompting flag and value
     * class.
     */
    protected void addParameters() throws JRException {
        List<AdhocParameter> adhocParams = new ArrayList<AdhocParameter>(state.getReportParameters().values());
        for (AdhocParameter adhocParam : adhocParams) {
            JRDesignParameter parameter = new JRDesignParameter();
            parameter.setName(adhocParam.getParameter().getName());
            parameter.setForPrompting(adhocParam.getParameter().isForPrompting());
            parameter.setValueClassName(adhocParam.getParameter().getValueClassName());
            // When parameters are saved as defaults, the current ad hoc expression becomes the
            // default. Otherwise the parameter keeps its own default expression, or has none when
            // that is null.
            String defaultExpressionText = state.isSaveParamsAsDefault() ? adhocParam.getExpression() :
                    (adhocParam.getParameter().getDefaultValueExpression() == null ? null
                            : adhocParam.getParameter().getDefaultValueExpression().getText());
            // A null expression text leaves the parameter without a default value expression.
            if (defaultExpressionText != null)
                parameter.setDefaultValueExpression(new JRDesignExpression(defaultExpressionText));
            report.addParameter(parameter);
        }
    }

    /**
     * Attaches the compiled query text, and its language when the strategy gives one. A null query
     * text leaves the report without a query.
     */
    public void addQuery() throws Exception {
        String queryText = compiledQuery.getQueryText(true);
        if (queryText != null) {
            JRDesignQuery query = new JRDesignQuery();
            query.setText(queryText);
            String queryLanguage = dataStrategy.getQueryLanguage();
            if (queryLanguage != null)
                query.setLanguage(queryLanguage);
            report.setQuery(query);
        }
    }

    /**
     * Declares one report field per field of the compiled query, in query order.
     */
    protected void addFields() throws Exception {

        for (AdhocField adhocField : compiledQuery.getFieldList()) {
            report.addField(getField(adhocField));
        }
    }

    /**
     * Copies name, value class, every custom property and an optional description from the ad hoc
     * field into a new design field.
     */
    protected JRDesignField getField(AdhocField adhocField) {
        JRDesignField field = new JRDesignField();
        field.setName(adhocField.getName());
        field.setValueClassName(adhocField.getType());

        JRPropertiesMap propMap = field.getPropertiesMap();
        // Properties are copied key by key, so the design field ends up with the same property set
        // as the ad hoc field's map.
        Iterator it = adhocField.getPropertyMap().keySet().iterator();
        String propName;
        while (it.hasNext()) {
            propName = (String) it.next();
            propMap.setProperty(propName, adhocField.getPropertyMap().get(propName));
        }

        if (adhocField.getDescription() != null)
            field.setDescription(adhocField.getDescription());
        return field;
    }

    /**
     * Declares one chart variable per measure that the state counts as valid. With summaries, each
     * is a per-group aggregate named measure name plus its list position, for example "sales0".
     * Without summaries, it is a plain variable named after the measure that just evaluates the
     * field expression per row.
     */
    protected void addChartMeasureVariables() throws Exception {

        boolean useSummaries = state.getChartState().getChartRenderer().useSummaries();
        List<AdhocColumn> measures;
        // With summaries the valid measures are iterated, otherwise the unique measures; the
        // state's isValidMeasure check is applied in both cases.
        if (useSummaries)
            measures = state.getValidMeasures();
        else
            measures = state.getUniqueMeasures();
        // The index advances for every measure in the list, valid or not. setPieDataset and
        // setChartCategoryDataset rebuild the same "<name><index>" names, so the two must stay in
        // step.
        int i = 0;
        for (AdhocColumn measure : measures) {
            if (state.isValidMeasure(measure)) {
                // FIELD AGGREGATE FORMULA HANDLING
                AdhocField field = null;
                // Average on a grouped query is computed from sum and count fields, so no single
                // aggregated field is looked up for it and it takes the simple path.
                if (!isAverageSQL(measure))
                    field = compiledQuery.getAggregatedField(measure);
                // A measure that is not a percent formula gets its own aggregate variable; a
                // percent measure instead needs the sum of its base field.
                if (field == null || !isPercent(field)) {
                    // SIMPLE MEASURES HANDLING
                    if (state.getChartState().getChartRenderer().useSummaries()) {
                        // The variable is named measure name plus list index and resets on the
                        // chart group, for example "sales0" for the first measure.
                        addChartMeasureGroupCalculation(state.getGroup(), measure, measure.getName() + i);
                    } else {
                        JRDesignVariable variable = new JRDesignVariable();
                        variable.setName(measure.getName());
                        variable.setValueClassName(Number.class.getName());
                        variable.setExpression(new JRDesignExpression(getColumnFieldExpression(measure)));
                        report.addVariable(variable);
                    }
                } else {
                    // The first formula argument is the field whose values the percentage is taken
                    // of.
                    AdhocField baseField = (AdhocField) field.getFormulaRef().getArguments().get(0);
                    if (state.getChartState().getChartRenderer().useSummaries()) {
                        // Aggregation is forced, so the base sum is a plain group Sum even when
                        // the strategy would split a formula field into two aggregates.
                        addChartFieldGroupCalculation(state.getGroup(), baseField, "Sum", true);
                    } else {
                        JRDesignVariable variable = new JRDesignVariable();
                        variable.setName(measure.getName());
                        variable.setValueClassName(Number.class.getName());
                        // The base field's own type is passed as both field and function type, so
                        // getFieldExpression returns the bare field reference.
                        variable.setExpression(new JRDesignExpression(getFieldExpression(baseField.getName(), "Sum", baseField.getType(), baseField.getType())));
                        report.addVariable(variable);
                    }
                }
            }
            i++;
        }
    }

    /**
     * True only when the query aggregates in groups and the column's aggregate function is
     * Average; such columns are built from a sum field and a count field instead of one aggregated
     * field.
     */
    protected boolean isAverageSQL(AdhocColumn column) {
        return compiledQuery.isDoGroupQuery() && compiledQuery.getAggregateFunction(column).equals("Average");
    }

    /**
     * A field counts as a percent when its formula is a percent-of-parent calculation; a field
     * without a formula is never a percent.
     */
    protected boolean isPercent(AdhocField adhocField) {
        return adhocField.getFormulaRef() != null && adhocField.getFormulaRef().isPercentOfParentCalculation();
    }

    /**
     * Adds a group-level aggregate for a field, sharing a variable with a matching chart measure
     * where one exists, and returns the variable name used. When the field maps to a column with
     * the same aggregate, a valid measure gets the chart name "<column><validIndex>", otherwise
     * the group name pattern; any other field is named "<group>_s_<func>_<field>".
     */
    protected String addChartFieldGroupCalculation(AdhocGroup group, AdhocField field, String aggFunction, boolean forceAggregation) throws Exception {
        String varName;
        AdhocColumn column = dataStrategy.getColumnForField(field.getName());
        // Reusing the column's settings keeps the variable identical to the one
        // addChartMeasureVariables would declare for that measure, so the dedup check in
        // addFieldGroupSummaryVar skips it.
        if (column != null && column.hasFunction() && equals(compiledQuery.getAggregateFunction(column), aggFunction)) {
            int validIdx = getValidMeasureIndex(column);
            if (validIdx >= 0)
                varName = column.getName() + validIdx;
            else
                varName = getGroupFieldVariableName(group, column.getUniqueName(), compiledQuery.getAggregateFunction(column));
            addFieldGroupSummaryVar(group, compiledQuery.getAggregateFieldNames(column), varName, compiledQuery.getAggregateFunction(column),
                    column.getType(), column.getFunctionType(), forceAggregation);
        } else {
            varName = getGroupFieldVariableName(group, field.getName(), aggFunction);
            String[] fields = new String[1];
            fields[0] = field.getName();
            // A field with no matching column aggregates on its own, with a result type chosen by
            // the strategy for that function.
            addFieldGroupSummaryVar(group, fields, varName, aggFunction,
                    field.getType(), dataStrategy.getFieldAggregationType(field, aggFunction), forceAggregation);
        }
        return varName;
    }

    /**
     * Wraps a field reference in a conversion to the function's numeric type. With field type
     * Integer, function type java.lang.Double and Sum, the result is
     * "Double.valueOf($F{qty}.doubleValue())". Matching types, any function ending in "Count", or
     * a function type other than Double, Integer or Short return the bare reference.
     */
    protected String getFieldExpression(String fieldName, String aggFunction, String fieldType, String functionType) {
        String expr = getFieldRef(fieldName);
        if (equals(fieldType, functionType) || endsWith(aggFunction, "Count")) {
            return expr;
        } else if (Double.class.getName().equals(functionType))
            return "Double.valueOf(" + expr + ".doubleValue())";
        else if (Integer.class.getName().equals(functionType))
            return "Integer.valueOf(" + expr + ".intValue())";
        else if (Short.class.getName().equals(functionType))
            return "Short.valueOf(" + expr + ".shortValue())";
        return expr;
    }

    /**
     * Builds a field reference, for example "$F{region}".
     */
    protected String getFieldRef(String name) {
        return "$F{" + name + "}";
    }

    /**
     * Builds a variable reference, for example "$V{s_Sum_sales}".
     */
    protected String getVariableRef(String name) {
        return "$V{" + name + "}";
    }

    /**
     * Null-safe suffix test; a null text never matches.
     */
    protected boolean endsWith(String text, String ending) {
        return text != null && text.endsWith(ending);
    }

    /**
     * Null-safe string equality: two nulls are equal, and null never equals a non-null string.
     */
    protected boolean equals(String str1, String str2) {
        if (str1 == null)
            return str2 == null;
        return str1.equals(str2);
    }

    /**
     * Declares the per-group chart variable for a measure using the query's aggregate fields and
     * function, without forced aggregation, so formula measures may be split into two aggregates.
     */
    protected void addChartMeasureGroupCalculation(AdhocGroup group, AdhocColumn measure, String varName) throws Exception {
        addFieldGroupSummaryVar(group, compiledQuery.getAggregateFieldNames(measure), varName, compiledQuery.getAggregateFunction(measure), measure.getType(), measure.getFunctionType(), false);
    }

    /**
     * Builds the converted field expression for a column from its aggregate field name, aggregate
     * function and types.
     */
    protected String getColumnFieldExpression(AdhocColumn col) throws Exception {
        return getFieldExpression(compiledQuery.getAggregateFieldName(col), compiledQuery.getAggregateFunction(col), col.getType(), col.getFunctionType());
    }

    /**
     * Returns the column's position among valid measures, or -1 when the object is not among the
     * state's measures. The match is by identity. For measures [A valid, B invalid, C valid], C
     * gives 1. B gives 0, the count of valid measures before it minus one, because the counter
     * only moves on valid entries.
     */
    protected int getValidMeasureIndex(AdhocColumn measure) {
        int validIdx = -1;
        for (int i = 0; i < state.getMeasures().size(); i++) {
            AdhocColumn stateMesure = state.getMeasure(i);
            if (state.isValidMeasure(stateMesure))
                validIdx++;
            if (stateMesure == measure)
                return validIdx;
        }
        return -1;
    }

    /**
     * Group-level variable name; group "region", function "Sum" and field "sales" give
     * "region_s_Sum_sales".
     */
    protected String getGroupFieldVariableName(AdhocGroup group, String fieldName, String aggFunction) {
        return group.getName() + SUMMARY_MIDFIX + aggFunction + "_" + fieldName;
    }

    /**
     * A variable that already exists under varName is left alone, which lets different measures
     * that share a base field ask for it without clashing. Average on a grouped query becomes a
     * sum/count ratio, a strategy-defined formula field becomes a ratio of two aggregates unless
     * aggregation is forced, and anything else becomes one aggregate variable.
     */
    protected void addFieldGroupSummaryVar(AdhocGroup group, String[] fieldNames, String varName,
                                           String aggFunction, String fieldType, String functionType, boolean forceAggregation) throws Exception {
        if (report.getVariablesMap().containsKey(varName))
            return;
        if (compiledQuery.isDoGroupQuery() && aggFunction.equals("Average"))
            addFieldGroupAverageAggregateVar(group, fieldNames, varName, fieldType, functionType);
        else if (!forceAggregation && dataStrategy.isAggregateFirstFieldCalculation(fieldNames[0], aggFunction))
            addChartAggFirstFieldVariables(group, fieldNames[0], varName, aggFunction, functionType);
        else
            addFieldGroupAggregateVar(group, fieldNames[0], varName, aggFunction, fieldType, functionType);
    }

    /**
     * Per-group average built from two summed fields. fieldNames[0] holds the pre-aggregated sums
     * and fieldNames[1] the counts, and both are summed within the group and then divided.
     * fieldNames must have at least two entries because index 1 is read before the loop.
     */
    protected void addFieldGroupAverageAggregateVar(AdhocGroup adhocGroup, String[] fieldNames, String varName,
                                                    String fieldType, String functionType) throws JRException {
        // The helper names add "_AVG_Sum" and "_AVG_Count" to the final name;
        // "region_s_Average_price" gets "region_s_Average_price_AVG_Sum".
        String[] sumVarNames = new String[2];
        sumVarNames[0] = varName + "_AVG_Sum";
        sumVarNames[1] = varName + "_AVG_Count";

        String[] fieldExpressions = new String[2];
        fieldExpressions[0] = getFieldExpression(fieldNames[0], "Average", fieldType, functionType);
        fieldExpressions[1] = getFieldExpression(fieldNames[1], "Average", fieldType, functionType);

        for (int i = 0; i < fieldNames.length; i++) {
            JRDesignVariable variable = new JRDesignVariable();
            variable.setName(sumVarNames[i]);
            variable.setValueClassName(functionType);
            variable.setResetType(ResetTypeEnum.GROUP);
            // A new group object carrying only the name serves as the reset-group reference. Its
            // name must match a group added to the report, here the chart group.
            JRDesignGroup group = new JRDesignGroup();
            group.setName(adhocGroup.getName());
            variable.setResetGroup(group);
            variable.setCalculation(CalculationEnum.SUM);
            variable.setExpression(new JRDesignExpression(fieldExpressions[i]));
            report.addVariable(variable);
        }

        // The average is the group sum over the group count, for example "($V{x_AVG_Sum} /
        // $V{x_AVG_Count})". The variable sets no calculation and just evaluates this ratio at
        // each row.
        String fieldExpression = "(" + getVariableRef(sumVarNames[0]) + " / " + getVariableRef(sumVarNames[1]) + ")";

        JRDesignVariable variable = new JRDesignVariable();
        variable.setName(varName);
        variable.setValueClassName(functionType);
        variable.setResetType(ResetTypeEnum.GROUP);
        JRDesignGroup group = new JRDesignGroup();
        group.setName(adhocGroup.getName());
        variable.setResetGroup(group);
        variable.setExpression(new JRDesignExpression(fieldExpression));
        report.addVariable(variable);
    }

    /**
     * Declares one group-reset variable whose calculation is named by aggFunction.
     */
    protected void addFieldGroupAggregateVar(AdhocGroup adhocGroup, String fieldName, String varName,
                                             String aggFunction, String fieldType, String functionType) throws JRException {
        String fieldExpression = getFieldExpression(fieldName, aggFunction, fieldType, functionType);

        JRDesignVariable variable = new JRDesignVariable();
        variable.setName(varName);
        variable.setValueClassName(functionType);
        variable.setResetType(ResetTypeEnum.GROUP);
        JRDesignGroup group = new JRDesignGroup();
        group.setName(adhocGroup.getName());
        variable.setResetGroup(group);
        // CalculationEnum.getByName looks the function up by its JasperReports name, so aggregate
        // function names must match names such as "Sum", "Count" or "Highest".
        variable.setCalculation(CalculationEnum.getByName(aggFunction));
        variable.setExpression(new JRDesignExpression(fieldExpression));
        report.addVariable(variable);
    }

    /**
     * For a formula field of the form f(a, b), declares group aggregates for a and b and then a
     * variable that applies the formula to those two aggregates. The operands go through
     * addChartFieldGroupCalculation and may themselves be formula fields.
     */
    protected void addChartAggFirstFieldVariables(AdhocGroup adhocGroup, String fieldName, String varName,
                                                  String aggFunction, String functionType) throws Exception {
        AdhocField adhocField = compiledQuery.getFieldForName(fieldName);
        Formula formula = adhocField.getFormulaRef();
        List formulaArgs = formula.getArguments();
        AdhocField field1 = (AdhocField) formulaArgs.get(0);
        AdhocField field2 = (AdhocField) formulaArgs.get(1);
        // Operands are aggregated without forcing, so nested formula fields are expanded
        // recursively.
        String varName1 = addChartFieldGroupCalculation(adhocGroup, field1, aggFunction, false);
        String varName2 = addChartFieldGroupCalculation(adhocGroup, field2, aggFunction, false);

        JRDesignVariable variable = new JRDesignVariable();
        variable.setName(varName);
        variable.setValueClassName(functionType);
        variable.setResetType(ResetTypeEnum.GROUP);
        JRDesignGroup group = new JRDesignGroup();
        // The reset group is always the state's chart group, whatever adhocGroup is passed.
        group.setName(state.getGroup().getName());
        variable.setResetGroup(group);
        // NOTHING makes the variable just evaluate the formula expression at each row, with no
        // accumulation of its own.
        variable.setCalculation(CalculationEnum.NOTHING);
        variable.setExpression(new JRDesignExpression(divideVarsExpression(adhocField.getName(), varName1, varName2, functionType)));
        report.addVariable(variable);
    }

    /**
     * Wraps both variable names as $V{} references before building the formula call.
     */
    protected String divideVarsExpression(String calcField, String var1, String var2, String resultType) {
        return divideExpression(calcField, getVariableRef(var1), getVariableRef(var2), resultType);
    }

    /**
     * Builds a runtime call that applies the named formula field to two values. For "margin",
     * "$V{a}", "$V{b}" and java.lang.Double the result is
     * AdhocReportUtils.calculateFieldFormula("margin", new Object[]{$V{a}, $V{b}},
     * java.lang.Double.class). The field name is escaped for a Java string literal.
     */
    protected String divideExpression(String calcField, String expr1, String expr2, String resultType) {
        return "AdhocReportUtils.calculateFieldFormula(\"" +
                JRStringUtil.escapeJavaStringLiteral(calcField) + "\", " +
                "new Object[]{" + expr1 + ", " + expr2 + "}, " + resultType + ".class)";
    }

    /**
     * Uses the same test as the chart and crosstab builders: an Average on a grouped query is
     * never a percent, otherwise the aggregated field's formula decides.
     */
    protected boolean isPercentColumn(AdhocColumn column) throws Exception {
        AdhocField field = null;
        if (!isAverageSQL(column))
            field = compiledQuery.getAggregatedField(column);
        return field != null && isPercent(field);
    }

    /**
     * Declares report and per-group summary variables for a table column, named after its unique
     * name.
     */
    protected void addColumnSummaryVariables(AdhocColumn column, boolean forceAggregation) throws Exception {
        addFieldSummaryVariables(compiledQuery.getAggregateFieldNames(column),
                column.getUniqueName(), compiledQuery.getAggregateFunction(column),
                column.getType(), column.getFunctionType(), forceAggregation);
    }

    /**
     * Declares a report-level variable "s_<func>_<name>" plus one group-level variable per table
     * group. The report-level name is the dedup key: when it exists, nothing at all is added
     * again. The same three branches as in the chart path pick sum/count averaging, formula
     * splitting or a plain aggregate.
     */
    protected void addFieldSummaryVariables(String[] fieldNames, String varFieldName,
                                            String aggFunction, String fieldType, String functionType, boolean forceAggregation) throws Exception {
        String sumVarName = getFieldSummaryVariableName(varFieldName, aggFunction);
        if (report.getVariablesMap().containsKey(sumVarName))
            return;
        if (compiledQuery.isDoGroupQuery() && aggFunction.equals("Average"))
            addFieldAverageAggregateVariables(fieldNames, varFieldName, fieldType, functionType);
        else if (!forceAggregation && dataStrategy.isAggregateFirstFieldCalculation(fieldNames[0], aggFunction))
            addFieldAggFirstSummaryVariables(fieldNames[0], varFieldName, aggFunction, functionType);
        else
            addFieldAggregateVariables(fieldNames[0], varFieldName, aggFunction, fieldType, functionType);
    }

    /**
     * Ensures summary variables exist for a field under a given aggregate and returns the name
     * part used in their variable names. That is the column's unique name when the field maps to a
     * column with that aggregate, otherwise the field name. Callers rebuild the variable names
     * from it, for example "s_Sum_" + result.
     */
    protected String addAggregateFieldCalculation(AdhocField field, String aggFunction, boolean forceAggregation) throws Exception {
        String varFieldName;
        AdhocColumn column = dataStrategy.getColumnForField(field.getName());
        if (column != null && column.hasFunction() && equals(compiledQuery.getAggregateFunction(column), aggFunction)) {
            addColumnSummaryVariables(column, forceAggregation);
            varFieldName = column.getUniqueName();
        } else {
            String[] fieldNames = new String[1];
            fieldNames[0] = field.getName();
            addFieldSummaryVariables(fieldNames, field.getName(), aggFunction,
                    field.getType(), dataStrategy.getFieldAggregationType(field, aggFunction), forceAggregation);
            varFieldName = field.getName();

        }
        return varFieldName;
    }

    /**
     * Report-level summary name; field "sales" with "Sum" gives "s_Sum_sales".
     */
    protected String getFieldSummaryVariableName(String fieldName, String functionName) {
        return SUMMARY_PREFIX + functionName + "_" + fieldName;
    }

    /**
     * Report-level and per-group averages computed as the sum of the summed field over the sum of
     * the count field. fieldNames must hold at least two entries: sums at index 0 and counts at
     * index 1.
     */
    protected void addFieldAverageAggregateVariables(String[] fieldNames, String varFieldName,
                                                     String fieldType, String functionType) throws JRException {
        String[] sumVarNames = new String[2];
        // The helper variables reuse the summary naming, so "price" gets "s_Sum_price" and
        // "s_Count_price", and the average itself is "s_Average_price".
        sumVarNames[0] = getFieldSummaryVariableName(varFieldName, "Sum");
        sumVarNames[1] = getFieldSummaryVariableName(varFieldName, "Count");

        String[] fieldExpressions = new String[2];
        fieldExpressions[0] = getFieldExpression(fieldNames[0], "Average", fieldType, functionType);
        fieldExpressions[1] = getFieldExpression(fieldNames[1], "Average", fieldType, functionType);

        for (int i = 0; i < fieldNames.length; i++) {
            JRDesignVariable variable = new JRDesignVariable();
            variable.setName(sumVarNames[i]);
            variable.setValueClassName(functionType);
            // Report reset makes these grand totals over all rows.
            variable.setResetType(ResetTypeEnum.REPORT);
            variable.setCalculation(CalculationEnum.SUM);
            variable.setExpression(new JRDesignExpression(fieldExpressions[i]));
            report.addVariable(variable);
        }

        String sumVarName = getFieldSummaryVariableName(varFieldName, "Average");
        String fieldExpression = "(" + getVariableRef(sumVarNames[0]) + " / " + getVariableRef(sumVarNames[1]) + ")";

        JRDesignVariable variable = new JRDesignVariable();
        variable.setName(sumVarName);
        variable.setValueClassName(functionType);
        variable.setResetType(ResetTypeEnum.REPORT);
        variable.setExpression(new JRDesignExpression(fieldExpression));
        report.addVariable(variable);

        // Each table group repeats the sum, count and ratio with a group reset, for example
        // "region_s_Sum_price", "region_s_Count_price" and "region_s_Average_price".
        List<AdhocGroup> groups = state.getGroups();
        for (AdhocGroup adhocGroup : groups) {
            String[] sumGroupVarNames = new String[2];
            sumGroupVarNames[0] = getGroupFieldVariableName(adhocGroup, varFieldName, "Sum");
            sumGroupVarNames[1] = getGroupFieldVariableName(adhocGroup, varFieldName, "Count");

            for (int i = 0; i < fieldNames.length; i++) {
                JRDesignVariable variable1 = new JRDesignVariable();
                variable1.setName(sumGroupVarNames[i]);
                variable1.setValueClassName(functionType);
                variable1.setResetType(ResetTypeEnum.GROUP);
                JRDesignGroup group = new JRDesignGroup();
                group.setName(adhocGroup.getName());
                variable1.setResetGroup(group);
                variable1.setCalculation(CalculationEnum.SUM);
                variable1.setExpression(new JRDesignExpression(fieldExpressions[i]));
                report.addVariable(variable1);
            }

            String groupFieldExpression = "(" + getVariableRef(sumGroupVarNames[0]) + " / " + getVariableRef(sumGroupVarNames[1]) + ")";

            JRDesignVariable variable1 = new JRDesignVariable();
            variable1.setName(getGroupFieldVariableName(adhocGroup, varFieldName, "Average"));
            variable1.setValueClassName(functionType);
            variable1.setResetType(ResetTypeEnum.GROUP);
            JRDesignGroup group = new JRDesignGroup();
            group.setName(adhocGroup.getName());
            variable1.setResetGroup(group);
            variable1.setExpression(new JRDesignExpression(groupFieldExpression));
            report.addVariable(variable1);
        }
    }

    /**
     * Declares a report-level aggregate and one group-level aggregate per table group, all from
     * the same converted field expression and calculation.
     */
    protected void addFieldAggregateVariables(String fieldName, String varFieldName, String aggFunction, String fieldType, String functionType) throws JRException {
        String sumVarName = getFieldSummaryVariableName(varFieldName, aggFunction);
        String fieldExpression = getFieldExpression(fieldName, aggFunction, fieldType, functionType);

        JRDesignVariable variable = new JRDesignVariable();
        variable.setName(sumVarName);
        variable.setValueClassName(functionType);
        variable.setResetType(ResetTypeEnum.REPORT);
        variable.setCalculation(CalculationEnum.getByName(aggFunction));
        variable.setExpression(new JRDesignExpression(fieldExpression));
        report.addVariable(variable);

        // With no groups only the report-level variable is declared.
        List<AdhocGroup> groups = state.getGroups();
        for (AdhocGroup adhocGroup : groups) {
            JRDesignVariable variable1 = new JRDesignVariable();
            variable1.setName(getGroupFieldVariableName(adhocGroup, varFieldName, aggFunction));
            variable1.setValueClassName(functionType);
            variable1.setResetType(ResetTypeEnum.GROUP);
            JRDesignGroup group = new JRDesignGroup();
            group.setName(adhocGroup.getName());
            variable1.setResetGroup(group);
            variable1.setCalculation(CalculationEnum.getByName(aggFunction));
            variable1.setExpression(new JRDesignExpression(fieldExpression));
            report.addVariable(variable1);
        }
    }

    /**
     * Report and group summaries for a formula field f(a, b). The operands' summaries are ensured
     * first and named by their returned name parts, then each level applies the formula to its two
     * operand variables.
     */
    protected void addFieldAggFirstSummaryVariables(String fieldName, String varFieldName, String aggFunction,
                                                    String functionType) throws Exception {
        AdhocField field = compiledQuery.getFieldForName(fieldName);
        Formula formula = field.getFormulaRef();
        List formulaArgs = formula.getArguments();
        AdhocField field1 = (AdhocField) formulaArgs.get(0);
        AdhocField field2 = (AdhocField) formulaArgs.get(1);
        // The operand summaries are added before the dedup check below, so they exist even when
        // the formula's own variable was declared earlier.
        String varFieldName1 = addAggregateFieldCalculation(field1, aggFunction, false);
        String varFieldName2 = addAggregateFieldCalculation(field2, aggFunction, false);
        String sumVarName = getFieldSummaryVariableName(varFieldName, aggFunction);

        if (report.getVariablesMap().containsKey(sumVarName))
            return;
        JRDesignVariable variable = new JRDesignVariable();
        variable.setName(sumVarName);
        variable.setValueClassName(functionType);
        variable.setResetType(ResetTypeEnum.REPORT);
        // Example: for formula field "margin" with operands named "rev" and "cost" under Sum, the
        // report variable evaluates the formula on $V{s_Sum_rev} and $V{s_Sum_cost}.
        variable.setExpression(new JRDesignExpression(divideVarsExpression(field.getName(), getFieldSummaryVariableName(varFieldName1, aggFunction),
                getFieldSummaryVariableName(varFieldName2, aggFunction), functionType)));
        report.addVariable(variable);

        List<AdhocGroup> groups = state.getGroups();
        for (AdhocGroup adhocGroup : groups) {
            JRDesignVariable variable1 = new JRDesignVariable();
            variable1.setName(getGroupFieldVariableName(adhocGroup, varFieldName, aggFunction));
            variable1.setValueClassName(functionType);
            variable1.setResetType(ResetTypeEnum.GROUP);
            JRDesignGroup group = new JRDesignGroup();
            group.setName(adhocGroup.getName());
            variable1.setResetGroup(group);
            variable1.setExpression(new JRDesignExpression(divideVarsExpression(field.getName(),
                    getGroupFieldVariableName(adhocGroup, varFieldName1, aggFunction),
                    getGroupFieldVariableName(adhocGroup, varFieldName2, aggFunction),
                    functionType)));
            report.addVariable(variable1);
        }
    }

    /**
     * Adds one report group per table group in state order, so the first state group is the
     * outermost. Each group breaks on the field with the group's name. Group footers are always
     * built, and headers are skipped only for the innermost group when details are hidden.
     */
    protected void addGroups() throws Exception {
        AdhocGroup lastGroup = state.getLastGroup();
        for (int i = 0; i < state.getGroups().size(); i++) {
            AdhocGroup adhocGroup = state.getGroups().get(i);
            JRDesignGroup group = getGroup(adhocGroup.getName(), getFieldRef(adhocGroup.getName()));
            // Without details, the innermost group's footer already shows its label and summaries,
            // so a header would repeat the same row.
            if (state.getShowTableDetails() || adhocGroup != lastGroup) {
                JRDesignSection groupHeader = (JRDesignSection) group.getGroupHeaderSection();
                groupHeader.addBand(getGroupHeader(adhocGroup, i));
            }
            JRDesignSection groupFooter = (JRDesignSection) group.getGroupFooterSection();
            groupFooter.addBand(getGroupFooter(adhocGroup, i));
            report.addGroup(group);
        }
    }

    /**
     * Creates a group that breaks on the given expression. It starts a new page when less than 60
     * units of vertical space remain, which keeps a header from being stranded at the bottom of a
     * page.
     */
    protected JRDesignGroup getGroup(String name, String expr) {
        JRDesignGroup group = new JRDesignGroup();
        group.setName(name);
        group.setMinHeightToStartNewPage(60);
        group.setExpression(new JRDesignExpression(expr));
        return group;
    }

    /**
     * Builds a header band holding a full-width frame with one indented label. The label is
     * indented by groupIndent * (level + 1): with an indent of 10 and level 1 it starts at 20 and
     * is contentWidth - 20 wide.
     */
    protected JRDesignBand getGroupHeader(AdhocGroup adhocGroup, int level) {
        int offset = groupIndent * (level + 1);
        JRDesignBand header = new JRDesignBand();
        header.setHeight(headerBandHeight);
        header.setSplitType(getBandSplitType());

        JRDesignFrame frame = new JRDesignFrame();
        frame.setStyleNameReference("TableGroupFrameStyle");
        frame.setX(0);
        frame.setY(0);
        frame.setWidth(contentWidth);
        frame.setHeight(headerBandHeight);
        // The frame is tagged as a full table row and a full cell for tagged PDF output.
        frame.getPropertiesMap().setProperty("net.sf.jasperreports.export.pdf.tag.tr", "full");
        frame.getPropertiesMap().setProperty("net.sf.jasperreports.export.pdf.tag.td", "full");
        header.addElement(frame);

        JRDesignTextField textField = new JRDesignTextField();
        textField.setBlankWhenNull(true);
        textField.setStretchWithOverflow(true);
        textField.setEvaluationTime(EvaluationTimeEnum.NOW);
        // Each group header becomes a level-1 bookmark in exports that support bookmarks.
        textField.setBookmarkLevel(1);
        textField.setStyleNameReference("TableGroupTextStyle");
        textField.setX(offset);
        textField.setY(0);
        textField.setWidth(contentWidth - offset);
        textField.setHeight(headerBandHeight);
        textField.setExpression(getGroupLabelTextField(adhocGroup));
        frame.addElement(textField);
        return header;
    }

    /**
     * Bands may split across pages only when the state allows it; otherwise they are kept whole.
     */
    protected SplitTypeEnum getBandSplitType() {
        return state.isAllowBandSplit() ? SplitTypeEnum.STRETCH : SplitTypeEnum.PREVENT;
    }

    /**
     * Builds a runtime call that formats the group field with the group's mask, type, report
     * locale and time zone. When the group has a label, the label expression and ": " are
     * prepended, for example a label "Region" and value "West" print "Region: West".
     */
    protected JRDesignExpression getGroupLabelTextField(AdhocGroup adhocGroup) {
        String expr = "AdhocEngineServiceImpl.getInstance().formatValue(" +
                getFieldRef(adhocGroup.getName()) + ", " + getJavaStringOrNull(adhocGroup.getMask()) + "," +
                "\"" + adhocGroup.getType() + "\", " +
                "$P{REPORT_LOCALE}, $P{REPORT_TIME_ZONE})";
        if (adhocGroup.hasLabel()) {
            expr = adhocGroup.getLabelExpressionForJRXML(true) + " + \": \" + " + expr;
        }
        return new JRDesignExpression(expr);
    }

    /**
     * Turns a value into Java source: null becomes the literal null, anything else becomes an
     * escaped, quoted string literal.
     */
    protected String getJavaStringOrNull(Object object) {
        return object == null ? "null" : "\"" + JRStringUtil.escapeJavaStringLiteral(String.valueOf(object)) + "\"";
    }

    /**
     * Builds a group footer: one summary cell per column starting at the first column that has a
     * function, plus an indented group label in the space before it. Columns after the first
     * function column get a cell even without a function; that cell has no expression and prints
     * blank.
     */
    protected JRDesignBand getGroupFooter(AdhocGroup group, int level) throws Exception {
        int x;
        int offset = groupIndent * (level + 1);
        JRDesignBand footer = new JRDesignBand();
        footer.setHeight(headerBandHeight);
        footer.setSplitType(getBandSplitType());

        JRDesignFrame frame = new JRDesignFrame();
        frame.setStyleNameReference("TableGroupFrameStyle");
        frame.setX(0);
        frame.setY(0);
        frame.setWidth(contentWidth);
        frame.setHeight(headerBandHeight);
        frame.getPropertiesMap().setProperty("net.sf.jasperreports.export.pdf.tag.tr", "full");
        footer.addElement(frame);

        // firstSummaryX holds the x position of the first column with a function, or -1 while none
        // has been seen.
        int firstSummaryX = -1;
        x = 0;
        for (int j = 0; j < state.getColumns().size(); j++) {
            AdhocColumn column = state.getColumns().get(j);

            if (firstSummaryX < 0 && column.hasFunction())
                firstSummaryX = x;
            if (firstSummaryX >= 0) {
                JRDesignTextField summary = new JRDesignTextField();
                summary.setStretchWithOverflow(true);
                summary.setBlankWhenNull(true);
                summary.setStyleNameReference("TableGroupTextStyle");
                summary.setX(x);
                summary.setY(0);
                summary.setWidth(column.getWidth());
                summary.setHeight(headerBandHeight);
                summary.setStretchType(StretchTypeEnum.RELATIVE_TO_BAND_HEIGHT);
                summary.getPropertiesMap().setProperty("net.sf.jasperreports.export.pdf.tag.td", "full");
                summary.setHorizontalTextAlign(HorizontalTextAlignEnum.getByName(column.getAlignment()));
                if (column.hasFunction()) {
                    EvaluationTimeEnum evaluationTime = EvaluationTimeEnum.NOW;
                    String expression = null;
                    // Without an unrolled strategy, summaries come from group variables. Percent
                    // columns compute a ratio of sums of their base field.
                    if (!strategyIsUnrolled) {
                        // FIELD AGGREGATE FORMULA HANDLING
                        AdhocField field = null;
                        if (!isAverageSQL(column))
                            field = compiledQuery.getAggregatedField(column);
                        if (field == null || !isPercent(field)) {
                            // SIMPLE MEASURES HANDLING
                            expression = getVariableRef(getGroupVariableName(group, column));
                        } else {
                            AdhocField baseField = (AdhocField) field.getFormulaRef().getArguments().get(0);
                            String baseVarField = getVarFieldName(baseField, "Sum");
                            String operation = field.getFormulaRef().getOperatorName();
                            // Percent of the column parent is shown as a flat 100 in table group
                            // footers.
                            if (PERCENT_COLUMN.equals(operation)) {
                                expression = getHundredPercentExpression();
                            } else if (PERCENT_TOTAL.equals(operation) || level == 0) {
                                evaluationTime = EvaluationTimeEnum.AUTO;
                                expression = getPercentExpression(
                                        getVariableRef(getGroupFieldVariableName(group, baseVarField, "Sum")),
                                        getVariableRef(getFieldSummaryVariableName(baseVarField, "Sum")));
                            } else if (PERCENT_ROW.equals(operation)) {
                                // Percent of the row parent divides by the same sum in the
                                // enclosing group at level - 1; with groups [country, city] at
                                // level 1 that is the country sum.
                                evaluationTime = EvaluationTimeEnum.AUTO;
                                List<AdhocGroup> groups = state.getGroups();
                                AdhocGroup outerGroup = groups.get(level - 1);
                                expression = getPercentExpression(
                                        getVariableRef(getGroupFieldVariableName(group, baseVarField, "Sum")),
                                        getVariableRef(getGroupFieldVariableName(outerGroup, baseVarField, "Sum")));
                            }
                        }
                    } else {
                        // With an unrolled strategy the value is a pre-computed field. For column
                        // "Sales" the innermost group uses $F{Sales}, and an outer group "Region"
                        // uses $F{Sales|Region}.
                        expression = getFieldRef(column.getName() + (level == (state.getGroups().size() - 1) ? "" : "|" + group.getName()));
                    }
                    // A cell whose expression stays null still gets its evaluation time and mask,
                    // but prints nothing.
                    summary.setEvaluationTime(evaluationTime);
                    if (expression != null) {
                        summary.setExpression(new JRDesignExpression(expression));
                    }
                    setFunctionMaskPattern(summary, column);
                }
                frame.addElement(summary);
            }
            x += column.getWidth();
        }
        // The label fills the space from the indent to the first summary, or to the end of all
        // columns when none has a function. Widths 100, 150 and 80 with the function on the third
        // column and offset 10 give 250 - 10 = 240.
        int groupLabelWidth = (firstSummaryX < 0 ? x : firstSummaryX) - offset;
        // Below minGroupLabelWidth the label is dropped to avoid a cramped cell, except when
        // details are hidden, where the footer is the only place the group value shows.
        if (groupLabelWidth >= minGroupLabelWidth || !state.getShowTableDetails()) {
            JRDesignTextField textField = new JRDesignTextField();
            textField.setStretchWithOverflow(true);
            textField.setBlankWhenNull(true);
            textField.setEvaluationTime(EvaluationTimeEnum.NOW);
            textField.setStyleNameReference("TableGroupTextStyle");
            textField.setX(offset);
            textField.setY(0);
            textField.setWidth(groupLabelWidth);
            textField.setHeight(headerBandHeight);
            textField.setStretchType(StretchTypeEnum.RELATIVE_TO_BAND_HEIGHT);
            textField.getPropertiesMap().setProperty("net.sf.jasperreports.export.pdf.tag.td", "full");
            textField.setExpression(getGroupLabelTextField(group));
            frame.addElement(textField);
        }
        return footer;
    }

    /**
     * Creates a detail cell at x, sized to the column and tagged as a full PDF cell. It stretches
     * to the tallest element in the row so that cells stay aligned, and uses the column's mask or
     * a runtime default mask.
     */
    protected JRDesignTextField getDetailField(int x, AdhocColumn column) {
        JRDesignTextField textField = new JRDesignTextField();
        textField.setStyleNameReference("TableDetailTextStyle");
        textField.setStretchWithOverflow(true);
        textField.setStretchType(StretchTypeEnum.RELATIVE_TO_TALLEST_OBJECT);
        textField.setBlankWhenNull(true);
        textField.setEvaluationTime(EvaluationTimeEnum.NOW);
        textField.setHyperlinkType(HyperlinkTypeEnum.NONE);
        textField.setHyperlinkTarget(HyperlinkTargetEnum.SELF);
        textField.setX(x);
        textField.setY(0);
        textField.setWidth(column.getWidth());
        textField.setHeight(detailBandHeight);
        textField.setKey("textField");
        textField.getPropertiesMap().setProperty("net.sf.jasperreports.export.pdf.tag.td", "full");
        textField.setHorizontalTextAlign(HorizontalTextAlignEnum.getByName(column.getAlignment()));
        setMaskPattern(textField, column);
        return textField;
    }

    /**
     * Returns the name part that summary variables for this field use: the column's unique name
     * when the field maps to a column with that aggregate, else the field name. It matches what
     * addAggregateFieldCalculation returns, but declares nothing.
     */
    protected String getVarFieldName(AdhocField field, String aggFunction) {
        String varFieldName;
        AdhocColumn column = dataStrategy.getColumnForField(field.getName());
        if (column != null && column.hasFunction() && equals(compiledQuery.getAggregateFunction(column), aggFunction)) {
            varFieldName = column.getUniqueName();
        } else {
            varFieldName = field.getName();
        }
        return varFieldName;
    }

    /**
     * Expression for a constant 100 percent.
     */
    protected String getHundredPercentExpression() {
        return "new Double(100d)";
    }

    /**
     * Builds a runtime call that computes the percentage of val in total.
     */
    protected String getPercentExpression(String val, String total) {
        return "AdhocReportUtils.calculatePercentage(" + val + ", " + total + ")";
    }

    /**
     * Group-level variable name for a column, from its unique name and aggregate function.
     */
    protected String getGroupVariableName(AdhocGroup group, AdhocColumn column) {
        return getGroupFieldVariableName(group, column.getUniqueName(), compiledQuery.getAggregateFunction(column));
    }

    /**
     * A title band is added when there is a title or when a chart will be placed in the title
     * band.
     */
    protected void addTitle() {
        if (state.hasTitle() || state.printsChart()) {
            report.setTitle(getTitleBand());
        }
    }

    /**
     * The title band's height and title width depend on the mode. Table and crosstab titles span
     * contentWidth. When a chart prints, the band grows to hold it and the title width follows the
     * chart.
     */
    protected JRDesignBand getTitleBand() {
        int bandHeight = titleHeight;
        String style = null;
        int width = 0;
        if (state.forTable()) {
            style = "TableTitleTextStyle";
            width = contentWidth;
        } else if (state.forCrosstab() || state.forOLAPCrosstab()) {
            style = "CrosstabTitleTextStyle";
            width = contentWidth;
        }
        if (state.printsChart()) {
            ChartStateDelegate chartState = state.getChartState();
            style = "ChartReportTitle";
            // Title height 30, chart offset 10, chart height 300 and vertical padding 20 give a
            // band height of 30 + 10 + 300 + 20 = 360.
            bandHeight += chartState.getOffsetY() + chartState.getChartHeight() + chartState.getVerticalChartPadding();
            width = state.getTitleWidthForJRXML() + chartState.getHorizontalChartPadding();
        }
        JRDesignBand title = new JRDesignBand();
        title.setHeight(bandHeight);
        title.setSplitType(SplitTypeEnum.STRETCH);
        // When only a chart prints, the band is returned empty so that addChart can add the chart.
        if (state.hasTitle()) {
            JRDesignTextField textField = new JRDesignTextField();
            if (style != null) {
                textField.setStyleNameReference(style);
            }
            textField.setX(0);
            textField.setY(0);
            textField.setWidth(width);
            textField.setHeight(titleHeight);
            textField.setKey("staticText");
            textField.setHorizontalTextAlign(HorizontalTextAlignEnum.CENTER);
            // The title is stored as an escaped Java string literal, so quotes and backslashes in
            // it are printed as-is instead of being evaluated.
            textField.setExpression(new JRDesignExpression("\"" + JRStringUtil.escapeJavaStringLiteral(state.getTitle()) + "\""));
            textField.setStretchWithOverflow(true);

            title.addElement(textField);
        }
        return title;
    }

    /**
     * Fills the frame of the column header band with one header per column, placed left to right
     * by accumulated width.
     */
    protected void addColumnHeader() {
        JRDesignBand colHeader = getColumnHeaderSection();
        // getColumnHeaderSection places the frame as element 0, and this cast relies on that.
        JRDesignFrame frame = (JRDesignFrame) colHeader.getElements()[0];

        int x = 0;
        for (int i = 0; i < state.getColumns().size(); i++) {
            AdhocColumn col = state.getColumns().get(i);
            frame.addElement(getColumnHeader(col, x, col.getLabelExpressionForJRXML(true), col.getWidth()));
            x += col.getWidth();
        }
        report.setColumnHeader(colHeader);
    }

    /**
     * The column header frame carries the tagged-PDF "table start" marker; the column footer
     * carries the matching end, so the whole table between them is tagged as one table.
     */
    protected JRDesignBand getColumnHeaderSection() {
        JRDesignBand colHeader = new JRDesignBand();
        colHeader.setHeight(headerBandHeight);
        colHeader.setSplitType(SplitTypeEnum.STRETCH);
        JRDesignFrame frame = new JRDesignFrame();
        frame.setStyleNameReference("TableColumnHeaderFrameStyle");
        frame.setX(0);
        frame.setY(0);
        frame.setWidth(contentWidth);
        frame.setHeight(headerBandHeight);
        frame.getPropertiesMap().setProperty("net.sf.jasperreports.export.pdf.tag.table", "start");
        frame.getPropertiesMap().setProperty("net.sf.jasperreports.export.pdf.tag.tr", "full");
        colHeader.addElement(frame);
        return colHeader;
    }

    /**
     * The label argument is used as expression text, so it must already be valid expression
     * source, such as a quoted literal from getLabelExpressionForJRXML. Spacer columns and columns
     * without a label get an empty expression.
     */
    protected JRDesignTextField getColumnHeader(AdhocColumn col, int x, String label, int width) {
        if (isSpacer(col) || !col.hasLabel())
            label = "";
        JRDesignTextField textField = new JRDesignTextField();
        textField.setBlankWhenNull(true);
        textField.setStretchWithOverflow(true);
        textField.setStretchType(StretchTypeEnum.RELATIVE_TO_BAND_HEIGHT);
        textField.setStyleNameReference("TableColumnHeaderTextStyle");
        textField.setX(x);
        textField.setY(0);
        textField.setWidth(width);
        textField.setHeight(headerBandHeight);
        textField.getPropertiesMap().setProperty("net.sf.jasperreports.export.pdf.tag.th", "full");
        textField.setHorizontalTextAlign(HorizontalTextAlignEnum.getByName(col.getAlignment()));
        textField.setExpression(new JRDesignExpression(label));
        return textField;
    }

    /**
     * Spacer columns are identified by the type "_spacer"; they take width but show no data.
     */
    protected boolean isSpacer(AdhocColumn col) {
        return "_spacer".equals(col.getType());
    }

    /**
     * Builds one detail cell per column. Ordinary columns show their field, spacers stay blank,
     * and percent fields compute a ratio of the row's base value to a report or group sum. It
     * assumes the compiled query has a field for every non-spacer column name.
     */
    protected void addDetail() throws Exception {
        JRDesignBand detail = getDetail();
        JRDesignFrame frame = (JRDesignFrame) detail.getElements()[0];

        int x = 0;
        for (int i = 0; i < state.getColumns().size(); i++) {
            AdhocColumn col = state.getColumns().get(i);
            JRDesignTextField textField = getDetailField(x, col);
            String expression = null;
            if (!isSpacer(col)) {
                AdhocField field = compiledQuery.getFieldForName(col.getName());
                if (isPercent(field)) {
                    AdhocField baseField = (AdhocField) field.getFormulaRef().getArguments().get(0);
                    String baseVarField = getVarFieldName(baseField, "Sum");
                    String operation = field.getFormulaRef().getOperatorName();
                    // In detail rows, percent of the column parent is a flat 100.
                    if (PERCENT_COLUMN.equals(operation)) {
                        expression = getHundredPercentExpression();
                    } else if (PERCENT_TOTAL.equals(operation) || state.getGroups().isEmpty()) {
                        textField.setEvaluationTime(EvaluationTimeEnum.AUTO);
                        expression = getPercentExpression(
                                getFieldRef(baseField.getName()),
                                getVariableRef(getFieldSummaryVariableName(baseVarField, "Sum")));
                    } else if (PERCENT_ROW.equals(operation)) {
                        textField.setEvaluationTime(EvaluationTimeEnum.AUTO);
                        List<AdhocGroup> groups = state.getGroups();
                        // Percent of the row parent in detail uses the innermost group, the
                        // nearest parent of a row.
                        AdhocGroup innerGroup = groups.get(groups.size() - 1);
                        expression = getPercentExpression(
                                getFieldRef(baseField.getName()),
                                getVariableRef(getGroupFieldVariableName(innerGroup, baseVarField, "Sum")));
                    }
                } else {
                    expression = getFieldRef(col.getName());
                }
            }
            if (expression != null) {
                textField.setExpression(new JRDesignExpression(expression));
            }
            frame.addElement(textField);
            x += col.getWidth();
        }
        ((JRDesignSection) report.getDetailSection()).addBand(detail);
    }

    /**
     * Detail band and full-width frame, both sized to detailBandHeight and tagged as a PDF table
     * row.
     */
    protected JRDesignBand getDetail() {

        JRDesignBand detail = new JRDesignBand();
        detail.setHeight(detailBandHeight);
        detail.setSplitType(getBandSplitType());
        JRDesignFrame frame = new JRDesignFrame();
        frame.setStyleNameReference("TableDetailFrameStyle");
        frame.setX(0);
        frame.setY(0);
        frame.setWidth(contentWidth);
        frame.setHeight(detailBandHeight);
        frame.getPropertiesMap().setProperty("net.sf.jasperreports.export.pdf.tag.tr", "full");
        detail.addElement(frame);
        return detail;
    }

    /**
     * A zero-height column footer whose only purpose is to carry the tagged-PDF "table end" marker
     * that matches the start in the column header.
     */
    protected void addColumnFooter() {
        JRDesignBand colFooter = new JRDesignBand();
        colFooter.setHeight(0);
        colFooter.setSplitType(SplitTypeEnum.STRETCH);
        JRDesignFrame frame = new JRDesignFrame();
        frame.setStyleNameReference("TableColumnFooterFrameStyle");
        frame.setX(0);
        frame.setY(0);
        frame.setWidth(contentWidth);
        frame.setHeight(0);
        frame.getPropertiesMap().setProperty("net.sf.jasperreports.export.pdf.tag.table", "end");
        colFooter.addElement(frame);
        report.setColumnFooter(colFooter);
    }

    /**
     * Report-level summary variable name for a column, such as "s_Sum_sales".
     */
    protected String getColumnSummaryVariableName(AdhocColumn column) {
        return getFieldSummaryVariableName(column.getUniqueName(), compiledQuery.getAggregateFunction(column));
    }

    /**
     * Adds a chart to the existing title band. It takes the chart type from chartTypeTags, fonts
     * and colors from theme styles, and the title text from the chart state, then sets the
     * dataset, plot and optional legend. The theme must define the "ChartTitle" and "ChartContext"
     * styles, and the "ChartLegend" style when a legend shows.
     */
    protected void addChart() throws Exception {
        Byte chartType = chartTypeTags.get(state.getChartState().getDetailedChartType());
        JRStyle chartTitleFont = report.getStylesMap().get("ChartTitle");
        JRStyle chartContextStyle = report.getStylesMap().get("ChartContext");
        // A filled background uses the "ChartContext" style's back color; otherwise the chart
        // background is white.
        Color chartBackColor = state.getChartState().getBackgroundFilled() ? chartContextStyle.getBackcolor() : Color.white;
        JRDesignChart chart = new JRDesignChart(report, chartType);
        chart.setShowLegend(state.getChartState().getDisplayLegend());
        // Report evaluation makes the chart render once all rows have been read, so its dataset
        // holds every group.
        chart.setEvaluationTime(EvaluationTimeEnum.REPORT);
        chart.setHyperlinkTarget(HyperlinkTargetEnum.SELF);
        chart.setTheme("default");

        chart.setMode(ModeEnum.OPAQUE);
        // The chart sits 5 units in from the state's offsets and below the title text: offset 10
        // and title height 30 put it at y = 45.
        chart.setX(state.getChartState().getOffsetX() + 5);
        chart.setY(state.getChartState().getOffsetY() + titleHeight + 5);
        chart.setWidth(state.getChartState().getChartWidth());
        chart.setHeight(state.getChartState().getChartHeight());
        chart.setKey("element-1");
        chart.setBackcolor(chartBackColor);
        chart.setTitleColor(chartTitleFont.getForecolor());
        JRDesignFont titleFont = new JRDesignFont(null);
        titleFont.setFontName(chartTitleFont.getFontName());
        titleFont.setPdfFontName(chartTitleFont.getPdfFontName());
        titleFont.setFontSize(chartTitleFont.getFontsize());

        titleFont.setBold(chartTitleFont.isBold());
        titleFont.setItalic(false);
        titleFont.setUnderline(false);
        titleFont.setStrikeThrough(false);
        titleFont.setPdfEmbedded(false);
        titleFont.setPdfEncoding("Cp1252");
        chart.setTitleFont(titleFont);
        chart.setTitleExpression(new JRDesignExpression("\"" + JRStringUtil.escapeJavaStringLiteral(state.getChartState().getChartTitle()) + "\""));

        // A gradient direction is passed as a chart property only when a gradient is selected.
        if (state.getChartState().getGradientEnum() != ChartGradient.NONE) {
            chart.getPropertiesMap().setProperty("com.brirenex.ji.adhoc.jr.chart.background.gradient.direction", state.getChartState().getGradient());
        }
        // The dataset is set before the plot because both follow the data type the state reports;
        // the legend is styled only when shown.
        setDataSet(chart);
        setChartPlot(chart);
        if (state.getChartState().getDisplayLegend()) {
            setLegend(chart);
        }
        chart.setHyperlinkTooltipExpression(new JRDesignExpression("\"" + "Chart" + "\""));
        ((JRDesignBand) report.getTitle()).addElement(chart);
    }

    /**
     * Picks dataset and customizer class by data type: pie first, then XY, then time series, and
     * category for everything else. The dataset cast in each setter must match the chart type
     * passed to the constructor.
     */
    protected void setDataSet(JRDesignChart chart) throws Exception {
        if (isPieChart()) {
            chart.setCustomizerClass("com.brirenex.ji.adhoc.jr.PieChartCustomizer");
            setPieDataset(chart);
        } else if (state.getChartState().isXYDataType()) {
            chart.setCustomizerClass("com.brirenex.ji.adhoc.jr.XYSeriesChartCustomizer");
            setXYDataset(chart);
        } else if (state.getChartState().isTimeSeriesDataType()) {
            chart.setCustomizerClass("com.brirenex.ji.adhoc.jr.TimeSeriesChartCustomizer");
            setTimeSeriesDataset(chart);
        } else {
            chart.setCustomizerClass("com.brirenex.ji.adhoc.jr.CategoryChartCustomizer");
            setChartCategoryDataset(chart);
        }
    }

    /**
     * Chart families are identified by the state's chart type codes, such as "2_pie" or "1_bar".
     */
    protected boolean isPieChart() {
        return "2_pie".equals(state.getChartState().getChartType());
    }

    protected boolean isBarChart() {
        return "1_bar".equals(state.getChartState().getChartType());
    }

    protected boolean isLineChart() {
        return "3_line".equals(state.getChartState().getChartType());
    }

    protected boolean isAreaChart() {
        return "4_area".equals(state.getChartState().getChartType());
    }

    /**
     * Fills the pie dataset from the first valid measure grouped by the chart group. Key, value,
     * label and tooltip are all built from the group field and the measure's chart variable.
     */
    protected void setPieDataset(JRDesignChart chart) throws Exception {
        JRDesignPieDataset dataset = (JRDesignPieDataset) chart.getDataset();
        String measureExpression;
        AdhocColumn thisMeasure = state.getFirstValidMeasure();
        // FIELD AGGREGATE FORMULA HANDLING
        AdhocField field = null;
        if (!isAverageSQL(thisMeasure))
            field = compiledQuery.getAggregatedField(thisMeasure);
        // A plain measure reads the variable from addChartMeasureVariables with index 0, for
        // example "$V{sales0}", which assumes the first valid measure sits first in the iterated
        // list.
        if (field == null || !isPercent(field)) {
            // SIMPLE MEASURES HANDLING
            measureExpression = getVariableRef(thisMeasure.getName() + "0");
        } else {
            String operation = field.getFormulaRef().getOperatorName();
            if (PERCENT_COLUMN.equals(operation)) {
                measureExpression = getHundredPercentExpression();
            } else {
                // For percent measures other than percent of column, the slice value is the base
                // field's group sum. Properties ask the pie customizer to compute percentages, and
                // carry the mask and legend flag it needs.
                chart.getPropertiesMap().setProperty("com.brirenex.ji.adhoc.jr.compute.percentages", "true");
                chart.getPropertiesMap().setProperty("com.brirenex.ji.adhoc.jr.measure.mask", thisMeasure.getFunctionMask());
                chart.getPropertiesMap().setProperty("com.brirenex.ji.adhoc.jr.display.legend", String.valueOf(state.getChartState().getDisplayLegend()));
                AdhocField baseField = (AdhocField) field.getFormulaRef().getArguments().get(0);
                String baseMeasureVar = getChartFieldGroupVarName(state.getGroup(), baseField, "Sum");
                measureExpression = getVariableRef(baseMeasureVar);
            }
        }

        // The tooltip and label show the measure formatted with its function mask and type for the
        // report locale and time zone.
        String formattedMeasureExpr = "AdhocEngineServiceImpl.getInstance().formatValue(" + measureExpression
                + ", " + getJavaStringOrNull(thisMeasure.getFunctionMask()) + ",\"" + thisMeasure.getFunctionType(true) + "\", $P{REPORT_LOCALE}, $P{REPORT_TIME_ZONE})";

        // section label built from the group value and the formatted measure
        String labelExpr = "com.brirenex.ji.adhoc.AdhocFormatHelper.buildPieLabel("
                + getFieldRef(state.getGroup().getName()) + ","
                + formattedMeasureExpr + ","
                + state.getChartState().getDisplayLegend() + ", "
                + getJavaStringOrNull(state.getGroup().getMask())
                + ", $P{REPORT_LOCALE}, $P{REPORT_TIME_ZONE} )";
        // Text groups use the field directly, with null turned into an empty key. Numeric and date
        // groups are turned into strings by concatenation.
        if (!state.getGroup().isNumeric() && !state.getGroup().isDate())
            dataset.setKeyExpression(new JRDesignExpression(getFieldRef(state.getGroup().getName()) + " == null ? \"\" : " + getFieldRef(state.getGroup().getName())));
        else
            dataset.setKeyExpression(new JRDesignExpression(getFieldRef(state.getGroup().getName()) + " + \"\""));
        dataset.setValueExpression(new JRDesignExpression(measureExpression));
        dataset.setLabelExpression(new JRDesignExpression(labelExpr));
        // The tooltip appears on each pie section through the section hyperlink.
        JRDesignHyperlink sectionHyperlink = new JRDesignHyperlink();
        sectionHyperlink.setHyperlinkTooltipExpression(new JRDesignExpression(formattedMeasureExpr));
        dataset.setSectionHyperlink(sectionHyperlink);
    }

    /**
     * Returns the name addChartFieldGroupCalculation would give the group variable for a field,
     * without declaring it. A matching valid measure gives "<column><validIndex>", anything else
     * "<group>_s_<func>_<name>".
     */
    protected String getChartFieldGroupVarName(AdhocGroup group, AdhocField field, String aggFunction) {
        String varName;
        AdhocColumn column = dataStrategy.getColumnForField(field.getName());
        if (column != null && column.hasFunction() && equals(compiledQuery.getAggregateFunction(column), aggFunction)) {
            int validIdx = getValidMeasureIndex(column);
            if (validIdx >= 0)
                varName = column.getName() + validIdx;
            else
                varName = getGroupFieldVariableName(group, column.getUniqueName(), compiledQuery.getAggregateFunction(column));
        } else {
            varName = getGroupFieldVariableName(group, field.getName(), aggFunction);
        }
        return varName;
    }

    /**
     * Configures the plot: 3D pie depth, lines and points on line-style plots, common settings in
     * setPlot, and then axis labels and formats for XY, time series or category plots. Pie plots
     * get no axis settings.
     */
    protected void setChartPlot(JRDesignChart chart) {
        if (isPieChart() && state.getChartState().isThreeD()) {
            JRDesignPie3DPlot piePlot = (JRDesignPie3DPlot) chart.getPlot();
            piePlot.setDepthFactor(state.getChartState().isThreeD() ? 0.05d : 0d);
            piePlot.setCircular(true);
        } else {
            JRChartPlot chartPlot = chart.getPlot();
            JRCommonLinePlot commonLinePlot = chartPlot instanceof JRCommonLinePlot ? (JRCommonLinePlot) chartPlot : null;
            if (commonLinePlot != null) {
                // Lines and points are set only when the renderer supports them, so unsupported
                // renderers keep the plot's defaults.
                if (state.getChartState().getChartRenderer().canHaveLines()) {
                    commonLinePlot.setShowLines(state.getChartState().getHasLines());
                }
                if (state.getChartState().getChartRenderer().canHavePoints()) {
                    commonLinePlot.setShowShapes(state.getChartState().getHasPoints());
                }
            }
        }

        setPlot(chart.getPlot());

        // Each cast must match the plot type created for the chart type byte, so the data type
        // checks here mirror those in setDataSet.
        if (state.getChartState().isXYDataType()) {
            JRDesignScatterPlot chartPlot = (JRDesignScatterPlot) chart.getPlot();
            chartPlot.setXAxisFormat(getCategoryAxisFormats());
            chartPlot.setXAxisLabelExpression(getXAxisLabelExpression());
            chartPlot.setYAxisLabelExpression(getYAxisLabelExpression());
            chartPlot.setYAxisFormat(getYAxisFormats());

        } else if (state.getChartState().isTimeSeriesDataType()) {
            JRDesignTimeSeriesPlot chartPlot = (JRDesignTimeSeriesPlot) chart.getPlot();

            chartPlot.setTimeAxisFormat(getCategoryAxisFormats());
            chartPlot.setTimeAxisLabelExpression(getTimeAxisLabelExpression());
            chartPlot.setValueAxisLabelExpression(getValueLabelExpression());
            chartPlot.setValueAxisFormat(getValueAxisFormats());

        } else if (!isPieChart()) {
            JRDesignCategoryPlot categoryPlot = (JRDesignCategoryPlot) chart.getPlot();
            categoryPlot.setCategoryAxisLabelExpression(getCategoryLabelExpression());
            categoryPlot.setCategoryAxisFormat(getCategoryAxisFormats());
            categoryPlot.setValueAxisLabelExpression(getValueLabelExpression());
            categoryPlot.setValueAxisFormat(getValueAxisFormats());
        }
    }

    /**
     * Axis label helpers return null to hide a label. X and time axes use the group label, and Y
     * and value axes use the first legend label when exactly one measure is charted.
     */
    protected JRDesignExpression getXAxisLabelExpression() {
        if (state.getChartState().getDisplayXAxisLabel())
            return new JRDesignExpression(state.getGroup().getLabelExpressionForJRXML(false));
        return null;
    }

    protected JRDesignExpression getYAxisLabelExpression() {
        if (state.getChartState().getDisplayYAxisLabel() && state.hasExactlyOneMeasure())
            return new JRDesignExpression(state.getChartState().getLegendLabelExpressionForJRXMLAtIndex(0));
        return null;
    }

    protected JRDesignExpression getTimeAxisLabelExpression() {
        if (state.getChartState().getDisplayXAxisLabel())
            return new JRDesignExpression(state.getGroup().getLabelExpressionForJRXML(false));
        return null;
    }

    protected JRDesignExpression getValueLabelExpression() {
        // A value axis label appears only for non-pie charts with one measure, because several
        // measures would need several labels.
        if (!isPieChart() && state.getChartState().getDisplayYAxisLabel() && state.hasExactlyOneMeasure())
            return new JRDesignExpression(state.getChartState().getLegendLabelExpressionForJRXMLAtIndex(0));
        return null;
    }

    protected JRDesignExpression getCategoryLabelExpression() {
        if (!isPieChart() && state.getChartState().getDisplayXAxisLabel())
            return new JRDesignExpression(state.getGroup().getLabelExpressionForJRXML(false));
        return null;
    }

    /**
     * Builds the Y axis format for scatter plots from the "ChartValueAxisLabelFormat" and
     * "ChartValueAxisTickFormat" theme styles. Tick labels use the first valid measure's plain
     * mask.
     */
    protected JRAxisFormat getYAxisFormats() {
        JRAxisFormat yAxisFormat = new JRAxisFormat();
        JRStyle valueLabelFormat = report.getStylesMap().get("ChartValueAxisLabelFormat");
        JRStyle valueTickFormat = report.getStylesMap().get("ChartValueAxisTickFormat");

        yAxisFormat.setLabelColor(valueLabelFormat.getForecolor());
        yAxisFormat.setTickLabelMask(state.getFirstValidMeasure().getMask());
        yAxisFormat.setTickLabelColor(valueTickFormat.getForecolor());

        JRDesignFont labelFont = new JRDesignFont(null);
        labelFont.setFontName(valueLabelFormat.getFontName());
        labelFont.setPdfFontName(valueLabelFormat.getPdfFontName());
        labelFont.setFontSize(valueLabelFormat.getFontsize());
        labelFont.setBold(valueLabelFormat.isBold());
        labelFont.setItalic(false);
        labelFont.setUnderline(false);
        labelFont.setStrikeThrough(false);
        labelFont.setPdfEmbedded(false);
        labelFont.setPdfEncoding("Cp1252");
        yAxisFormat.setLabelFont(labelFont);

        JRDesignFont tickLabelFont = new JRDesignFont(null);
        tickLabelFont.setFontName(valueTickFormat.getFontName());
        tickLabelFont.setPdfFontName(valueTickFormat.getPdfFontName());
        tickLabelFont.setFontSize(valueTickFormat.getFontsize());
        tickLabelFont.setBold(valueTickFormat.isBold());
        tickLabelFont.setItalic(false);
        tickLabelFont.setUnderline(false);
        tickLabelFont.setStrikeThrough(false);
        tickLabelFont.setPdfEmbedded(false);
        tickLabelFont.setPdfEncoding("Cp1252");
        yAxisFormat.setTickLabelFont(tickLabelFont);

        return yAxisFormat;
    }

    protected JRAxisFormat getValueAxisFormats() {
        // Summary-based renderers show aggregated values, so ticks use the function mask; other
        // renderers use the plain value mask. Pie charts have no value axis and get null.
        String mask = state.getChartState().getChartRenderer().useSummaries() ? state.getFirstValidMeasure().getFunctionMask() : state.getFirstValidMeasure().getMask();
        if (!isPieChart()) {
            JRAxisFormat valueAxisFormat = new JRAxisFormat();
            JRStyle valueLabelFormat = report.getStylesMap().get("ChartValueAxisLabelFormat");
            JRStyle valueTickFormat = report.getStylesMap().get("ChartValueAxisTickFormat");

            valueAxisFormat.setLabelColor(valueLabelFormat.getForecolor());
            valueAxisFormat.setTickLabelMask(mask);
            valueAxisFormat.setTickLabelColor(valueTickFormat.getForecolor());

            JRDesignFont labelFont = new JRDesignFont(null);
            labelFont.setFontName(valueLabelFormat.getFontName());
            labelFont.setPdfFontName(valueLabelFormat.getPdfFontName());
            labelFont.setFontSize(valueLabelFormat.getFontsize());
            labelFont.setBold(valueLabelFormat.isBold());
            labelFont.setItalic(false);
            labelFont.setUnderline(false);
            labelFont.setStrikeThrough(false);
            labelFont.setPdfEmbedded(false);
            labelFont.setPdfEncoding("Cp1252");
            valueAxisFormat.setLabelFont(labelFont);

            JRDesignFont tickLabelFont = new JRDesignFont(null);
            tickLabelFont.setFontName(valueTickFormat.getFontName());
            tickLabelFont.setPdfFontName(valueTickFormat.getPdfFontName());
            tickLabelFont.setFontSize(valueTickFormat.getFontsize());
            tickLabelFont.setBold(valueTickFormat.isBold());
            tickLabelFont.setItalic(false);
            tickLabelFont.setUnderline(false);
            tickLabelFont.setStrikeThrough(false);
            tickLabelFont.setPdfEmbedded(false);
            tickLabelFont.setPdfEncoding("Cp1252");
            valueAxisFormat.setTickLabelFont(tickLabelFont);

            return valueAxisFormat;
        }
        return null;
    }

    /**
     * Builds category axis label and tick fonts from the "ChartCategoryAxisLabelFormat" and
     * "ChartCategoryAxisTickFormat" theme styles. There is no tick mask, and pie charts get null.
     */
    protected JRAxisFormat getCategoryAxisFormats() {
        if (!isPieChart()) {
            JRAxisFormat categoryAxisFormat = new JRAxisFormat();
            JRStyle categoryLabelFormat = report.getStylesMap().get("ChartCategoryAxisLabelFormat");
            JRStyle categoryTickFormat = report.getStylesMap().get("ChartCategoryAxisTickFormat");

            categoryAxisFormat.setLabelColor(categoryLabelFormat.getForecolor());
            categoryAxisFormat.setTickLabelColor(categoryTickFormat.getForecolor());

            JRDesignFont labelFont = new JRDesignFont(null);
            labelFont.setFontName(categoryLabelFormat.getFontName());
            labelFont.setPdfFontName(categoryLabelFormat.getPdfFontName());
            labelFont.setFontSize(categoryLabelFormat.getFontsize());
            labelFont.setBold(categoryLabelFormat.isBold());
            labelFont.setItalic(false);
            labelFont.setUnderline(false);
            labelFont.setStrikeThrough(false);
            labelFont.setPdfEmbedded(false);
            labelFont.setPdfEncoding("Cp1252");
            categoryAxisFormat.setLabelFont(labelFont);

            JRDesignFont tickLabelFont = new JRDesignFont(null);
            tickLabelFont.setFontName(categoryTickFormat.getFontName());
            tickLabelFont.setPdfFontName(categoryTickFormat.getPdfFontName());
            tickLabelFont.setFontSize(categoryTickFormat.getFontsize());
            tickLabelFont.setBold(categoryTickFormat.isBold());
            tickLabelFont.setItalic(false);
            tickLabelFont.setUnderline(false);
            tickLabelFont.setStrikeThrough(false);
            tickLabelFont.setPdfEmbedded(false);
            tickLabelFont.setPdfEncoding("Cp1252");
            categoryAxisFormat.setTickLabelFont(tickLabelFont);
            return categoryAxisFormat;
        }
        return null;
    }

    /**
     * Sets plot settings shared by all chart types, then series colors. Pie labels rotate 135
     * degrees; other charts rotate labels -45, have a transparent background, set orientation for
     * bar charts, and draw non-stacked areas half transparent so that overlapping series stay
     * visible.
     */
    protected void setPlot(JRChartPlot plot) {
        if (isPieChart()) {
            plot.setLabelRotation(135.0d);
        } else {
            if (isBarChart()) {
                plot.setOrientation(state.getChartState().getIsVertical() ? PlotOrientationEnum.VERTICAL : PlotOrientationEnum.HORIZONTAL);
            }
            if (isAreaChart() && !state.getChartState().isStacked()) {
                plot.setForegroundAlpha(0.5f);
            }
            plot.setLabelRotation(-45.0d);
            plot.setBackgroundAlpha(0f);
        }
        // Every style whose name starts with "ChartSeriesColor" adds a series color with its back
        // color. The series index is the style's position in the whole style list, not a count of
        // matching styles.
        int i = 0;
        for (JRStyle style : report.getStylesList()) {
            if (style.getName().startsWith("ChartSeriesColor")) {
                plot.addSeriesColor(new JRBaseChartPlot.JRBaseSeriesColor(i, style.getBackcolor()));
            }
            i++;
        }
    }

    /**
     * Adds one XY series per valid measure: the legend label as series key, the group field as X
     * and the measure's variable as Y. Series indices count valid measures only, matching the
     * legend label index.
     */
    protected void setXYDataset(JRDesignChart chart) throws Exception {
        JRDesignXyDataset dataset = (JRDesignXyDataset) chart.getDataset();
        int validMeasureIndex = -1;
        for (int i = 0; i < state.getMeasures().size(); i++) {
            AdhocColumn measure = state.getMeasure(i);
            if (state.isValidMeasure(measure)) {
                validMeasureIndex++;
                String legendLabel = state.getChartState().getLegendLabelExpressionForJRXMLAtIndex(validMeasureIndex);
                String measureExpression;
                // FIELD AGGREGATE FORMULA HANDLING
                AdhocField field = null;
                if (!isAverageSQL(measure))
                    field = compiledQuery.getAggregatedField(measure);
                if (field == null || !isPercent(field)) {
                    // SIMPLE MEASURES HANDLING
                    measureExpression = getVariableRef(measure.getName());
                } else {
                    String operation = field.getFormulaRef().getOperatorName();
                    if (PERCENT_COLUMN.equals(operation)) {
                        measureExpression = getHundredPercentExpression();
                    } else {
                        // Percent measures other than percent of column keep their raw value and
                        // flag the series by index, so the customizer converts them to
                        // percentages.
                        chart.getPropertiesMap().setProperty("com.brirenex.ji.adhoc.jr.compute.percentages.series." + validMeasureIndex, "true");
                        measureExpression = getVariableRef(measure.getName());
                    }
                }
                JRDesignXySeries xySeries = new JRDesignXySeries();
                xySeries.setSeriesExpression(new JRDesignExpression(legendLabel));
                xySeries.setXValueExpression(new JRDesignExpression(getFieldRef(state.getGroup().getName())));
                xySeries.setYValueExpression(new JRDesignExpression(measureExpression));
                dataset.addXySeries(xySeries);
            }
        }
    }

    //TIME_SERIES
    protected void setTimeSeriesDataset(JRDesignChart chart) throws Exception {
        // Same shape as the XY dataset, with the group field as the time period of each point and
        // one time series per valid measure.
        JRDesignTimeSeriesDataset dataset = (JRDesignTimeSeriesDataset) chart.getDataset();
        int validMeasureIndex = -1;
        for (int i = 0; i < state.getMeasures().size(); i++) {
            AdhocColumn measure = state.getMeasure(i);
            if (state.isValidMeasure(measure)) {
                validMeasureIndex++;
                String legendLabel = state.getChartState().getLegendLabelExpressionForJRXMLAtIndex(validMeasureIndex);
                String measureExpression;
                // FIELD AGGREGATE FORMULA HANDLING
                AdhocField field = null;
                if (!isAverageSQL(measure))
                    field = compiledQuery.getAggregatedField(measure);
                if (field == null || !isPercent(field)) {
                    // SIMPLE MEASURES HANDLING
                    measureExpression = getVariableRef(measure.getName());
                } else {
                    String operation = field.getFormulaRef().getOperatorName();
                    if (PERCENT_COLUMN.equals(operation)) {
                        measureExpression = getHundredPercentExpression();
                    } else {
                        chart.getPropertiesMap().setProperty("com.brirenex.ji.adhoc.jr.compute.percentages.series." + validMeasureIndex, "true");
                        measureExpression = getVariableRef(measure.getName());
                    }
                }
                JRDesignTimeSeries timeSeries = new JRDesignTimeSeries();
                timeSeries.setSeriesExpression(new JRDesignExpression(legendLabel));
                timeSeries.setTimePeriodExpression(new JRDesignExpression(getFieldRef(state.getGroup().getName())));
                timeSeries.setValueExpression(new JRDesignExpression(measureExpression));
                dataset.addTimeSeries(timeSeries);
            }
        }
    }

    /**
     * Adds one category series per valid measure. The category is the formatted group value, the
     * value is the measure's variable, and each item carries a tooltip with the formatted value.
     */
    protected void setChartCategoryDataset(JRDesignChart chart) throws Exception {
        JRDesignCategoryDataset dataset = (JRDesignCategoryDataset) chart.getDataset();
        String formattedGroupExpr = "AdhocEngineServiceImpl.getInstance().formatValue(" +
                getFieldRef(state.getGroup().getName()) + ", " +
                getJavaStringOrNull(state.getGroup().getMask()) + "," +
                "\"" + state.getGroup().getType() + "\", " +
                "$P{REPORT_LOCALE}, $P{REPORT_TIME_ZONE})";
        int validMeasureIndex = -1;
        for (int i = 0; i < state.getMeasures().size(); i++) {
            AdhocColumn measure = state.getMeasure(i);
            if (state.isValidMeasure(measure)) {
                validMeasureIndex++;
                String legendLabel = state.getChartState().getLegendLabelExpressionForJRXMLAtIndex(validMeasureIndex);
                String measureExpression;
                // FIELD AGGREGATE FORMULA HANDLING
                AdhocField field = null;
                if (!isAverageSQL(measure))
                    field = compiledQuery.getAggregatedField(measure);
                // Plain measures read "$V{<name><validIndex>}", which lines up with
                // addChartMeasureVariables only when the iterated list and the valid-measure order
                // agree, as with the summary renderer's valid-measure list.
                if (field == null || !isPercent(field)) {
                    // SIMPLE MEASURES HANDLING
                    measureExpression = getVariableRef(measure.getName() + validMeasureIndex);
                } else {
                    String operation = field.getFormulaRef().getOperatorName();
                    if (PERCENT_COLUMN.equals(operation)) {
                        measureExpression = getHundredPercentExpression();
                    } else {
                        // Percent series take the base field's group sum and are flagged for
                        // percentage conversion by the customizer.
                        chart.getPropertiesMap().setProperty("com.brirenex.ji.adhoc.jr.compute.percentages.series." + validMeasureIndex, "true");
                        AdhocField baseField = (AdhocField) field.getFormulaRef().getArguments().get(0);
                        String baseMeasureVar = getChartFieldGroupVarName(state.getGroup(), baseField, "Sum");
                        measureExpression = getVariableRef(baseMeasureVar);
                    }
                }
                String formattedMeasureExpr = "AdhocEngineServiceImpl.getInstance().formatValue(" + measureExpression
                        + ", " + getJavaStringOrNull(measure.getFunctionMask()) + ",\"" + measure.getFunctionType(true) + "\", $P{REPORT_LOCALE}, $P{REPORT_TIME_ZONE})";

                JRDesignCategorySeries categorySeries = new JRDesignCategorySeries();
                categorySeries.setSeriesExpression(new JRDesignExpression(legendLabel));
                categorySeries.setCategoryExpression(new JRDesignExpression(formattedGroupExpr));
                categorySeries.setValueExpression(new JRDesignExpression(measureExpression));

                JRDesignHyperlink hyperlink = new JRDesignHyperlink();
                hyperlink.setHyperlinkTooltipExpression(new JRDesignExpression(formattedMeasureExpr));
                categorySeries.setItemHyperlink(hyperlink);

                dataset.addCategorySeries(categorySeries);
            }
        }
    }

    /**
     * Styles the legend from the theme's "ChartLegend" style on a white background, whatever the
     * chart background is.
     */
    protected void setLegend(JRDesignChart chart) {
        Color chartBackColor = Color.white;
        JRStyle legendFormat = report.getStylesMap().get("ChartLegend");

        chart.setLegendColor(legendFormat.getForecolor());
        chart.setLegendBackgroundColor(chartBackColor);

        JRDesignFont legendFont = new JRDesignFont(null);
        legendFont.setFontName(legendFormat.getFontName());
        legendFont.setPdfFontName(legendFormat.getPdfFontName());
        legendFont.setFontSize(legendFormat.getFontsize());
        legendFont.setBold(legendFormat.isBold());
        legendFont.setItalic(false);
        legendFont.setUnderline(false);
        legendFont.setStrikeThrough(false);
        legendFont.setPdfEmbedded(false);
        legendFont.setPdfEncoding("Cp1252");
        chart.setLegendFont(legendFont);
    }

    /**
     * Add the given field as a measure to the given crosstab.
     *
     * @param xtab   the crosstab
     * @param field  the field
     * @param aggFunction the aggregation function
     * @param forceAggregation whether to force aggregation
     */
    protected void addAggregatedMeasure(JRDesignCrosstab xtab, AdhocField field,
                                        String aggFunction, boolean forceAggregation) throws Exception {
        // When the field maps to a column with the same aggregate, the measure is named after the
        // column's unique name and uses its types; any other field is named after itself, with a
        // result type chosen by the strategy.
        AdhocColumn column = dataStrategy.getColumnForField(field.getName());
        if (column != null && column.hasFunction() && equals(compiledQuery.getAggregateFunction(column), aggFunction)) {
            addAggregatedFieldMeasure(xtab, compiledQuery.getAggregateFieldNames(column),
                    column.getUniqueName(), compiledQuery.getAggregateFunction(column),
                    column.getType(), column.getFunctionType(), forceAggregation);
        } else {
            String[] fields = new String[1];
            fields[0] = field.getName();
            addAggregatedFieldMeasure(xtab, fields, field.getName(), aggFunction,
                    field.getType(), dataStrategy.getFieldAggregationType(field, aggFunction), forceAggregation);
        }
    }

    /**
     * Attempt to add a measure for the given field to the given crosstab.
     * If the appropriate measure already exists in the crosstab, it will not be re-added.
     *
     * @param xtab             the crosstab
     * @param fieldNames       the fields
     * @param varFieldName     the field variable name
     * @param aggFunction      the aggregation function
     * @param fieldType        the field type
     * @param functionType     the function type
     * @param forceAggregation whether to force aggregation
     */
    protected void addAggregatedFieldMeasure(JRDesignCrosstab xtab, String[] fieldNames, String varFieldName,
                                             String aggFunction, String fieldType, String functionType, boolean forceAggregation) throws Exception {
        // Grouped-query Average becomes Sum and Count measures, and strategy formula fields are
        // expanded into their operands unless aggregation is forced. Otherwise one measure named
        // "<func>_<name>", for example "Sum_sales", is added once.
        if (compiledQuery.isDoGroupQuery() && aggFunction.equals("Average"))
            addAverageAggregatedFieldMeasure(xtab, fieldNames, varFieldName, fieldType, functionType);
        else if (!forceAggregation && dataStrategy.isAggregateFirstFieldCalculation(fieldNames[0], aggFunction))
            addAggFirstMeasures(xtab, fieldNames[0], aggFunction);
        else {
            String measureName = getFieldMeasureName(varFieldName, aggFunction);
            if (xtab.getMeasureIndicesMap().containsKey(measureName))
                return;

            JRDesignCrosstabMeasure measure = new JRDesignCrosstabMeasure();
            measure.setName(measureName);
            measure.setValueClassName(functionType);
            measure.setCalculation(CalculationEnum.getByName(aggFunction));
            measure.setValueExpression(new JRDesignExpression(getFieldExpression(fieldNames[0], aggFunction, fieldType, functionType)));
            xtab.addMeasure(measure);
        }
    }

    /**
     * Attempt to add measures for the given field formula to the given crosstab.
     * If the appropriate measures already exist in the crosstab, they will not be re-added.
     *
     * @param xtab        the crosstab
     * @param fieldName   the field name
     * @param aggFunction the aggregation function
     */
    protected void addAggFirstMeasures(JRDesignCrosstab xtab, String fieldName, String aggFunction) throws Exception {
        // Expands f(a, b) into crosstab measures for a and b under the same aggregate. The formula
        // itself is applied later, in getFieldMeasureExpression.
        Formula formula = compiledQuery.getFieldForName(fieldName).getFormulaRef();
        List formulaArgs = formula.getArguments();
        AdhocField field1 = (AdhocField) formulaArgs.get(0);
        AdhocField field2 = (AdhocField) formulaArgs.get(1);
        addAggregatedMeasure(xtab, field1, aggFunction, false);
        addAggregatedMeasure(xtab, field2, aggFunction, false);
    }

    /**
     * Crosstab measure name; "Sum" and "sales" give "Sum_sales".
     */
    protected String getFieldMeasureName(String fieldName, String aggFunction) {
        return aggFunction + "_" + fieldName;
    }

    /**
     * Adds "Sum_<name>" from the sum field and "Count_<name>" from the count field, each only when
     * missing. The average is formed later from these two measures. At least two field names are
     * expected, because the loop walks the whole array of names.
     */
    protected void addAverageAggregatedFieldMeasure(JRDesignCrosstab xtab, String[] fieldNames, String varFieldName,
                                                    String fieldType, String functionType) throws JRException {
        String measureName = getFieldMeasureName(varFieldName, "Average");
        if (xtab.getMeasureIndicesMap().containsKey(measureName))
            return;

        String[] measureNames = new String[2];
        measureNames[0] = getFieldMeasureName(varFieldName, "Sum");
        measureNames[1] = getFieldMeasureName(varFieldName, "Count");
        for (int i = 0; i < fieldNames.length; i++) {
            if (!xtab.getMeasureIndicesMap().containsKey(measureNames[i])) {
                JRDesignCrosstabMeasure measure = new JRDesignCrosstabMeasure();
                measure.setName(measureNames[i]);
                measure.setValueClassName(functionType);
                measure.setCalculation(CalculationEnum.SUM);
                measure.setValueExpression(new JRDesignExpression(
                        getFieldExpression(fieldNames[i], "Average", fieldType, functionType)));
                xtab.addMeasure(measure);
            }
        }
    }

    /**
     * Adds crosstab measures for a column from its aggregate fields, function and types, without
     * forced aggregation.
     */
    protected void addMeasure(JRDesignCrosstab xtab, AdhocColumn measure) throws Exception {
        addAggregatedFieldMeasure(xtab, compiledQuery.getAggregateFieldNames(measure),
                measure.getUniqueName(), compiledQuery.getAggregateFunction(measure),
                measure.getType(), measure.getFunctionType(),false);
    }

    /**
     * Builds the cell expression for a measure at a given total level. Index 0 is the outermost
     * group and -1 the innermost; the other values the code handles are positions in the state's
     * group lists. Percent measures divide the base "Sum_" measure by a crosstab total variable
     * "<measure>_<group>_ALL" for the enclosing group.
     */
    protected String getMeasureValueExpression(int stateRowGroup, int stateColumnGroup, AdhocColumn measure) throws Exception {
        String expression = null;
        AdhocField field = null;
        if (!isAverageSQL(measure))
            field = compiledQuery.getAggregatedField(measure);
        if (field == null || !isPercent(field)) {
            // SIMPLE MEASURES HANDLING
            expression = getMeasureExpression(measure);
        } else {
            AdhocField baseField = (AdhocField) field.getFormulaRef().getArguments().get(0);
            String baseVarField = getVarFieldName(baseField, "Sum");
            String measureName = getFieldMeasureName(baseVarField, "Sum");
            String operation = field.getFormulaRef().getOperatorName();
            List<AdhocGroup> rowGroups = state.getCrosstabState().getRowGroups();
            List<AdhocGroup> colGroups = state.getCrosstabState().getColumnGroups();
            if (PERCENT_COLUMN.equals(operation)) {
                // At the outermost column total there is no parent, so percent of column is 100.
                if (stateColumnGroup == 0) {
                    expression = getHundredPercentExpression();
                } else {
                    // -1 stands for the innermost level, whose parent is the last column group.
                    // Otherwise the parent is the group one level out: level 2 of [year, quarter,
                    // month] divides by the quarter total.
                    int enclosingGroupIdx = (stateColumnGroup == -1 ? colGroups.size() - 1 : stateColumnGroup - 1);
                    String enclosingGroup = colGroups.get(enclosingGroupIdx).getUniqueName();
                    expression = getPercentExpression(
                            getVariableRef(measureName),
                            getVariableRef(measureName + "_" + enclosingGroup + "_ALL"));
                }
            } else if (PERCENT_ROW.equals(operation)) {
                if (stateRowGroup == 0) {
                    expression = getHundredPercentExpression();
                } else {
                    int enclosingGroupIdx = (stateRowGroup == -1 ? rowGroups.size() - 1 : stateRowGroup - 1);
                    String enclosingGroup = rowGroups.get(enclosingGroupIdx).getUniqueName();
                    expression = getPercentExpression(
                            getVariableRef(measureName),
                            getVariableRef(measureName + "_" + enclosingGroup + "_ALL"));
                }
            } else if (PERCENT_TOTAL.equals(operation)) {
                // Percent of total divides by the grand total across the first row and first
                // column groups. At the grand total cell itself it is 100.
                if (stateRowGroup == 0 && stateColumnGroup == 0) {
                    expression = getHundredPercentExpression();
                } else {
                    String fistRowGroup = rowGroups.get(0).getUniqueName();
                    String fistColGroup = colGroups.get(0).getUniqueName();
                    expression = getPercentExpression(
                            getVariableRef(measureName),
                            getVariableRef(measureName + "_" + fistRowGroup + "_" + fistColGroup + "_ALL"));
                }
            }
        }
        return expression;
    }

    /**
     * Cell expression for a plain measure, built from its aggregate field names, unique name,
     * function and result type.
     */
    protected String getMeasureExpression(AdhocColumn measure) throws Exception {
        return getFieldMeasureExpression(compiledQuery.getAggregateFieldNames(measure),
                measure.getUniqueName(), compiledQuery.getAggregateFunction(measure),
                measure.getFunctionType());
    }

    /**
     * Returns a grouped-query Average as a guarded ratio, and a strategy formula field as the
     * formula applied to its two operand expressions, which may nest. Anything else is a reference
     * to the "<func>_<name>" measure variable.
     */
    protected String getFieldMeasureExpression(String[] fieldNames, String varFieldName, String aggFunction, String functionType) throws Exception {
        String expression;
        if (compiledQuery.isDoGroupQuery() && aggFunction.equals("Average"))
            return getAverageFieldMeasureExpression(fieldNames, varFieldName, functionType);
        else if (dataStrategy.isAggregateFirstFieldCalculation(fieldNames[0], aggFunction)) {
            AdhocField field = compiledQuery.getFieldForName(fieldNames[0]);
            Formula formula = field.getFormulaRef();
            List formulaArgs = formula.getArguments();
            AdhocField field1 = (AdhocField) formulaArgs.get(0);
            AdhocField field2 = (AdhocField) formulaArgs.get(1);

            String[] fieldList1 = new String[1];
            fieldList1[0] = field1.getName();
            // Operand names and types are resolved the same way as when their measures were added,
            // so the references match the measures declared by addAggFirstMeasures.
            String expr1 = getFieldMeasureExpression(fieldList1, getAggregateFieldVarName(field1.getName(), aggFunction),
                    aggFunction, getAggregateFieldFunctionType(field1, aggFunction));
            String[] fieldList2 = new String[1];
            fieldList2[0] = field2.getName();
            String expr2 = getFieldMeasureExpression(fieldList2, getAggregateFieldVarName(field2.getName(), aggFunction),
                    aggFunction, getAggregateFieldFunctionType(field2, aggFunction));
            expression = divideExpression(field.getName(), expr1, expr2, functionType);
        } else {
            String measureVar = getFieldMeasureName(varFieldName, aggFunction);
            expression = getVariableRef(measureVar);
        }
        return expression;
    }

    /**
     * Average as sum over count, or 0 when the count is not positive; for "price" the result reads
     * ((Count_price > 0) ? (Sum_price / Count_price) : 0) with $V{} references.
     */
    protected String getAverageFieldMeasureExpression(String[] fieldNames, String varFieldName, String functionType) {
        String measureVar_SUM = getFieldMeasureName(varFieldName, "Sum");
        String measureVar_COUNT = getFieldMeasureName(varFieldName, "Count");
        String expression = "((" + getVariableRef(measureVar_COUNT) + " > 0) ? ("
                + getVariableRef(measureVar_SUM) + "/ " + getVariableRef(measureVar_COUNT) + ") : 0)";
        return expression;
    }

    /**
     * The column's unique name when the field maps to a column with the same aggregate, else the
     * field name; the same rule as getVarFieldName.
     */
    protected String getAggregateFieldVarName(String fieldName, String aggFunction) {
        String varFieldName;
        AdhocColumn column = dataStrategy.getColumnForField(fieldName);
        if (column != null && column.hasFunction() && equals(compiledQuery.getAggregateFunction(column), aggFunction))
            varFieldName = column.getUniqueName();
        else
            varFieldName = fieldName;
        return varFieldName;
    }

    /**
     * The result type matching getAggregateFieldVarName: the column's function type for a matching
     * column, else the strategy's aggregation type for the field.
     */
    protected String getAggregateFieldFunctionType(AdhocField field, String aggFunction) throws Exception {
        String functionType;
        AdhocColumn column = dataStrategy.getColumnForField(field.getName());
        if (column != null && column.hasFunction() && equals(compiledQuery.getAggregateFunction(column), aggFunction))
            functionType = column.getFunctionType();
        else
            functionType = dataStrategy.getFieldAggregationType(field, aggFunction);
        return functionType;
    }


    /**
     * XY and time series charts skip rows whose group value is null, since such a row has no X or
     * time position to plot.
     */
    protected void addXAxisNullFilterExpression() {
        if (state.getChartState().isXYDataType() || state.getChartState().isTimeSeriesDataType())
            report.setFilterExpression(new JRDesignExpression("Boolean.valueOf(" + getFieldRef(state.getGroup().getName()) + " != null)"));
    }

    /**
     * Declares the single chart group that breaks on the given expression; chart variables reset
     * on it by name.
     */
    protected void addChartGroup(String groupRef) throws JRException {
        JRDesignGroup group = new JRDesignGroup();
        group.setName(state.getGroup().getName());
        group.setExpression(new JRDesignExpression(groupRef));
        report.addGroup(group);
    }

	/* CROSSTAB */

    protected void addCrosstab() throws Exception {
        // The crosstab sits in the summary band, so it prints once after all rows have been read.
        // Its height is only a starting size, and the crosstab stretches from there.
        JRDesignBand summaryBand = new JRDesignBand();
        summaryBand.setHeight(headerBandHeight);

        JRDesignCrosstab crosstab = new JRDesignCrosstab();
        crosstab.setX(0);
        crosstab.setY(0);
        crosstab.setWidth(contentWidth);
        crosstab.setHeight(headerBandHeight);
        crosstab.setStyleNameReference("CrosstabElementStyle");

        // The row and column group counts go in as crosstab parameters, so expressions inside the
        // crosstab can read them.
        JRDesignCrosstabParameter parameter = new JRDesignCrosstabParameter();
        parameter.setName("CrosstabRowGroupsCount");
        parameter.setValueClassName(Integer.class.getName());
        parameter.setExpression(new JRDesignExpression("new Integer(" + state.getCrosstabState().getRowGroups().size() + ")"));
        crosstab.addParameter(parameter);
        parameter = new JRDesignCrosstabParameter();
        parameter.setName("CrosstabColumnGroupsCount");
        parameter.setValueClassName(Integer.class.getName());
        parameter.setExpression(new JRDesignExpression("new Integer(" + state.getCrosstabState().getColumnGroups().size() + ")"));
        crosstab.addParameter(parameter);

        // the queried data is treated as already ordered
        ((JRDesignCrosstabDataset) crosstab.getDataset()).setDataPreSorted(true);

        // Groups must exist before cells, because cells refer to total groups by name.
        addCrosstabGroups(crosstab);
        addMeasures(crosstab);
        addCrosstabCells(crosstab);

        summaryBand.addElement(crosstab);
        report.setSummary(summaryBand);
    }


    /**
     * Adds row groups and then column groups from the visible levels of each axis. A "DUMMY" group
     * stands in for an axis with no visible levels, so the crosstab always has at least one group
     * on each axis. It also works out whether the measures level is innermost, and then builds the
     * header cell.
     */
    protected void addCrosstabGroups(JRDesignCrosstab xtab) throws Exception {
        boolean measuresOnRows = false, measuresAreMostInnerGroup = false;
        int measuresLevel = -1;
        JRDesignCrosstabRowGroup rowGroup;
        JRDesignCrosstabColumnGroup columnGroup;

        int rowLevelsCount = state.getCrosstabState().getRowAxis().getVisibleLevels().size();
        if (rowLevelsCount == 0) {
            addCrosstabDummyGroup(xtab, true);
        } else {
            for (int i = 0; i < rowLevelsCount; i++) {
                AdhocQueryLevel rowLevel = (AdhocQueryLevel) state.getCrosstabState().getRowAxis().getVisibleLevels().get(i);
                boolean isMeasuresLevel = rowLevel.isMeasuresLevel();
                // The column loop does not update measuresOnRows, so a measures level found on
                // columns leaves it false and measuresLevel is then read against the column count.
                measuresOnRows = measuresOnRows || isMeasuresLevel;
                measuresLevel = isMeasuresLevel ? i : measuresLevel;
                String style = isMeasuresLevel ? "CrosstabRowMeasureHeaderTextStyle" : "CrosstabDimensionHeaderTextStyle";
                addCrosstabGroup(xtab, rowLevel, true, i == (rowLevelsCount - 1), style);
            }
        }
        int columnLevelsCount = state.getCrosstabState().getColumnAxis().getVisibleLevels().size();
        if (columnLevelsCount == 0) {
            addCrosstabDummyGroup(xtab, false);
        } else {
            for (int i = 0; i < columnLevelsCount; i++) {
                AdhocQueryLevel columnLevel = (AdhocQueryLevel) state.getCrosstabState().getColumnAxis().getVisibleLevels().get(i);
                boolean isMeasuresLevel = columnLevel.isMeasuresLevel();
                measuresLevel = isMeasuresLevel ? i : measuresLevel;
                String style = isMeasuresLevel ? "CrosstabColumnMeasureHeaderTextStyle" : "CrosstabDimensionHeaderTextStyle";
                addCrosstabGroup(xtab, columnLevel, false, i == (state.getCrosstabState().getColumnAxis().getVisibleLevels().size() - 1), style);
            }
        }
        // Measures are innermost when their level is the last one on their axis; a measures level
        // at index 1 of 2 row levels is innermost.
        measuresAreMostInnerGroup = measuresLevel == (measuresOnRows ? rowLevelsCount : columnLevelsCount) - 1;
        if (!measuresAreMostInnerGroup) {
            if (measuresOnRows) {
                rowGroup = (JRDesignCrosstabRowGroup) xtab.getRowGroupsList().get(xtab.getRowGroupsList().size() - 1);
            } else {
                columnGroup = (JRDesignCrosstabColumnGroup) xtab.getColumnGroupsList().get(xtab.getColumnGroupsList().size() - 1);
            }
        }
        addCrosstabHeader(xtab, measuresOnRows, measuresAreMostInnerGroup);
    }

    /**
     * Puts one label per visible row level in the crosstab's top-left header, side by side at
     * xtabRowHeaderWidth steps. A measures level shows its dimension name, other levels show their
     * display text, and the tooltip always shows the display text.
     */
    protected void addCrosstabHeader(JRDesignCrosstab xtab, boolean measuresOnRows, boolean measuresAreMostInnerGroup) throws Exception {
        JRDesignCellContents headerCell = new JRDesignCellContents();
        headerCell.setStyleNameReference("CrosstabBaseCellStyle");
        for (int i = 0; i < state.getCrosstabState().getRowAxis().getVisibleLevels().size(); i++) {
            AdhocQueryLevel rowLevel = (AdhocQueryLevel) state.getCrosstabState().getRowAxis().getVisibleLevels().get(i);
            JRDesignTextField labelTextField = new JRDesignTextField();
            labelTextField.setPositionType(PositionTypeEnum.FIX_RELATIVE_TO_BOTTOM);
            labelTextField.setX(i * xtabRowHeaderWidth);
            // Labels sit in the bottom row of the column header area: with 3 column levels and
            // cell height 20, y = 20 * (3 - 1) = 40.
            labelTextField.setY(xtabCellHeight * (state.getCrosstabState().getColumnAxis().getVisibleLevels().size() - 1));
            labelTextField.setWidth(xtabRowHeaderWidth);
            labelTextField.setHeight(xtabCellHeight);
            labelTextField.setStyleNameReference(rowLevel.isMeasuresLevel() ? "CrosstabMeasureHeaderTextStyle" : "CrosstabHeaderTextStyle");
            labelTextField.setExpression(new JRDesignExpression("\"" + JRStringUtil.escapeJavaStringLiteral(rowLevel.isMeasuresLevel() ? rowLevel.getQueryDimension().getName() : rowLevel.getDisplay()) + "\""));
            labelTextField.setHyperlinkTooltipExpression(new JRDesignExpression("\"" + JRStringUtil.escapeJavaStringLiteral(rowLevel.getDisplay()) + "\""));
            headerCell.addElement(labelTextField);
        }
        xtab.setHeaderCell(headerCell);
    }

    /**
     * Adds one crosstab row or column group for a level. Its bucket is the field of the same name,
     * and its header shows the group's current value with the level's mask. Row headers are
     * xtabRowHeaderWidth wide and column headers xtabCellWidth wide.
     */
    protected void addCrosstabGroup(JRDesignCrosstab crosstab, AdhocQueryLevel stateLevel, boolean isRow, boolean mostInnerGroup, String style) throws Exception {
        JRDesignCrosstabGroup group = null;
        // OLAP crosstabs name groups by the level's unique name, other crosstabs by its plain
        // name. The name must equal a report field, because the bucket reads $F{} under it.
        String groupName = state.forOLAPCrosstab() ? stateLevel.getLevelUniqueName() : stateLevel.getName();
        if (isRow) {
            JRDesignCrosstabRowGroup rowGroup = new JRDesignCrosstabRowGroup();
            rowGroup.setName(groupName);
            rowGroup.setWidth(xtabRowHeaderWidth);
            rowGroup.setPosition(CrosstabRowPositionEnum.STRETCH);
            group = rowGroup;
            crosstab.addRowGroup(rowGroup);
        } else {
            JRDesignCrosstabColumnGroup colGroup = new JRDesignCrosstabColumnGroup();
            colGroup.setName(groupName);
            colGroup.setHeight(xtabCellHeight);
            colGroup.setPosition(CrosstabColumnPositionEnum.STRETCH);
            group = colGroup;
            crosstab.addColumnGroup(colGroup);
        }
        JRDesignCrosstabBucket bucket = new JRDesignCrosstabBucket();
        bucket.setValueClassName(Comparable.class.getName());
        bucket.setExpression(new JRDesignExpression(getFieldRef(groupName)));
        // Buckets of type Number use a numeric comparator instead of the default ordering for
        // Comparable values.
        if (Number.class.getName().equals(stateLevel.getType()))
            bucket.setComparatorExpression(new JRDesignExpression("new com.brirenex.commons.datarator.jr.NumberComparator()"));
        int width = isRow ? xtabRowHeaderWidth : xtabCellWidth;
        JRDesignCellContents header = new JRDesignCellContents();
        header.setStyleNameReference("CrosstabBaseCellStyle");
        header.getLineBox().setPadding(0);
        JRDesignTextField textField = new JRDesignTextField();
        textField.setBlankWhenNull(true);
        textField.setStretchWithOverflow(true);
        textField.setStretchType(StretchTypeEnum.RELATIVE_TO_BAND_HEIGHT);
        textField.setX(0);
        textField.setY(0);
        textField.setWidth(width);
        textField.setHeight(xtabCellHeight);
        textField.setStyleNameReference(style);
        // A crosstab group's variable has the group's name, so $V{<group>} is the bucket value
        // being printed.
        textField.setExpression(new JRDesignExpression(getVariableRef(groupName)));
        textField.setHyperlinkTooltipExpression(new JRDesignExpression(getVariableRef(groupName)));
        header.addElement(textField);
        String mask = stateLevel.getMask();
        if (mask != null)
            textField.setPattern(mask);

        group.setBucket(bucket);
        group.setHeader(header);
    }

    /**
     * Placeholder group for an axis with no levels: zero size and a bucket that always evaluates
     * to null, so every row falls into one bucket.
     */
    protected void addCrosstabDummyGroup(JRDesignCrosstab crosstab, boolean isRow) throws Exception {
        JRDesignCrosstabGroup group = null;
        if (isRow) {
            JRDesignCrosstabRowGroup rowGroup = new JRDesignCrosstabRowGroup();
            rowGroup.setName("DUMMY");
            rowGroup.setWidth(0);
            rowGroup.setPosition(CrosstabRowPositionEnum.STRETCH);
            group = rowGroup;
            crosstab.addRowGroup(rowGroup);
        } else {
            JRDesignCrosstabColumnGroup colGroup = new JRDesignCrosstabColumnGroup();
            colGroup.setName("DUMMY");
            colGroup.setHeight(0);
            colGroup.setPosition(CrosstabColumnPositionEnum.STRETCH);
            group = colGroup;
            crosstab.addColumnGroup(colGroup);
        }
        JRDesignCrosstabBucket bucket = new JRDesignCrosstabBucket();
        bucket.setValueClassName(Comparable.class.getName());
        bucket.setExpression(new JRDesignExpression("null"));
        group.setBucket(bucket);
    }


    /**
     * Adds one measure per MEASURE-mapped query field and then a Boolean measure named
     * "CROSSTAB_TOTAL_DISCRIMINATOR".
     */
    protected void addMeasures(JRDesignCrosstab xtab) throws Exception {
        for (AdhocField field : AdhocDDSField.getFieldsOfType(compiledQuery.getFieldList(), AdhocDDSField.MappingType.MEASURE)) {
            addMeasure(xtab, field);
        }

        // The expression ORs the row and column discriminator fields onto Boolean.FALSE. With one
        // of each it reads Boolean.FALSE || $F{rd} || $F{cd}. OLAP crosstabs, or crosstabs without
        // discriminator fields, keep just Boolean.FALSE.
        String discriminatorExpression = "Boolean.FALSE";
        if (state.forCrosstab()) {
            for (AdhocField adhocField : compiledQuery.getFieldList()) {
                final String fieldMapping = adhocField.getProperty("udds_mapping");
                if (AdhocDDSField.MappingType.ROW_DISCRIMINATOR.name().equals(fieldMapping) ||
                        AdhocDDSField.MappingType.COLUMN_DISCRIMINATOR.name().equals(fieldMapping)) {
                    discriminatorExpression += " || " + getFieldRef(adhocField.getName());
                }
            }
        }
        // Measure whose expression joins the discriminator fields with the || operator
        JRDesignCrosstabMeasure measure = new JRDesignCrosstabMeasure();
        measure.setName("CROSSTAB_TOTAL_DISCRIMINATOR");
        measure.setValueClassName(Boolean.class.getName());
        measure.setCalculation(CalculationEnum.NOTHING);
        measure.setValueExpression(new JRDesignExpression(discriminatorExpression));
        xtab.addMeasure(measure);
    }

    /**
     * Passes a field's value through unchanged: NOTHING calculation and the field's own type,
     * because the query already returns aggregated values.
     */
    protected void addMeasure(JRDesignCrosstab xtab, AdhocField adhocField) throws JRException {
        JRDesignCrosstabMeasure measure = new JRDesignCrosstabMeasure();
        measure.setName(adhocField.getName());
        measure.setValueClassName(adhocField.getType());
        measure.setCalculation(CalculationEnum.NOTHING);
        measure.setValueExpression(new JRDesignExpression(getFieldRef(adhocField.getName())));
        xtab.addMeasure(measure);
    }


    /**
     * Starts cell creation at the level with no total group.
     */
    protected void addCrosstabCells(JRDesignCrosstab xtab) throws Exception {
        addCrosstabCellsForRowGroup(xtab, null, -1);
    }

    /**
     * Adds only the cell with no row or column total group. The group and number arguments are not
     * used for that.
     */
    protected void addCrosstabCellsForRowGroup(JRDesignCrosstab xtab, AdhocGroup rowGroup, int rowGroupNumber) throws Exception {
        xtab.addCell(getCrosstabCell(rowGroup, null));
    }

    /**
     * Builds a crosstab cell that stacks one text field per measure field at the same position.
     * Each field prints only when the "Measures" group's current value equals that field's display
     * name, so a data cell shows one measure at a time. It relies on a crosstab group named
     * Measures being present.
     */
    protected JRDesignCrosstabCell getCrosstabCell(AdhocGroup rowGroup, AdhocGroup columnGroup) throws Exception {
        JRDesignCrosstabCell cell = new JRDesignCrosstabCell();
        cell.setWidth(xtabCellWidth);
        cell.setHeight(xtabCellHeight);
        JRDesignCellContents contents = (JRDesignCellContents) cell.getContents();
        contents.setStyleNameReference("CrosstabBaseCellStyle");
        contents.getLineBox().setPadding(0);
        // Non-null groups make this a total cell for those groups, named by their unique names.
        if (rowGroup != null) {
            cell.setRowTotalGroup(rowGroup.getUniqueName());
        }
        if (columnGroup != null) {
            cell.setColumnTotalGroup(columnGroup.getUniqueName());
        }
        JRDesignTextField textField;
        int validMeasureCount = -1;
        for (AdhocField field : AdhocDDSField.getFieldsOfType(compiledQuery.getFieldList(), AdhocDDSField.MappingType.MEASURE)) {
            textField = new JRDesignTextField();
            textField.setStretchWithOverflow(true);
            textField.setStretchType(StretchTypeEnum.RELATIVE_TO_BAND_HEIGHT);
            textField.setBlankWhenNull(true);
            textField.setStyleNameReference("CrosstabDetailTextStyle");
            textField.setX(0);
            textField.setY(0);
            textField.setWidth(xtabCellWidth);
            textField.setHeight(xtabCellHeight);
            if (validMeasureCount > 0) {
                textField.setPositionType(PositionTypeEnum.FLOAT);
                textField.getLineBox().setTopPadding(0);
            }
            textField.setExpression(new JRDesignExpression(getMeasureValueExpression(rowGroup, columnGroup, field)));
            textField.setPrintWhenExpression(new JRDesignExpression("$V{Measures}.equals(\"" + JRStringUtil.escapeJavaStringLiteral(field.getDisplay()) + "\")"));
            setFunctionMaskPattern(textField, field); // falls back to the default mask when the field has none
            contents.addElement(textField);
        }
        return cell;
    }

    /**
     * Uses the column's function mask as a fixed pattern. When there is none, the pattern is
     * computed at fill time from the function type, report locale and time zone.
     */
    private void setFunctionMaskPattern(JRDesignTextField textField, AdhocColumn column) {
        if (column.getFunctionMask() == null) {
            textField.setPatternExpression(new JRDesignExpression(
                    "AdhocEngineServiceImpl.getInstance().getDefaultMask(\"" +
                            column.getFunctionType(true) + "\", $P{REPORT_LOCALE}, $P{REPORT_TIME_ZONE})"));
        } else
            textField.setPattern(column.getFunctionMask());
    }

    /**
     * Crosstab variant: the mask comes from the field's "format" property, and the runtime default
     * mask depends on the field's type.
     */
    private void setFunctionMaskPattern(JRDesignTextField textField, AdhocField field) {
        String mask = field.getProperty("format");
        if (mask == null)
            textField.setPatternExpression(new JRDesignExpression(
                    "AdhocEngineServiceImpl.getInstance().getDefaultMask(\"" +
                            field.getType() + "\", $P{REPORT_LOCALE}, $P{REPORT_TIME_ZONE})"));
        else
            textField.setPattern(mask);
    }

    /**
     * Detail variant: the column's plain value mask is used when present; otherwise the runtime
     * default mask is looked up by function type.
     */
    private void setMaskPattern(JRDesignTextField textField, AdhocColumn column) {
        if (column.getMask() == null) {
            textField.setPatternExpression(new JRDesignExpression(
                    "AdhocEngineServiceImpl.getInstance().getDefaultMask(\"" +
                            column.getFunctionType(true) + "\", $P{REPORT_LOCALE}, $P{REPORT_TIME_ZONE})"));
        } else
            textField.setPattern(column.getMask());
    }

    /**
     * Prefers a query field named after the measure and its total groups, for example
     * "Sales|Region" or "Sales|Region|Year" with both groups. It falls back to the measure's own
     * variable when no such field exists. Either way it returns a crosstab variable reference,
     * which reads the measure named after that string.
     */
    protected String getMeasureValueExpression(AdhocGroup rowGroup, AdhocGroup columnGroup, AdhocField field) throws Exception {
        String measureName = field.getName()
                + (rowGroup == null ? "" : "|" + rowGroup.getName())
                + (columnGroup == null ? "" : "|" + columnGroup.getName());

        // The query's field list is scanned linearly for an exact name match.
        boolean found = false;

        for (AdhocField adhocField : compiledQuery.getFieldList()) {
            if (adhocField.getName().equals(measureName)) {
                found = true;
                break;
            }
        }

        if (!found)
            return getVariableRef(field.getName());
        return getVariableRef(measureName);
    }

    /* SUMMARIES */

    protected void addSummaryVariables() throws Exception {
        List<AdhocColumn> columns = state.getColumns();

        // InnerRowCount mirrors the innermost group's built-in "_COUNT" variable, or
        // "REPORT_COUNT" when there are no groups. Reset NONE with NOTHING just copies the current
        // count.
        String innerGroupName = "REPORT";
        if (state.getGroups().size() > 0)
            innerGroupName = state.getGroups().get(state.getGroups().size() - 1).getName();

        JRDesignVariable variable = new JRDesignVariable();
        variable.setName("InnerRowCount");
        variable.setValueClassName(Integer.class.getName());
        variable.setResetType(ResetTypeEnum.NONE);
        variable.setCalculation(CalculationEnum.NOTHING);
        variable.setExpression(new JRDesignExpression(getVariableRef(innerGroupName + "_COUNT")));
        report.addVariable(variable);

        // Unrolled strategies pre-compute totals as fields, so aggregate variables are needed only
        // for the other strategies.
        if (!strategyIsUnrolled) {
            for (AdhocColumn column : columns) {
                if (column.hasFunction()) {
                    // Percent columns get no summary variables of their own; their base sums are
                    // added by the loop below.
                    if (!isPercentColumn(column))
                        addColumnSummaryVariables(column, false);
                }
            }

            // Percent-of-total and percent-of-row fields need the base field's report and group
            // Sum, with aggregation forced. Percent-of-column prints a flat 100 in table bands and
            // needs no sums.
            for (AdhocField field : compiledQuery.getFieldList()) {
                if (isPercent(field)) {
                    String func = field.getFormulaRef().getOperatorName();
                    if (PERCENT_TOTAL.equals(func) || PERCENT_ROW.equals(func)) {//don't add sums for percent-of-column
                        List formulaArgs = field.getFormulaRef().getArguments();
                        AdhocField baseField = (AdhocField) formulaArgs.get(0);
                        addAggregateFieldCalculation(baseField, "Sum", true);
                    }
                }
            }
        }
    }

    /**
     * Builds the table's grand total row. Cells start at the first column with a function, and a
     * title label sits before them when there is room. The band is attached only when some column
     * has a function.
     */
    protected void addTablesSummaries() throws Exception {
        String summaryText = state.getSummaryRowTitle();

        JRDesignBand summaryBand = new JRDesignBand();
        summaryBand.setHeight(headerBandHeight);
        summaryBand.setSplitType(SplitTypeEnum.STRETCH);

        JRDesignFrame frame = new JRDesignFrame();
        frame.setStyleNameReference("TableSummaryFrameStyle");
        frame.setX(0);
        frame.setY(0);
        frame.setWidth(contentWidth);
        frame.setHeight(headerBandHeight);
        frame.setKey("frame-3");
        frame.getPropertiesMap().setProperty("net.sf.jasperreports.export.pdf.tag.tr", "full");
        summaryBand.addElement(frame);

        int firstSummaryX = -1;
        int x = 0;
        for (int i = 0; i < state.getColumns().size(); i++) {
            AdhocColumn column = state.getColumns().get(i);
            if (firstSummaryX < 0 && column.hasFunction())
                firstSummaryX = x;
            if (firstSummaryX >= 0) {
                JRDesignTextField summary = new JRDesignTextField();
                summary.setStretchWithOverflow(true);
                summary.setBlankWhenNull(true);
                summary.setEvaluationTime(EvaluationTimeEnum.NOW);
                summary.setStyleNameReference("TableSummaryTextStyle");
                summary.setX(x);
                summary.setY(0);
                summary.setWidth(column.getWidth());
                summary.setHeight(headerBandHeight);
                summary.setKey("textField");
                summary.setStretchType(StretchTypeEnum.RELATIVE_TO_BAND_HEIGHT);
                summary.getPropertiesMap().setProperty("net.sf.jasperreports.export.pdf.tag.td", "full");
                summary.setHorizontalTextAlign(HorizontalTextAlignEnum.getByName(column.getAlignment()));
                if (column.hasFunction()) {
                    String expression;
                    // Percent columns print 100 as their grand total. Other columns read their
                    // "s_<func>_<name>" variable, and unrolled strategies read the
                    // "<name>|_GRAND__TOTAL_" field.
                    if (!strategyIsUnrolled) {
                        if (isPercentColumn(column))
                            expression = getHundredPercentExpression();
                        else
                            expression = getVariableRef(getColumnSummaryVariableName(column));
                    } else {
                        expression = getFieldRef(column.getName() + "|_GRAND__TOTAL_");
                    }
                    summary.setExpression(new JRDesignExpression(expression));
                    setFunctionMaskPattern(summary, column);
                }

                frame.addElement(summary);
            }
            x += column.getWidth();
        }
        // The label runs from x = 0 to the first summary minus groupIndent: with the first summary
        // at 250 and an indent of 10 it is 240 wide, and it is dropped below minGroupLabelWidth.
        int totalLabelWidth = (firstSummaryX < 0 ? x : firstSummaryX) - groupIndent;
        if (totalLabelWidth >= minGroupLabelWidth) {
            JRDesignStaticText staticText = new JRDesignStaticText();
            staticText.setStyleNameReference("TableSummaryTextStyle");
            staticText.setX(0);
            staticText.setY(0);
            staticText.setWidth(totalLabelWidth);
            staticText.setHeight(headerBandHeight);
            staticText.setKey("staticText-1");
            staticText.setStretchType(StretchTypeEnum.RELATIVE_TO_BAND_HEIGHT);
            staticText.getPropertiesMap().setProperty("net.sf.jasperreports.export.pdf.tag.td", "full");
            staticText.setText(summaryText);
            frame.addElement(staticText);
        }
        // Without any function column the summary band is left off, so no empty total row prints.
        if (firstSummaryX >= 0)
            report.setSummary(summaryBand);
    }

    @Override
    public String loadTheme(AdhocState state) throws IOException {
        String themeName = getDefaultTheme();
        return loadTheme(themeName);
    }

}
