/*
 * Builds a JasperReports design for an ad hoc table by reusing the theme design as the report and
 * adding a sub-dataset plus a table component bound to it. getJasperDesign drives the sequence:
 * the sub-dataset gets parameters, query, fields, mask parameters and one group per ad hoc group,
 * and then the table is placed in the summary band. init must run first so that the inherited
 * state, data strategy and theme are set. Each ad hoc column becomes one table column with a
 * header cell and a detail cell, and optionally group footers and a table footer, all nested under
 * a single column group. Formatting masks come from a column's explicit mask or, when it has none,
 * from a dataset parameter whose default asks the engine for a locale- and time-zone-dependent
 * default.
 */
package com.brirenex.ji.adhoc.service;

import com.brirenex.commons.adhoc.AdhocField;
import com.brirenex.commons.dataset.expr.TypeUtil;
import com.brirenex.commons.query.QueryLevel;
import com.brirenex.jasperserver.api.engine.jasperreports.util.UserProfileBuiltInParameterProvider;
import com.brirenex.ji.adhoc.AdhocColumn;
import com.brirenex.ji.adhoc.AdhocGroup;
import com.brirenex.ji.adhoc.AdhocParameter;
import com.brirenex.ji.adhoc.strategy.AdhocDataStrategy;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import net.sf.jasperreports.components.sort.FilterTypesEnum;
import net.sf.jasperreports.components.table.BaseColumn;
import net.sf.jasperreports.components.table.DesignCell;
import net.sf.jasperreports.components.table.StandardColumn;
import net.sf.jasperreports.components.table.StandardColumnGroup;
import net.sf.jasperreports.components.table.StandardGroupCell;
import net.sf.jasperreports.components.table.StandardTable;
import net.sf.jasperreports.components.table.WhenNoDataTypeTableEnum;
import net.sf.jasperreports.engine.JRElement;
import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRPropertiesMap;
import net.sf.jasperreports.engine.JRPropertiesUtil;
import net.sf.jasperreports.engine.JRStyle;
import net.sf.jasperreports.engine.component.ComponentKey;
import net.sf.jasperreports.engine.design.JRDesignBand;
import net.sf.jasperreports.engine.design.JRDesignComponentElement;
import net.sf.jasperreports.engine.design.JRDesignDataset;
import net.sf.jasperreports.engine.design.JRDesignDatasetRun;
import net.sf.jasperreports.engine.design.JRDesignElement;
import net.sf.jasperreports.engine.design.JRDesignExpression;
import net.sf.jasperreports.engine.design.JRDesignGroup;
import net.sf.jasperreports.engine.design.JRDesignParameter;
import net.sf.jasperreports.engine.design.JRDesignRectangle;
import net.sf.jasperreports.engine.design.JRDesignTextField;
import net.sf.jasperreports.engine.design.JasperDesign;
import net.sf.jasperreports.engine.type.EvaluationTimeEnum;
import net.sf.jasperreports.engine.type.HorizontalAlignEnum;
import net.sf.jasperreports.engine.type.HyperlinkTargetEnum;
import net.sf.jasperreports.engine.type.HyperlinkTypeEnum;
import net.sf.jasperreports.engine.type.OrientationEnum;
import net.sf.jasperreports.engine.type.PrintOrderEnum;
import net.sf.jasperreports.engine.type.SplitTypeEnum;
import net.sf.jasperreports.engine.type.StretchTypeEnum;
import net.sf.jasperreports.engine.type.WhenNoDataTypeEnum;
import net.sf.jasperreports.engine.type.WhenResourceMissingTypeEnum;

/**
 * Class which generates a jrxml design which corresponds to an Adhoc table.
 */
public class TableReportBuilder extends AbstractReportBuilder {

    /**
     * Report-level property that getJasperDesign sets to "true" on every design built here.
     */
    public static final String PROPERTY_TABLE_FLATTENED_DATA_SET = "com.brirenex.jasperserver.adhoc.table.flattened.data.set";
    /**
     * The sub-dataset and the table's dataset run both use this name, so they must match or the
     * table cannot find its fields and groups.
     */
    protected static final String TABLE_DATASET_NAME = "tableDataset";

    /**
     * Initialised together with this builder in init, and used at the end of getJasperDesign only
     * when the state asks for a chart.
     */
    protected ChartReportBuilder chartBuilder = new ChartReportBuilder();

    @Override
    public void init(AdhocDataStrategy dataStrategy, JasperDesign theme, Map jrmxmlProperties) throws Exception {
        // Runs first because state, theme and the jrxml properties used below are set by the
        // parent class.
        super.init(dataStrategy, theme, jrmxmlProperties);
        // The chart builder gets the same strategy, theme and properties, so a chart and the table
        // are built from one configuration.
        chartBuilder.init(dataStrategy, theme, jrmxmlProperties);
        // Resetting before summing keeps repeated init calls from accumulating; for example,
        // column widths 100, 80 and 120 give 300, and spacer columns are included.
        contentWidth = 0;
        for (int i = 0; i < state.getColumns().size(); i++) {
            AdhocColumn col = (AdhocColumn) state.getColumns().get(i);
            contentWidth += col.getWidth();
        }
    }

