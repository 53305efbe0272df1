/*
 * Builds a JasperReports design that shows the ad hoc state as a table component placed in the
 * summary band and filled from its own sub-dataset. getJasperDesign sets up the report from the
 * theme, then builds that sub-dataset in order: parameters, query, fields, per-column mask
 * parameters and one group per ad hoc group. It then adds the title and the summary, but only when
 * the state is not empty. addSummary gets the table from getTable and puts it in place of the
 * keyed placeholder, or of a new rectangle. getTable builds one table column per ad hoc column,
 * with its header, detail, group footer and table footer cells, all inside one overall column
 * group. Group cells name the dataset groups, so both sides use the group names as they stand
 * after state.setUniqueNames().
 */
package com.brirenex.ji.adhoc.service;

import com.brirenex.commons.adhoc.AdhocField;
import com.brirenex.commons.dataset.expr.TypeUtil;
import com.brirenex.commons.query.QueryLevel;
import com.brirenex.ji.adhoc.AdhocColumn;
import com.brirenex.ji.adhoc.AdhocGroup;
import com.brirenex.ji.adhoc.AdhocUnifiedState;
import com.brirenex.ji.adhoc.query.CompiledQuery;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.sf.jasperreports.components.sort.FilterTypesEnum;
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
import net.sf.jasperreports.engine.design.JRDesignPropertyExpression;
import net.sf.jasperreports.engine.design.JRDesignRectangle;
import net.sf.jasperreports.engine.design.JRDesignTextField;
import net.sf.jasperreports.engine.design.JasperDesign;
import net.sf.jasperreports.engine.type.EvaluationTimeEnum;
import net.sf.jasperreports.engine.type.HorizontalTextAlignEnum;
import net.sf.jasperreports.engine.type.HyperlinkTargetEnum;
import net.sf.jasperreports.engine.type.HyperlinkTypeEnum;
import net.sf.jasperreports.engine.type.OrientationEnum;
import net.sf.jasperreports.engine.type.PrintOrderEnum;
import net.sf.jasperreports.engine.type.SplitTypeEnum;
import net.sf.jasperreports.engine.type.StretchTypeEnum;
import net.sf.jasperreports.engine.type.WhenResourceMissingTypeEnum;

import org.apache.commons.collections.CollectionUtils;

/**
 * Fills the table and page layout from the inherited state, compiled query, theme and band sizes
 * that init stores through the superclass.
 */
public class TableReportBuilder extends AbstractReportBuilder {

    /**
     * Set to true on every generated report so that consumers can tell its table reads a flattened
     * sub-dataset.
     */
    public static final String PROPERTY_TABLE_FLATTENED_DATA_SET = "com.brirenex.jasperserver.adhoc.table.flattened.data.set";
    /**
     * Name shared by the sub-dataset and the table's dataset run, which ties the two together.
     */
    protected static final String TABLE_DATASET_NAME = "tableDataset";

    @Override
    public void init(AdhocUnifiedState state, CompiledQuery compiledQuery, JasperDesign theme, Map jrmxmlProperties) throws Exception {
        // The superclass stores the state, query, theme and properties before the width sum below
        // reads the state.
        super.init(state, compiledQuery, theme, jrmxmlProperties);
        // contentWidth is the sum of all column widths, spacers included; for example widths 100,
        // 50 and 80 give 230.
        contentWidth = 0;
        for (int i = 0; i < state.getColumns().size(); i++) {
            AdhocColumn col = state.getColumns().get(i);
            contentWidth = contentWidth + col.getWidth();
        }
    }

    /**
     * Registers two String parameters for each non-spacer column, one for its function mask and
     * one for its plain mask. setMaskPattern and setFunctionMaskPattern refer to them when a
     * column has no explicit mask, and skip spacers in the same way.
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
     * Adds the parameter only if no parameter with that name exists yet, so two columns that share
     * a name share one parameter and addParameter never sees a duplicate.
     */
    private void addColumnMaskParams(JRDesignDataset dataset, AdhocColumn column, boolean isFunction) throws JRException {
        String name = maskParameterName(column, isFunction);
        if (!dataset.getParametersMap().keySet().contains(name)) {
            JRDesignParameter maskParam = new JRDesignParameter();
            maskParam.setName(name);
            maskParam.setValueClass(String.class);
            maskParam.setForPrompting(false);
            // The default value is evaluated at fill time, so the mask follows the report's locale
            // and time zone; the function mask uses the column's function type, and the plain mask
            // uses the column's own type.
            JRDesignExpression expression = new JRDesignExpression(
                    "AdhocReportUtils.getDefaultMask(\"" + (isFunction ? column.getFunctionType(true) : column.getType()) + "\", $P{REPORT_LOCALE}, $P{REPORT_TIME_ZONE})");
            maskParam.setDefaultValueExpression(expression);
            dataset.addParameter(maskParam);
        }
    }