    /**
     * Adds two mask parameters per column, one for the aggregated function value and one for the
     * raw value; spacer columns are skipped because they show no value.
     */
    private void addColumnMaskParams(JRDesignDataset dataset) throws JRException {
        for (AdhocColumn column : state.getColumns()) {
            if (!isSpacer(column)) {
                addColumnMaskParams(dataset, column, true);
                addColumnMaskParams(dataset, column, false);
            }
        }
    }

    /**
     * The name check matters because JRDesignDataset.addParameter throws a JRException on a
     * duplicate name, which would otherwise happen if two columns share a name.
     */
    private void addColumnMaskParams(JRDesignDataset dataset, AdhocColumn column, boolean isFunction) throws JRException {
        String name = maskParameterName(column, isFunction);
        if (!dataset.getParametersMap().keySet().contains(name)) {
            JRDesignParameter maskParam = new JRDesignParameter();
            maskParam.setName(name);
            maskParam.setValueClass(String.class);
            maskParam.setForPrompting(false);
            // The default value is evaluated at fill time, so the mask follows the report locale
            // and time zone; the function type is used for the function mask and the column type
            // for the raw mask.
            JRDesignExpression expression = new JRDesignExpression("AdhocEngineServiceImpl.getInstance().getDefaultMask(\""
                    + (isFunction ? column.getFunctionType(true) : column.getType()) + "\", $P{REPORT_LOCALE}, $P{REPORT_TIME_ZONE})");
            maskParam.setDefaultValueExpression(expression);
            dataset.addParameter(maskParam);
        }
    }

    /**
     * For a column named price this gives _price_AdHocMask and _price_AdHocFunctionMask;
     * addColumnMaskParams and columnMaskExpression both rely on this one naming rule.
     */
    private String maskParameterName(AdhocColumn column, boolean isFunction) {
        return "_" + column.getName() + "_AdHoc" + (isFunction ? "Function" : "") + "Mask";
    }

    /**
     * Builds a $P{} reference to the mask parameter so a text field's pattern is read from the
     * dataset at fill time.
     */
    private JRDesignExpression columnMaskExpression(AdhocColumn column, boolean isFunction) {
        return new JRDesignExpression("$P{" + maskParameterName(column, isFunction) + "}");
    }

    /**
     * The group breaks whenever the field with the same name as the group changes value, and a new
     * page starts if less than 60 units of height remain when the group begins.
     */
    private JRDesignGroup getGroup(String name, String expr) {
        JRDesignGroup group = new JRDesignGroup();
        group.setName(name);
        group.setMinHeightToStartNewPage(60);
        group.setExpression(new JRDesignExpression(expr));
        return group;
    }

    /**
     * Builds one header cell spanning the whole table width, whose text joins the formatted values
     * of the outer groups; it is attached to the innermost group included. Callers must ensure
     * there is at least one group.
     */
    private StandardGroupCell getLastGroupHeader(int tableWidth) {
        DesignCell headerCell = new DesignCell();
        headerCell.setHeight(headerBandHeight);
        headerCell.setStyleNameReference("TableGroupHeaderFrameStyle");
        JRDesignTextField textField = new JRDesignTextField();
        textField.setBlankWhenNull(true);
        textField.setStretchWithOverflow(true);
        textField.setEvaluationTime(EvaluationTimeEnum.NOW);
        textField.setBookmarkLevel(1);
        textField.setStyleNameReference("TableGroupHeaderTextStyle");
        textField.setX(0);
        textField.setY(0);
        textField.setWidth(tableWidth);
        textField.setHeight(headerBandHeight);
        AdhocGroup firstGroup = (AdhocGroup) state.getGroups().get(0);
        JRDesignExpression expression = getGroupHeaderLabelTextField(firstGroup);
        AdhocGroup adhocGroup = firstGroup;
        // When details are shown every group is included; otherwise the last group is left out.
        // For example, three groups with details hidden run i only over 1, giving the label of
        // groups 0 and 1 attached to group 1.
        for (int i = 1; i < state.getGroups().size() - (state.getShowTableDetails() ? 0 : 1); i++) {
            adhocGroup = (AdhocGroup) state.getGroups().get(i);
            // Appends the next group's formatting call to the Java expression text, so at fill
            // time the values print joined by a comma and a space.
            expression = new JRDesignExpression(expression.getText() + " + \", \"  + " + getGroupHeaderLabelTextField(adhocGroup).getText());
        }
        textField.setExpression(expression);
        textField.getPropertiesMap().setProperty("net.sf.jasperreports.components.condition.type", FilterTypesEnum.TEXT.getName());
        headerCell.addElement(textField);
        // adhocGroup is the last group the loop reached, or the first group when the loop body
        // never ran.
        return new StandardGroupCell(adhocGroup.getName(), headerCell);
    }

    /**
     * Spacer columns and columns without a label get an empty header expression, while keeping
     * their width and alignment.
     */
    private JRDesignTextField getColumnHeader(AdhocColumn col, int x, String label, int width) {
        if (isSpacer(col) || !col.hasLabel())
            label = "";
        JRDesignTextField textField = new JRDesignTextField();
        textField.setBlankWhenNull(true);
        textField.setStretchWithOverflow(true);
        // Stretching relative to band height keeps all header cells in a row the same height when
        // one label wraps.
        textField.setStretchType(StretchTypeEnum.RELATIVE_TO_BAND_HEIGHT);
        textField.setStyleNameReference("TableColumnHeaderTextStyle");
        textField.setX(x);
        textField.setY(0);
        textField.setWidth(width);
        textField.setHeight(headerBandHeight);
        textField.setHorizontalAlignment(HorizontalAlignEnum.getByName(col.getAlignment()));
        textField.setExpression(new JRDesignExpression(label));
        textField.getPropertiesMap().setProperty("net.sf.jasperreports.components.condition.type", FilterTypesEnum.TEXT.getName());
        return textField;
    }

    private boolean isPercentColumn(AdhocColumn column) throws Exception {
        return false;
    }

    /**
     * Value cell for one column in one group's footer; a column with a function references the
     * field named after the group and the column's field name, and one without a function gets an
     * empty text field.
     */
    private JRDesignTextField getGroupFooterTextField(AdhocGroup group, AdhocColumn column, int level) throws Exception {
        JRDesignTextField summary = new JRDesignTextField();
        summary.setStretchWithOverflow(true);
        summary.setBlankWhenNull(true);
        summary.setStyleNameReference("TableGroupFooterTextStyle");
        summary.setX(0);
        summary.setY(0);
        summary.setWidth(column.getWidth());
        summary.setHeight(headerBandHeight);
        summary.setStretchType(StretchTypeEnum.RELATIVE_TO_BAND_HEIGHT);
        summary.setHorizontalAlignment(HorizontalAlignEnum.getByName(column.getAlignment()));

        if (column.hasFunction()) {
            EvaluationTimeEnum evaluationTime = EvaluationTimeEnum.NOW;
            String expression = null;

            expression = getFieldRef(group.getName() + "_" + column.getFieldName());

            // NOW means the value is read when the footer row is filled, which holds that group's
            // aggregate.
            summary.setEvaluationTime(evaluationTime);
            if (expression != null)
                summary.setExpression(new JRDesignExpression(expression));
            setFunctionMaskPattern(summary, column);
        }
        return summary;
    }

    /**
     * Label cell for the first column's group footer, placed at the x offset and width that
     * getFirstGroupFooter computes for the group's nesting level.
     */
    private JRDesignTextField getGroupFooterLabelTextField(AdhocGroup group, int x, int width) throws Exception {
        JRDesignTextField textField = new JRDesignTextField();
        textField.setStretchWithOverflow(true);
        textField.setBlankWhenNull(true);
        textField.setEvaluationTime(EvaluationTimeEnum.NOW);
        textField.setStyleNameReference("TableGroupFooterTextStyle");
        textField.setX(x);
        textField.setY(0);
        textField.setWidth(width);
        textField.setHeight(headerBandHeight);
        textField.setStretchType(StretchTypeEnum.RELATIVE_TO_BAND_HEIGHT);
        textField.setExpression(getGroupFooterLabelTextField(group));
        textField.getPropertiesMap().setProperty("net.sf.jasperreports.components.condition.type", FilterTypesEnum.TEXT.getName());
        return textField;
    }

    /**
     * Detail text field for one column; its expression and final stretch type are set by
     * setDetailCell.
     */
    private JRDesignTextField getDetailField(int x, AdhocColumn column) {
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
        textField.setHorizontalAlignment(HorizontalAlignEnum.getByName(column.getAlignment()));
        setMaskPattern(textField, column);
        return textField;
    }

    /**
     * An explicit or default function mask is used as a fixed pattern; when there is none, the
     * pattern is read from the column's function mask parameter at fill time.
     */
    private void setFunctionMaskPattern(JRDesignTextField textField, AdhocColumn column) {
        if (!isSpacer(column))
            if (column.getFunctionMaskOrDefault() == null)
                textField.setPatternExpression(columnMaskExpression(column, true));
            else
                textField.setPattern(column.getFunctionMaskOrDefault());
    }

    /**
     * Produces Java expression text that formats the group's field value with the group's mask, or
     * null when there is none, plus its type, locale and time zone.
     */
    private JRDesignExpression getGroupHeaderLabelTextField(AdhocGroup adhocGroup) {
        String expr = "AdhocEngineServiceImpl.getInstance().formatValue(" + getFieldRef(adhocGroup.getName()) +
                ", " + getJavaStringOrNull(adhocGroup.getMask()) + ",\"" + adhocGroup.getType() +
                "\", $P{REPORT_LOCALE}, $P{REPORT_TIME_ZONE})";
        return new JRDesignExpression(expr);
    }