    /**
     * For a column named sales this gives _sales_AdHocFunctionMask or _sales_AdHocMask.
     */
    private String maskParameterName(AdhocColumn column, boolean isFunction) {
        return "_" + column.getName() + "_AdHoc" + (isFunction ? "Function" : "") + "Mask";
    }

    /**
     * A pattern expression that reads the mask parameter, so the pattern is resolved when the
     * report is filled rather than fixed in the design.
     */
    private JRDesignExpression columnMaskExpression(AdhocColumn column, boolean isFunction) {
        return new JRDesignExpression("$P{" + maskParameterName(column, isFunction) + "}");
    }

    /**
     * Builds a dataset group whose break expression is the given text; a group is kept off a page
     * that has less than 60 units left.
     */
    private JRDesignGroup getGroup(String name, String expr) {
		JRDesignGroup group = new JRDesignGroup();
		group.setName(name);
        group.setMinHeightToStartNewPage(60);
		group.setExpression(new JRDesignExpression(expr));
		return group;
	}

	/** Creates the merged group header cell spanning the whole table */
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
                
        // Joins the formatted values of the leading groups with ", ". When details are hidden the
        // last group is left out, because each of its rows already stands for one value of it. For
        // groups A, B, C with details hidden the loop runs only for i = 1, which gives "A, B".
        AdhocGroup firstGroup = state.getGroups().get(0);
        JRDesignExpression expression = getGroupHeaderLabelTextField(firstGroup);
        AdhocGroup adhocGroup = firstGroup;
		// The loop needs at least one group. getTable calls this method only when there is more
		// than one group with details hidden, or at least one with details shown.
		for (int i = 1; i < state.getGroups().size() - (state.getShowTableDetails() ? 0 : 1); i++) {
            adhocGroup = state.getGroups().get(i);
            expression = new JRDesignExpression(expression.getText() + " + \", \"  + " + getGroupHeaderLabelTextField(adhocGroup).getText());
        }
        textField.setExpression(expression);
        textField.getPropertiesMap().setProperty("net.sf.jasperreports.components.condition.type", FilterTypesEnum.TEXT.getName());
        
        headerCell.addElement(textField);
        