    /**
     * Wraps the formatted group value in the localized totals message, so the footer label reads
     * as the totals for that group value.
     */
    private JRDesignExpression getGroupFooterLabelTextField(AdhocGroup adhocGroup) {
        String expr = "AdhocEngineServiceImpl.getInstance().getMessages().getMessage(\"ADH_088_TABLE_TOTALS\", new Object[]{" +
                "AdhocEngineServiceImpl.getInstance().formatValue(" + getFieldRef(adhocGroup.getName()) +
                ", " + getJavaStringOrNull(adhocGroup.getMask()) + ",\"" + adhocGroup.getType() +
                "\", $P{REPORT_LOCALE}, $P{REPORT_TIME_ZONE})}, $P{REPORT_LOCALE})";
        return new JRDesignExpression(expr);
    }

    /**
     * A spacer is recognised by its type string, not by its name.
     */
    private boolean isSpacer(AdhocColumn col) {
        return "_spacer".equals(col.getType());
    }

    /**
     * Same rule as setFunctionMaskPattern but for the raw column value: an explicit mask wins,
     * otherwise the per-column mask parameter is used.
     */
    private void setMaskPattern(JRDesignTextField textField, AdhocColumn column) {
        if (!isSpacer(column)) {
            if (column.getMask() == null) {
                textField.setPatternExpression(columnMaskExpression(column, false));
            } else
                textField.setPattern(column.getMask());
        }

    }

    /**
     * Returns the built JasperDesign.
     *
     * @return the built design
     */
    @SuppressWarnings("unchecked")
    @Override
    public JasperDesign getJasperDesign() throws Exception {
        // The returned design is the theme object itself, modified in place by initJasperDesign.
        JasperDesign report = initJasperDesign();
        report.getPropertiesMap().setProperty(PROPERTY_TABLE_FLATTENED_DATA_SET, "true");
        // false makes this a sub-dataset rather than the main report dataset; the table's dataset
        // run selects it by name.
        JRDesignDataset subDataset = new JRDesignDataset(false);
        subDataset.setName(TABLE_DATASET_NAME);
        // With KEY, a missing resource bundle entry prints the key instead of failing the fill.
        subDataset.setWhenResourceMissingType(WhenResourceMissingTypeEnum.KEY);
        // Asks JasperReports to create sort fields for the group expressions, so rows come sorted
        // by group values and groups break correctly.
        subDataset.getPropertiesMap().setProperty("net.sf.jasperreports.create.sort.fields.for.groups", "true");

        // Either every ad hoc parameter is copied, or only those whose names start with the
        // logged-in user prefix.
        if (!skipParameterInformation())
            addAllParameters(report, subDataset);
        else
            addLoggedInUserParameters(report, subDataset);
        if (!skipQueryInformation())
            addQuery(subDataset);
        addFields(subDataset);
        // Mask parameters are added after fields and parameters; the name check in
        // addColumnMaskParams skips any name already present.
        addColumnMaskParams(subDataset);
        // Must run before addGroups and getTable, because group names become JasperReports group
        // names, field references and group cell keys, and those must be the names set by this
        // call.
        state.setUniqueNames();
        addGroups(subDataset);
        report.addDataset(subDataset);
        addTitle(report);
        // addSummary builds the table component, which needs the groups and dataset name set
        // above.
        addSummary(report);

        // The chart is added last, after the table is in place in the summary band.
        if (state.printsChart())
            chartBuilder.addChart(report);

        return report;

    }

    /**
     * Groups are added in state order, so the first ad hoc group is the outermost JasperReports
     * group.
     */
    @SuppressWarnings("unchecked")
    private void addGroups(JRDesignDataset subDataset) throws Exception {
        for (int i = 0; i < state.getGroups().size(); i++) {
            AdhocGroup adhocGroup = (AdhocGroup) state.getGroups().get(i);
            JRDesignGroup group = getGroup(adhocGroup.getName(), getFieldRef(adhocGroup.getName()));
            subDataset.addGroup(group);
        }
    }

    /**
     * Reuses the theme's summary band when it has one, otherwise creates one with the header
     * height; the table replaces a placeholder element found by key.
     */
    private void addSummary(JasperDesign report) throws Exception {
        JRDesignBand summaryBand = (JRDesignBand) report.getSummary();
        if (summaryBand == null) {
            summaryBand = new JRDesignBand();
            summaryBand.setHeight(headerBandHeight);
            summaryBand.setSplitType(SplitTypeEnum.STRETCH);
            report.setSummary(summaryBand);
        }
        StandardTable table = getTable(report);
        // The table has a single overall column group, whose width is the sum of all column
        // widths.
        int tableWidth = ((BaseColumn) table.getColumns().get(0)).getWidth();
        // A theme can reserve the table's position and size with an element keyed
        // ADHOC_COMPONENT_KEY; without one, a rectangle at 0,0 sized to the table and band stands
        // in.
        JRDesignElement placeholder = (JRDesignElement) summaryBand.getElementByKey("ADHOC_COMPONENT_KEY");
        if (placeholder == null) {
            placeholder = new JRDesignRectangle();
            placeholder.setX(0);
            placeholder.setY(0);
            placeholder.setWidth(tableWidth);
            placeholder.setHeight(summaryBand.getHeight());
        } else {
            // In actual-size mode the placeholder is only widened, never narrowed, so a table
            // wider than the reserved area is not clipped.
            if (isActualSize() && tableWidth > placeholder.getWidth())
                placeholder.setWidth(tableWidth);
            summaryBand.removeElement(placeholder);
        }

        // The component element takes the placeholder's position, size and position type, so the
        // table appears where the theme reserved space.
        JRDesignComponentElement componentElement = new JRDesignComponentElement(report);
        componentElement.setX(placeholder.getX());
        componentElement.setY(placeholder.getY());
        componentElement.setWidth(placeholder.getWidth());
        componentElement.setHeight(placeholder.getHeight());
        componentElement.setPositionType(placeholder.getPositionTypeValue());
        componentElement.setStyleNameReference("TableFrameStyle");
        // The namespace and table name identify the JasperReports table component.
        componentElement.setComponentKey(new ComponentKey("http://jasperreports.sourceforge.net/jasperreports/components", "c", "table"));
        componentElement.setComponent(table);
        summaryBand.addElement(componentElement);
        // In actual-size mode the page is widened to fit the table, never narrowed.
        if (isActualSize())
            adjustPageWidthToTable(report, componentElement);
    }

    private StandardTable getTable(JasperDesign report) throws Exception {
        StandardTable table = new StandardTable();
        // With ALL_SECTIONS_NO_DETAIL, headers and footers still print when the dataset returns no
        // rows.
        table.setWhenNoDataType(WhenNoDataTypeTableEnum.ALL_SECTIONS_NO_DETAIL);
        JRDesignDatasetRun datasetRun = new JRDesignDatasetRun();
        datasetRun.setDatasetName(TABLE_DATASET_NAME);
        // The table's data source is taken at fill time from an entry in the report parameters
        // map.
        datasetRun.setDataSourceExpression(new JRDesignExpression("$P{REPORT_PARAMETERS_MAP}.get(\"com.brirenex.ji.adhoc.report.data.source\")"));
        table.setDatasetRun(datasetRun);
        // Nesting all columns under one column group lets the group header from getLastGroupHeader
        // span the full table width.
        StandardColumnGroup overallColumnGroup = new StandardColumnGroup();

        List<AdhocColumn> cols = state.getColumns();
        boolean tableHasSummary = false;
        // Grand totals are shown if any column has showSummary set.
        for (AdhocColumn col : cols) {
            tableHasSummary = tableHasSummary || col.isShowSummary();
        }
        // Group footers are built only when table totals are on and at least one group exists.
        boolean tableHasGroupSummary = state.isShowTableTotals() && (state.getGroups().size() > 0);
        boolean tableHasGrandTotalSummary = tableHasSummary;

        int tableWidth = 0;
        boolean isFirstColumn = true;
        for (AdhocColumn col : cols) {
            StandardColumn column = getStandardColumn(col);
            // With details hidden, each column gets a zero-height detail cell so the table keeps
            // one cell per column.
            if (state.getShowTableDetails()) {
                setDetailCell(column, col);
            } else {
                column.setDetailCell(getEmptyDetailCell(col));

            }
            if (tableHasGroupSummary) {
                for (int i = 0; i < state.getGroups().size(); i++) {
                    AdhocGroup adhocGroup = (AdhocGroup) state.getGroups().get(i);
                    // The first column carries the group label, indented by level; the other
                    // columns carry that group's aggregate values.
                    column.addGroupFooter(isFirstColumn ? getFirstGroupFooter(adhocGroup, i, col.getWidth()) :
                            getGroupFooter(adhocGroup, col, i));
                }
            }
            if (tableHasGrandTotalSummary) {
                // The first column shows the summary row title only when group footers exist;
                // otherwise it gets an ordinary footer that shows its own total if it has one.
                column.setTableFooter(isFirstColumn && tableHasGroupSummary ? getFirstTableFooter(col.getWidth()) : getTableFooter(col));
            }
            overallColumnGroup.addColumn(column);
            tableWidth += col.getWidth();
            isFirstColumn = false;
        }

        // all columns added; add the final group header
        if (state.getGroups().size() > (state.getShowTableDetails() ? 0 : 1)) {
            StandardGroupCell headerGroup = getLastGroupHeader(tableWidth);
            overallColumnGroup.addGroupHeader(headerGroup);
        }
        overallColumnGroup.setWidth(tableWidth);
        table.addColumn(overallColumnGroup);

        return table;
    }