		// The cell is tied to the last group joined into the label, so the merged header repeats
		// each time that group, the finest one shown, breaks.
		return new StandardGroupCell(adhocGroup.getName(), headerCell);
	}
	
	/**
	 * Creates the display label for a column header
	 * @param col
	 * @param x
	 * @param label
	 * @param width
	 * @return a jasperreports object to be rendered in the html
	 */

	private JRDesignTextField getColumnHeader(AdhocColumn col, int x, String label, int width) {
		JRDesignTextField textField = null;
		
		// Spacer columns and columns without a label get an empty expression text, so their header
		// cell still exists but shows no text.
		if (isSpacer(col)) { // no spacer
			label = "";
		} 
		
		if (!col.hasLabel()) {
			label =  "";
		}
		
		textField = new JRDesignTextField();
		textField.setBlankWhenNull(true);
		textField.setStretchWithOverflow(true);
		textField.setStretchType(StretchTypeEnum.RELATIVE_TO_BAND_HEIGHT);
		textField.setStyleNameReference("TableColumnHeaderTextStyle");
		
		textField.setX(x);
		textField.setY(0);
		textField.setWidth(width);
		textField.setHeight(headerBandHeight);
		// The column's alignment name is mapped to the JasperReports text alignment enum.
		textField.setHorizontalTextAlign(HorizontalTextAlignEnum.getByName(col.getAlignment()));
		
		// The label is used as expression text, so it must already be a valid JRXML expression and
		// not plain text.
		textField.setExpression(new JRDesignExpression(label));
        // Marks the field's value as text for the table component's conditional handling.
        textField.getPropertiesMap().setProperty("net.sf.jasperreports.components.condition.type", FilterTypesEnum.TEXT.getName());

		return textField;
	}


    private boolean isPercentColumn(AdhocColumn column) throws Exception{

        return false;
    }
    
    /**
     * Creates display label for a GroupFooter for one particular column
     * @param group
     * @param column
     * @return a jasperreports object to be rendered
     */

	private JRDesignTextField getGroupFooterTextField(AdhocGroup group, AdhocColumn column, int level) throws Exception {
		
		// Builds one column's cell for a group subtotal. Columns without a function get an empty
		// styled field that keeps the row's layout.
		JRDesignTextField summary = new JRDesignTextField();
		summary.setStretchWithOverflow(true);
        summary.setBlankWhenNull(true);
        summary.setStyleNameReference("TableGroupFooterTextStyle");


        summary.setX(0);
        summary.setY(0);
        summary.setWidth(column.getWidth());
        summary.setHeight(headerBandHeight);
        summary.setStretchType(StretchTypeEnum.RELATIVE_TO_BAND_HEIGHT);
        summary.setHorizontalTextAlign(HorizontalTextAlignEnum.getByName(column.getAlignment()));

        if (column.hasFunction()) {
            EvaluationTimeEnum evaluationTime = EvaluationTimeEnum.NOW;
            String expression = null;

            // The subtotal is read from a field named after the group and the column; for group
            // region and column sales that is region_sales.
            expression = getFieldRef(group.getName() + "_" + column.getName());
           
            summary.setEvaluationTime(evaluationTime);
            if (expression != null)
                summary.setExpression(new JRDesignExpression(expression)); 
            // The function mask applies here, since the value is an aggregate and not a raw column
            // value.
            setFunctionMaskPattern(summary, column);
        }
       
		return summary;
	}

	/**
	 * Group total label for the first column, placed at x so that it can be indented by group
	 * level.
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
		// The expression comes from the one-argument overload, which wraps the group value in the
		// totals message.
		textField.setExpression(getGroupFooterLabelTextField(group));
        textField.getPropertiesMap().setProperty("net.sf.jasperreports.components.condition.type", FilterTypesEnum.TEXT.getName());
		return textField;
	}

    /**
     * Detail text field sized to the column's width and the detail band height. setDetailCell
     * changes its stretch type afterwards to fit the table cell.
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
        textField.setHorizontalTextAlign(HorizontalTextAlignEnum.getByName(column.getAlignment()));

        // The plain mask is used here, not the function mask, because detail rows show raw values.
        setMaskPattern(textField, column);
        return textField;

    }

    /**
     * An explicit function mask becomes a fixed pattern. Without one, the pattern comes from the
     * function mask parameter at fill time. Spacers get neither.
     */
    private void setFunctionMaskPattern(JRDesignTextField textField, AdhocColumn column) {
        if (!isSpacer(column)) {
            if (column.getFunctionMaskOrDefault() == null) {
                textField.setPatternExpression(columnMaskExpression(column, true));
            } else {
                textField.setPattern(column.getFunctionMaskOrDefault());
            }
        }

    }

	/**
	 * Builds the expression text that formats the group's field value using the group's mask, or a
	 * null literal when there is none, along with its type, the report locale and the time zone.
	 */
	private JRDesignExpression getGroupHeaderLabelTextField(AdhocGroup adhocGroup){
		String expr = "AdhocReportUtils.formatValue(" + getFieldRef(adhocGroup.getName()) + ", " +
                getJavaStringOrNull(adhocGroup.getMask()) + ",\"" + adhocGroup.getType()  + "\", $P{REPORT_LOCALE}, $P{REPORT_TIME_ZONE})";

		return  new JRDesignExpression(expr);
	}

    /**
     * Passes the formatted group value as the only argument of the ADH_088_TABLE_TOTALS message,
     * which is looked up in the report locale.
     */
    private JRDesignExpression getGroupFooterLabelTextField(AdhocGroup adhocGroup) {
        String expr = "AdhocReportUtils.getMessage(\"ADH_088_TABLE_TOTALS\", new Object[]{AdhocReportUtils.formatValue(" + getFieldRef(adhocGroup.getName()) + ", " +
                getJavaStringOrNull(adhocGroup.getMask()) + ",\"" + adhocGroup.getType() + "\", $P{REPORT_LOCALE}, $P{REPORT_TIME_ZONE})}, $P{REPORT_LOCALE})";
        return new JRDesignExpression(expr);
    }

    /**
     * Spacers are marked only by the type string _spacer; they take up width but get no masks,
     * fields or metadata.
     */
    private boolean isSpacer(AdhocColumn col) {
        return "_spacer".equals(col.getType());
    }


    /**
     * Same choice as setFunctionMaskPattern, but using the column's plain mask and its plain mask
     * parameter.
     */
    private void setMaskPattern(JRDesignTextField textField, AdhocColumn column) {
        if (!isSpacer(column)) {
            if (column.getMask() == null) {
                textField.setPatternExpression(columnMaskExpression(column, false));
            } else {
                textField.setPattern(column.getMask());
            }
        }

    }

    @Override
    public JasperDesign getJasperDesign() throws Exception {
		// initJasperDesign configures the theme design itself and returns it, so the theme object
		// becomes the report.
		JasperDesign report = initJasperDesign();
        report.getPropertiesMap().setProperty(PROPERTY_TABLE_FLATTENED_DATA_SET, Boolean.TRUE.toString());
        
        // The sub-dataset is the table's data source; the main report itself holds no fields for
        // the table.
        JRDesignDataset subDataset = new JRDesignDataset(false);
        subDataset.setName(TABLE_DATASET_NAME);
		// A missing resource key prints the key itself instead of failing the fill.
		subDataset.setWhenResourceMissingType(WhenResourceMissingTypeEnum.KEY);
		// Asks JasperReports to create sort fields for the groups, so rows stay together under
		// each group break.
		subDataset.getPropertiesMap().setProperty("net.sf.jasperreports.create.sort.fields.for.groups", String.valueOf(Boolean.TRUE));
        
		// Parameters are either all added or, when parameter information is skipped, only the
		// profile attributes are added.
		if (!skipParameterInformation()) {
			addAllParameters(report, subDataset);
		} else {
			addProfileAttributes(report, subDataset);
		}

		if (!skipQueryInformation()) {
			addQuery(subDataset);
		}

        addFields(subDataset);
        // Must run after the fields are added and before the table is built, because pattern
        // expressions in the table refer to these parameters.
        addColumnMaskParams(subDataset);

        state.setUniqueNames();

        // Groups are added after the unique names are set, because the table cells built later
        // name the groups the same way.
        addGroups(subDataset);

        report.addDataset(subDataset);

        // An empty state still gets the sub-dataset, but no title and no table.
        if (!state.isEmpty()) {
            addTitle(report);
            addSummary(report);
        }

		return report;
	}

    private void addGroups(JRDesignDataset subDataset) throws Exception {
        //create groups
        for (int i = 0; i < state.getGroups().size(); i++) {
            AdhocGroup adhocGroup = state.getGroups().get(i);
            JRDesignGroup group = getGroup(adhocGroup.getName(), getFieldRef(adhocGroup.getName()));
            subDataset.addGroup(group);
        }
    }

    public void addSummary(JasperDesign report) throws Exception {
        // The theme may already have a summary band; a new one is created only when it has none,
        // sized to the header band height and allowed to stretch.
        JRDesignBand summaryBand = (JRDesignBand) report.getSummary();
        if (summaryBand == null) {
            summaryBand = new JRDesignBand();
            summaryBand.setHeight(headerBandHeight);
            summaryBand.setSplitType(SplitTypeEnum.STRETCH);
            report.setSummary(summaryBand);
        }

        // getTable adds exactly one column, the overall column group, so its width is the width of
        // the whole table.
        StandardTable table = getTable(report);

        int tableWidth = 0;
        if (!table.getColumns().isEmpty()) {
            tableWidth = table.getColumns().get(0).getWidth();
        }

        // A theme may mark where the table goes with an element keyed ADHOC_COMPONENT_KEY. Its
        // position and size are reused, and it is removed so that the table takes its place.
        JRDesignElement placeholder = (JRDesignElement) summaryBand.getElementByKey("ADHOC_COMPONENT_KEY");
        if (placeholder == null) {
            // This rectangle is never added to the band; it only supplies the position and size
            // for the component.
            placeholder = new JRDesignRectangle();
            placeholder.setX(0);
            placeholder.setY(0);
            placeholder.setWidth(tableWidth);
            placeholder.setHeight(summaryBand.getHeight());
        } else {
            // At actual size a placeholder narrower than the table is widened, so the table is not
            // squeezed into it.
            if (isActualSize() && tableWidth > placeholder.getWidth()) {
                placeholder.setWidth(tableWidth);
            }
            summaryBand.removeElement(placeholder);
        }

        JRDesignComponentElement componentElement = new JRDesignComponentElement(report);

        componentElement.setX(placeholder.getX());
        componentElement.setY(placeholder.getY());
        componentElement.setWidth(placeholder.getWidth());
        componentElement.setHeight(placeholder.getHeight());
        componentElement.setPositionType(placeholder.getPositionTypeValue());
        componentElement.setStyleNameReference("TableFrameStyle");

        // The standard JasperReports components namespace and the table name identify the
        // component type.
        ComponentKey key = new ComponentKey("http://jasperreports.sourceforge.net/jasperreports/components", "c", "table");
        componentElement.setComponentKey(key);
        componentElement.setComponent(table);
        summaryBand.addElement(componentElement);

        if (isActualSize()) {
            // Runs after the component is sized, because the page width is computed from the
            // component's x and width.
            adjustPageWidthToTable(report, componentElement);
        }
    }

    private StandardTable getTable(JasperDesign report) throws Exception{
        //add table as a component
         StandardTable table = new StandardTable();

        // With no data, the table still prints its header and footer sections but no detail rows.
        table.setWhenNoDataType(WhenNoDataTypeTableEnum.ALL_SECTIONS_NO_DETAIL);

		JRDesignDatasetRun datasetRun = new JRDesignDatasetRun();
		datasetRun.setDatasetName(TABLE_DATASET_NAME);
		// The data source is looked up at fill time from the parameters map under a fixed key, so
		// the caller must supply it there.
		datasetRun.setDataSourceExpression(new JRDesignExpression("$P{REPORT_PARAMETERS_MAP}.get(\"com.brirenex.ji.adhoc.report.data.source\")"));
		table.setDatasetRun(datasetRun);
		StandardColumnGroup overallColumnGroup = new StandardColumnGroup();
        
        int tableWidth = 0;

        if (!state.isEmpty()) {

            List cols = state.getColumns();
            boolean tableHasSummary = false;
            // True if any column asks for a summary; this alone decides whether every column gets
            // a table footer.
            for (AdhocColumn col : state.getColumns()) {
                tableHasSummary = tableHasSummary || col.isShowSummary();
            }
            // Group footers need table totals turned on and at least one group.
            boolean tableHasGroupSummary = state.isShowTableTotals() && state.getGroups().size() > 0;
            boolean tableHasGrandTotalSummary = tableHasSummary;

            boolean isFirstColumn = true;

            for (Object columnObject : cols) {
                AdhocColumn col = (AdhocColumn) columnObject;
                StandardColumn column = getStandardColumn(col);
                if (state.getShowTableDetails()) {
                    setDetailCell(column, col);
                } else {
                    column.setDetailCell(getEmptyDetailCell());
                }
                if (tableHasGroupSummary) {
                    for (int i = 0; i < state.getGroups().size(); i++) {
                        AdhocGroup adhocGroup = state.getGroups().get(i);
                        // The first column holds the indented group total label; every other
                        // column holds its own subtotal or an empty cell for each group, in group
                        // order, with i as the nesting level.
                        column.addGroupFooter(isFirstColumn ? getFirstGroupFooter(adhocGroup, i, col.getWidth()) : getGroupFooter(adhocGroup, col, i));
                    }
                }
                if (tableHasGrandTotalSummary) {
                	// The first column shows the summary row title only when group footers also
                	// exist; otherwise it gets a normal footer like the other columns.
                	column.setTableFooter(isFirstColumn&&tableHasGroupSummary?getFirstTableFooter(col.getWidth()):getTableFooter(col));
                }
                overallColumnGroup.addColumn(column);
                tableWidth += col.getWidth();
                isFirstColumn = false;
            }


            //if there are more groups than detail
            if (state.getGroups().size() > (state.getShowTableDetails() ? 0 : 1)) {
                StandardGroupCell headerGroup = getLastGroupHeader(tableWidth);
                overallColumnGroup.addGroupHeader(headerGroup);
            }
        }
		
		// the table always gets at least one column
		if(CollectionUtils.isEmpty(overallColumnGroup.getColumns())){
			overallColumnGroup.addColumn(getEmptyStandardColumn());
		}

        // The group width is the sum of the real column widths, so it stays 0 when only the empty
        // column was added.
        overallColumnGroup.setWidth(tableWidth);
        table.addColumn(overallColumnGroup);

        return table;
    }

    private static void adjustPageWidthToTable(JasperDesign report, JRElement table) {
        // For example a left margin of 20, a table at x 0 with width 900 and a right margin of 20
        // need a page 940 wide; the page is widened to fit but never made narrower.
        int minPageWidth = report.getLeftMargin() + table.getX() + table.getWidth() + report.getRightMargin();
        if (report.getPageWidth() < minPageWidth) {
            report.setPageWidth(minPageWidth);
        }
    }

    private JasperDesign initJasperDesign() throws Exception{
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

		report.setWhenNoDataType(theme.getWhenNoDataTypeValue());

		report.setTitleNewPage(false);
        report.setSummaryNewPage(false);
		report.setFloatColumnFooter(true);
        if (state.hasBaseResourceBundle()) {
            report.setResourceBundle(state.getBaseResourceBundle());
        }

        // Pagination is ignored only when the state is for a crosstab or an OLAP crosstab and the
        // report is at actual size.
        report.setIgnorePagination(((state.forCrosstab() || state.forOLAPCrosstab()) && isActualSize()) ? true : false);
		
		// The styles are copied into a list before the report is changed, so the loop below does
		// not walk the report's own style array while adding to it.
		List themeStyles = new ArrayList();
		themeStyles.addAll(Arrays.asList(theme.getStyles()));

		JRPropertiesMap propMap = report.getPropertiesMap();
        propMap.setProperty("com.brirenex.ji.adhoc.data.adapter", "true");
        propMap.setProperty("com.brirenex.ji.adhoc", "1");
        // Records the compiled query's data strategy name so it can be read from the report later.
        propMap.setProperty("com.brirenex.ji.adhoc.preferredDataStrategy", compiledQuery.getDataStrategy().getName());

        // These properties turn on tagged PDF output with an English language tag and a fixed
        // document title, truncate text with an ellipsis and keep the full text in the printed
        // output.
        propMap.setProperty("net.sf.jasperreports.export.pdf.tagged", "true");
        propMap.setProperty("net.sf.jasperreports.export.pdf.tag.language", "EN-US");
        propMap.setProperty("net.sf.jasperreports.export.pdf.metadata.title", "Ad Hoc Report");
        propMap.setProperty("net.sf.jasperreports.export.pdf.display.metadata.title", "true");
        propMap.setProperty("net.sf.jasperreports.components.table.generate.pdf.tags", "true");
        propMap.setProperty("net.sf.jasperreports.text.truncate.suffix", "...");
        propMap.setProperty("net.sf.jasperreports.print.keep.full.text", "true");

        // Copies every export property defined on the theme onto the report under the same name.
        List<JRPropertiesUtil.PropertySuffix> suffixes = JRPropertiesUtil.getProperties(theme, "net.sf.jasperreports.export.");
        if (suffixes != null) {
            for (JRPropertiesUtil.PropertySuffix suffix : suffixes) {
                propMap.setProperty("net.sf.jasperreports.export." + suffix.getSuffix(), suffix.getValue());
            }
        }

		// Generated expressions call AdhocReportUtils by its simple name, so they only compile
		// with this import.
		report.addImport("com.brirenex.ji.adhoc.jr.AdhocReportUtils");

        for (Iterator iterator = themeStyles.iterator(); iterator.hasNext();) {
			JRStyle style = (JRStyle) iterator.next();
			// A style is added only if its name is not yet in the report's style map, so no name
			// is registered twice.
			if (!report.getStylesMap().containsKey(style.getName()))
				 report.addStyle(style);
		}
		return report;
	}


	/**
	 * Returns null for a null column. Otherwise the column gets its width and header; the detail
	 * and footer cells are set later by getTable.
	 */
	private StandardColumn getStandardColumn(AdhocColumn col) {
		if(col != null){
			StandardColumn column = new StandardColumn();
			column.setWidth(col.getWidth());
			column.setColumnHeader(getColumnHeader(col));
			return column;
		}
		return null;
	}

	private DesignCell getColumnHeader(AdhocColumn col) {
		if(col != null){
			DesignCell headerCell = new DesignCell();

			JRDesignTextField headerTextField = getColumnHeader(col, 0, col.getLabelExpressionForJRXML(true), col.getWidth());
			headerCell.addElement(headerTextField);
			// The cell takes the text field's height, so every header cell is as tall as the
			// header band.
			headerCell.setHeight(headerTextField.getHeight());
			return headerCell;
		}
		return null;
	}

	void setDetailCell(StandardColumn column, AdhocColumn col) throws Exception {
        if(col != null){
            DesignCell detailCell = new DesignCell();
            JRDesignTextField detailTextField = getDetailField(0, col);
            // Inside a table cell the field stretches with the row, which replaces the
            // tallest-object setting from getDetailField.
            detailTextField.setStretchType(StretchTypeEnum.RELATIVE_TO_BAND_HEIGHT);
            detailCell.setHeight(detailTextField.getHeight());

            String expression = null;

            if (!isSpacer(col)) {
                // The column's value is looked up first as a detail-level field, the detail level
                // name joined to the column name by an underscore, and then under the aggregate
                // column name.
                String fieldName = QueryLevel.Type.DETAIL.getFieldName() + "_" + col.getName();
                AdhocField field = compiledQuery.getFieldForName(fieldName);
                if (field == null) {
                    field = compiledQuery.getFieldForName(col.getAggregateColumnName());
                    fieldName = col.getAggregateColumnName();
                }
                if (field == null) {
                    // A column whose value is in neither field stops the build, rather than
                    // producing a report that cannot compile.
                    throw new IllegalArgumentException("Can't find either of these fields: " + fieldName + ", " + col.getAggregateColumnName());
                }

                expression = getFieldRef(fieldName);

                //apply client timezone only to those types which are supposed to be in client timezone
                String type = field.getType();
                // Date, time and timestamp fields that the engine says must not use client time
                // zone formatting are formatted in the System time zone instead.
                if(TypeUtil.isDateType(type)||TypeUtil.isTimeType(type)||TypeUtil.isTimestampType(type)){
                	boolean clientTimezone = compiledQuery.getDataStrategy().getAdhocEngine().toApplyDateClientTimezoneFormatting(type);
                	if(!clientTimezone){
                		detailTextField.getPropertiesMap().setProperty("net.sf.jasperreports.pattern.timezone", "System");
                	}
                }

                // When exporter metadata is turned on, the column label becomes the XLS and CSV
                // column name, so exported sheets get named columns.
                if (insertExporterMetadata) {
                    JRDesignPropertyExpression propExpr = new JRDesignPropertyExpression();
                    propExpr.setName("net.sf.jasperreports.export.xls.column.name");
                    propExpr.setValueExpression(new JRDesignExpression(col.getLabelExpressionForJRXML(true)));
                    detailTextField.addPropertyExpression(propExpr);

                    propExpr = new JRDesignPropertyExpression();
                    propExpr.setName("net.sf.jasperreports.export.csv.column.name");
                    propExpr.setValueExpression(new JRDesignExpression(col.getLabelExpressionForJRXML(true)));
                    detailTextField.addPropertyExpression(propExpr);
                }
            }

            // Spacers reach this point with no expression, so their cell holds a text field with
            // nothing to show.
            if (expression != null)
                detailTextField.setExpression(new JRDesignExpression(expression));

            detailCell.addElement(detailTextField);

            column.setDetailCell(detailCell);
        }
	}

    /**
     * A zero-height cell lets hidden details take up no space while each column still has a detail
     * cell.
     */
    private DesignCell getEmptyDetailCell() {
        DesignCell detailCell = new DesignCell();
        detailCell.setHeight(0);
        return detailCell;
    }

    /**
     * Cell that shows the summary row title in the first column when group totals are also shown.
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
		
		// The title is turned into a quoted Java string literal; String.valueOf writes a null
		// title as the text null, so escaping never receives null. A title such as say "hi"
		// becomes "say \"hi\"".
		textField.setExpression(new JRDesignExpression("\"" + escapeJavaStringContent(String.valueOf(state.getSummaryRowTitle())) + "\""));
		firstColumnGroupTableFooterCell.addElement(textField);
		
		return firstColumnGroupTableFooterCell;
	}
	
	private DesignCell getTableFooter(AdhocColumn col) throws Exception {
        if(col != null){
            DesignCell footerCell = new DesignCell();
            footerCell.setHeight(headerBandHeight);

            // Only a column that has a function and shows a summary gets a value; any other column
            // gets an empty cell in the summary style, so the footer row stays unbroken.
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
                summaryTextField.setHorizontalTextAlign(HorizontalTextAlignEnum.getByName(col.getAlignment()));

                String expression;
                FilterTypesEnum conditionType = null;

                if (!strategyIsUnrolled) {
                    if (isPercentColumn(col)) {
                        expression = getHundredPercentExpression();
                        conditionType = FilterTypesEnum.NUMERIC;
                    } else {
                        // The grand total is read from the TOP level field for the column, the
                        // level name joined to the column name by an underscore.
                        expression = getFieldRef(QueryLevel.Type.TOP.getFieldName() + "_" + col.getName());
                    }
                } else {
                	expression = getFieldRef(QueryLevel.Type.TOP.getFieldName() + "_" + col.getName());
                }

                summaryTextField.setExpression(new JRDesignExpression(expression));
                if (conditionType != null) {
                    summaryTextField.getPropertiesMap().setProperty("net.sf.jasperreports.components.condition.type", conditionType.getName());
                }
                // The function mask applies because this value is an aggregate.
                setFunctionMaskPattern(summaryTextField, col);

                footerCell.addElement(summaryTextField);
            } else {
                footerCell.setStyleNameReference("TableSummaryTextStyle");
            }
            return footerCell;
        }

        return null;
	}
	
	/**
	 * Each cell is tied to its group by name, so the table prints it when that dataset group ends.
	 */
	private StandardGroupCell getGroupFooter(AdhocGroup adhocGroup, AdhocColumn adhocColumn, int level) throws Exception {
        if(adhocColumn != null){
            DesignCell footerCell = new DesignCell();
            footerCell.setHeight(headerBandHeight);

            if (adhocColumn.hasFunction() && adhocColumn.isShowSummary()) {
                JRDesignTextField summaryTextField = getGroupFooterTextField(adhocGroup, adhocColumn, level);
                footerCell.addElement(summaryTextField);
            } else {
                footerCell.setStyleNameReference("TableGroupFooterFrameStyle");
            }

            return new StandardGroupCell(adhocGroup.getName(), footerCell);
        }
        return null;
    }

    private StandardGroupCell getFirstGroupFooter(AdhocGroup adhocGroup, int level, int width) throws Exception {
		DesignCell footerCell = new DesignCell();
		footerCell.setHeight(headerBandHeight);
		footerCell.setStyleNameReference("TableGroupFooterFrameStyle");
		// The label is indented by groupIndent per nesting level. For example, with an indent of
		// 10, level 2 and width 100 the label sits at x 20 with width 80; with width 15 the offset
		// takes all the space and no label is added.
		int offset = groupIndent * level;
        if(offset >= width) {
            width = 0;
        } else {
            width = width - offset;
        }
		if (width > 0) {
			JRDesignTextField summaryTextField = getGroupFooterLabelTextField(adhocGroup, offset, width);
			footerCell.addElement(summaryTextField);
		}
		return new StandardGroupCell(adhocGroup.getName(), footerCell);
	}

	/**
	 * Escapes backslash, double quote, newline and carriage return so that the text can sit inside
	 * a quoted string in a report expression; every other character is copied unchanged.
	 */
	private static String escapeJavaStringContent(String text) {
		StringBuilder sb = new StringBuilder(text.length());
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			switch (c) {
				case '\\': sb.append("\\\\"); break;
				case '"': sb.append("\\\""); break;
				case '\n': sb.append("\\n"); break;
				case '\r': sb.append("\\r"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * A zero-width column with a zero-height detail cell, used only to give an otherwise empty
	 * table one column.
	 */
	private StandardColumn getEmptyStandardColumn() {
		StandardColumn column = new StandardColumn();
		column.setWidth(0);
		column.setDetailCell(getEmptyDetailCell());
		return column;
	}
	
}