    /**
     * With margins 20 and 20, x 0 and width 700, the minimum is 740, so a 595-wide page becomes
     * 740 wide.
     */
    private static void adjustPageWidthToTable(JasperDesign report, JRElement table) {
        int minPageWidth = report.getLeftMargin() + table.getX() + table.getWidth() + report.getRightMargin();
        if (report.getPageWidth() < minPageWidth)
            report.setPageWidth(minPageWidth);
    }

    /**
     * Configures the theme design as the report: name from the jrxml properties, a single vertical
     * column, orientation from the state, and no pages when there is no data.
     */
    private JasperDesign initJasperDesign() throws Exception {
        JasperDesign report = theme;
        report.setName((String) jrxmlProperties.get("REPORT_NAME"));
        report.setColumnCount(1);
        report.setPrintOrder(PrintOrderEnum.VERTICAL);
        report.setOrientation(OrientationEnum.getByName(state.getPageOrientation()));
        report.setPageWidth(theme.getPageWidth());
        report.setPageHeight(theme.getPageHeight());
        report.setColumnWidth(theme.getColumnWidth());
        report.setColumnSpacing(0);
        report.setLeftMargin(theme.getLeftMargin());
        report.setRightMargin(theme.getRightMargin());
        report.setTopMargin(theme.getTopMargin());
        report.setBottomMargin(theme.getBottomMargin());
        report.setWhenNoDataType(WhenNoDataTypeEnum.NO_PAGES);
        report.setTitleNewPage(false);
        report.setSummaryNewPage(false);
        report.setFloatColumnFooter(true);

        if (state.hasBaseResourceBundle())
            report.setResourceBundle(state.getBaseResourceBundle());

        // Pagination is ignored only for crosstab or OLAP crosstab states in actual-size mode.
        report.setIgnorePagination((state.forCrosstab() || state.forOLAPCrosstab()) && isActualSize());

        // The theme's styles are copied to a list so they can be re-added below by name.
        List<JRStyle> themeStyles = new ArrayList<>();
        themeStyles.addAll(Arrays.asList(theme.getStyles()));

        // mark the report as an Adhoc report
        JRPropertiesMap propMap = report.getPropertiesMap();
        propMap.setProperty("com.brirenex.ji.adhoc.data.adapter", "true");
        propMap.setProperty("com.brirenex.ji.adhoc", "1");
        propMap.setProperty("com.brirenex.ji.adhoc.preferredDataStrategy", dataStrategy.getName());
        propMap.setProperty("net.sf.jasperreports.export.pdf.tagged", "false");
        propMap.setProperty("net.sf.jasperreports.export.pdf.tag.language", "EN-US");
        propMap.setProperty("net.sf.jasperreports.text.truncate.suffix", "...");
        propMap.setProperty("net.sf.jasperreports.print.keep.full.text", "true");
        if (state.printsChart()) {
            propMap.setProperty("net.sf.jasperreports.export.xls.ignore.graphics", "false");
            propMap.setProperty("net.sf.jasperreports.export.xls.remove.empty.space.between.columns", "false");
            propMap.setProperty("net.sf.jasperreports.charts.theme", "default");
        }
        // Copies every export property of the theme onto the report, overwriting the values set
        // above when the names match.
        List<JRPropertiesUtil.PropertySuffix> suffixes = JRPropertiesUtil.getProperties(theme, "net.sf.jasperreports.export.");
        if (suffixes != null) {
            for (JRPropertiesUtil.PropertySuffix suffix : suffixes) {
                propMap.setProperty("net.sf.jasperreports.export." + suffix.getSuffix(), suffix.getValue());
            }
        }
        // Imports are needed because the generated expressions refer to AdhocEngineServiceImpl by
        // its simple name.
        report.addImport("com.brirenex.ji.adhoc.jr.AdhocReportUtils");
        report.addImport("com.brirenex.ji.adhoc.service.AdhocEngineServiceImpl");
        // Adds only styles whose names are not yet in the report, so no style name is registered
        // twice.
        for (JRStyle style : themeStyles) {
            if (!report.getStylesMap().containsKey(style.getName())) {
                report.addStyle(style);
            }
        }
        return report;
    }

    /**
     * Returns null for a null column; otherwise the column gets the ad hoc width and a header
     * cell.
     */
    private StandardColumn getStandardColumn(AdhocColumn col) {
        if (col != null) {
            StandardColumn column = new StandardColumn();
            column.setWidth(col.getWidth());
            column.setColumnHeader(getColumnHeader(col));
            return column;
        }
        return null;
    }

    private DesignCell getColumnHeader(AdhocColumn col) {
        if (col != null) {
            DesignCell headerCell = new DesignCell();
            JRDesignTextField headerTextField = getColumnHeader(col, 0, col.getLabelExpressionForJRXML(true), col.getWidth());
            headerCell.addElement(headerTextField);
            // The cell height is taken from the text field, so every header cell is
            // headerBandHeight tall.
            headerCell.setHeight(headerTextField.getHeight());
            return headerCell;
        }
        return null;
    }

    /**
     * Builds the detail cell that shows a column's per-row value; spacer columns get a text field
     * with no expression.
     */
    private void setDetailCell(StandardColumn column, AdhocColumn col) throws Exception {
        if (col != null) {
            DesignCell detailCell = new DesignCell();
            JRDesignTextField detailTextField = getDetailField(0, col);
            // Overrides the stretch type set in getDetailField so each detail cell fills the row
            // height.
            detailTextField.setStretchType(StretchTypeEnum.RELATIVE_TO_BAND_HEIGHT);
            detailCell.setHeight(detailTextField.getHeight());
            String expression = null;
            if (!isSpacer(col)) {
                // The detail field name is the DETAIL level field name joined by an underscore to
                // the column's field name.
                String fieldName = QueryLevel.Type.DETAIL.getFieldName() + "_" + col.getFieldName();

                AdhocField field = dataStrategy.getFieldForName(fieldName);
                // fall back to the aggregated field when there is no detail field
                if (field == null) {
                    // The aggregate field is used only for its type; the expression below still
                    // references the detail field name.
                    field = dataStrategy.getFieldForName(col.getAggregateColumnName());
                }
                // Throws an IllegalArgumentException when neither field exists.
                if (field == null)
                    throw new IllegalArgumentException(
                            "Can't find either of these fields: " + fieldName + ", " + col.getAggregateColumnName());


                expression = getFieldRef(fieldName);
                String type = field.getType();
                // For date, time and timestamp values, when the engine does not apply client time
                // zone formatting, the pattern is formatted in the System time zone.
                if (TypeUtil.isDateType(type) || TypeUtil.isTimeType(type) || TypeUtil.isTimestampType(type)) {
                    boolean clientTimezone = dataStrategy.getAdhocEngine().toApplyDateClientTimezoneFormatting(type);
                    if (!clientTimezone) {
                        detailTextField.getPropertiesMap().setProperty("net.sf.jasperreports.pattern.timezone", "System");
                    }
                }
            }
            if (expression != null) {
                detailTextField.setExpression(new JRDesignExpression(expression));
            }
            detailCell.addElement(detailTextField);
            column.setDetailCell(detailCell);
        }
    }

    /**
     * A zero-height cell takes no vertical space but keeps the column in the table.
     */
    private DesignCell getEmptyDetailCell(AdhocColumn col) throws Exception {
        DesignCell detailCell = new DesignCell();
        detailCell.setHeight(0);
        return detailCell;
    }

    /**
     * First-column cell of the table footer, showing the summary row title across the first
     * column's width.
     */
    private DesignCell getFirstTableFooter(int firstColumnGroupWidth) {
        DesignCell firstColumnGroupTableFooterCell = new DesignCell();
        firstColumnGroupTableFooterCell.setHeight(headerBandHeight);
        JRDesignTextField textField = new JRDesignTextField();
        textField.setStretchWithOverflow(true);
        textField.setStyleNameReference("TableSummaryTextStyle");
        textField.setX(0);
        textField.setY(0);
        textField.setWidth(firstColumnGroupWidth);
        textField.setHeight(headerBandHeight);
        textField.setKey("staticText-1");
        textField.setStretchType(StretchTypeEnum.RELATIVE_TO_BAND_HEIGHT);
        textField.setExpression(new JRDesignExpression(getJavaStringOrNull(String.valueOf(state.getSummaryRowTitle()))));
        firstColumnGroupTableFooterCell.addElement(textField);
        return firstColumnGroupTableFooterCell;
    }

    /**
     * A column shows a grand total only when it has a function and showSummary is set; any other
     * column gets an empty cell with the summary style, so the footer row stays uniform.
     */
    private DesignCell getTableFooter(AdhocColumn col) throws Exception {
        if (col != null) {
            DesignCell footerCell = new DesignCell();
            footerCell.setHeight(headerBandHeight);
            if (col.hasFunction() && col.isShowSummary()) {
                JRDesignTextField summaryTextField = new JRDesignTextField();
                summaryTextField.setStretchWithOverflow(true);
                summaryTextField.setBlankWhenNull(true);
                summaryTextField.setEvaluationTime(EvaluationTimeEnum.NOW);
                summaryTextField.setStyleNameReference("TableSummaryTextStyle");
                summaryTextField.setX(0);
                summaryTextField.setY(0);
                summaryTextField.setWidth(col.getWidth());
                summaryTextField.setHeight(headerBandHeight);
                summaryTextField.setKey("textField");
                summaryTextField.setStretchType(StretchTypeEnum.RELATIVE_TO_BAND_HEIGHT);
                summaryTextField.setHorizontalAlignment(HorizontalAlignEnum.getByName(col.getAlignment()));
                String expression;
                FilterTypesEnum conditionType = null;

                // The total is read from the TOP level field, named as the TOP prefix, an
                // underscore and the column's field name.
                if (!strategyIsUnrolled) {
                    if (isPercentColumn(col)) { //Special logic for percent columns
                        expression = getHundredPercentExpression();
                        conditionType = FilterTypesEnum.NUMERIC;
                    } else
                        expression = getFieldRef(QueryLevel.Type.TOP.getFieldName() + "_" + col.getFieldName());
                } else {
                    expression = getFieldRef(QueryLevel.Type.TOP.getFieldName() + "_" + col.getFieldName());
                }

                summaryTextField.setExpression(new JRDesignExpression(expression));
                if (conditionType != null) {
                    summaryTextField.getPropertiesMap().setProperty("net.sf.jasperreports.components.condition.type", conditionType.getName());
                }
                // Totals use the function mask, since they show aggregated values.
                setFunctionMaskPattern(summaryTextField, col);
                footerCell.addElement(summaryTextField);
            } else
                footerCell.setStyleNameReference("TableSummaryTextStyle");
            return footerCell;
        }
        return null;
    }

    /**
     * Columns with a function get their group aggregate; other columns get an empty cell with the
     * group footer frame style. Returns null for a null column.
     */
    private StandardGroupCell getGroupFooter(AdhocGroup adhocGroup, AdhocColumn adhocColumn, int level) throws Exception {
        if (adhocColumn != null) {
            DesignCell footerCell = new DesignCell();
            footerCell.setHeight(headerBandHeight);
            if (adhocColumn.hasFunction()) {
                JRDesignTextField summaryTextField = getGroupFooterTextField(adhocGroup, adhocColumn, level);
                footerCell.addElement(summaryTextField);
            } else
                footerCell.setStyleNameReference("TableGroupFooterFrameStyle");
            return new StandardGroupCell(adhocGroup.getName(), footerCell);
        }
        return null;
    }

    private StandardGroupCell getFirstGroupFooter(AdhocGroup adhocGroup, int level, int width) throws Exception {
        DesignCell footerCell = new DesignCell();
        footerCell.setHeight(headerBandHeight);
        footerCell.setStyleNameReference("TableGroupFooterFrameStyle");
        // Indents the label by nesting level: with groupIndent 10, level 2 and width 100, the
        // label starts at x 20 with width 80; an offset of 100 or more leaves no label.
        int offset = groupIndent * level;
        if (offset >= width) {
            width = 0;
        } else {
            width -= offset;
        }
        if (width > 0) {
            JRDesignTextField summaryTextField = getGroupFooterLabelTextField(adhocGroup, offset, width);
            footerCell.addElement(summaryTextField);
        }
        return new StandardGroupCell(adhocGroup.getName(), footerCell);

    }

    /**
     * A null prefix lets addParameters copy every ad hoc parameter.
     */
    private void addAllParameters(JasperDesign report, JRDesignDataset dataset) throws JRException {
        addParameters(report, dataset, null);
    }

    /**
     * Only parameters whose names start with the logged-in user parameter name are copied.
     */
    private void addLoggedInUserParameters(JasperDesign report, JRDesignDataset dataset) throws JRException {
        addParameters(report, dataset, UserProfileBuiltInParameterProvider.Parameter.LOGGED_IN_USER.getName());
    }

    /**
     * Copies the ad hoc parameters into the report and, when query information is kept, into the
     * sub-dataset as well.
     */
    private void addParameters(JasperDesign report, JRDesignDataset dataset, String parameterPrefix) throws JRException {
        List<AdhocParameter> adhocParams = new ArrayList<>(state.getReportParameters().values());
        for (AdhocParameter adhocParam : adhocParams) {
            JRDesignParameter parameter = new JRDesignParameter();
            parameter.setName(adhocParam.getParameter().getName());
            // The name is set first because the prefix check reads it; a null prefix lets every
            // parameter through.
            if (parameterPrefix != null && !parameter.getName().startsWith(parameterPrefix))
                continue;

            parameter.setForPrompting(adhocParam.getParameter().isForPrompting());
            parameter.setValueClassName(adhocParam.getParameter().getValueClassName());
            parameter.setNestedTypeName(adhocParam.getParameter().getNestedTypeName());

            // When parameters are saved as default, the current ad hoc expression becomes the
            // default; otherwise the parameter's own default expression text is kept, and a null
            // leaves no default.
            String defaultExpressionText = state.isSaveParamsAsDefault() ? adhocParam.getExpression() : (adhocParam.getParameter().getDefaultValueExpression() == null) ? null :
                    adhocParam.getParameter().getDefaultValueExpression().getText();
            if (defaultExpressionText != null)
                parameter.setDefaultValueExpression(new JRDesignExpression(defaultExpressionText));
            report.addParameter(parameter);

            // The same parameter object is added to the sub-dataset only when the query is added,
            // since the query is where the dataset would use it.
            if (!skipQueryInformation())
                dataset.addParameter(parameter);
        }
    }
}
