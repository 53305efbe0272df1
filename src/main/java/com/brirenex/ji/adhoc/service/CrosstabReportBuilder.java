/*
 * Turns the ad hoc crosstab state and the compiled query's unrolled field list into a
 * JasperReports crosstab inside the report's summary band. init caches the fields and sizes, and
 * getJasperDesign adds the title and the crosstab unless the state is empty. addCrosstab does the
 * work in a fixed order: it places the crosstab, adds parameters and then the row and column
 * groups, sets the measure sort index on a column header, and finally adds the measures and the
 * single cell. The createColumnCrosstabHeaders flag decides whether each column group carries its
 * own labelled crosstab header or the row labels sit above the column headers. Bucket, header and
 * cell expressions are built as Java source strings that refer to fields, variables and parameters
 * by name, so group names, measure names and field suffixes such as __RAW, __DISCRIMINATOR and
 * __IDENTIFIER must agree across methods.
 */
package com.brirenex.ji.adhoc.service;

import com.brirenex.commons.adhoc.AdhocField;
import com.brirenex.commons.query.QueryLevel;
import com.brirenex.ji.adhoc.AdhocGroup;
import com.brirenex.ji.adhoc.AdhocQueryDimension;
import com.brirenex.ji.adhoc.AdhocQueryLevel;
import com.brirenex.ji.adhoc.AdhocUnifiedState;
import com.brirenex.ji.adhoc.AdhocUtils;
import com.brirenex.ji.adhoc.jr.CrosstabValueComparator;
import com.brirenex.ji.adhoc.jr.CrosstabValueDecorator;
import com.brirenex.ji.adhoc.query.CompiledQuery;
import com.brirenex.ji.adhoc.strategy.AdhocDDSField;

import java.text.Collator;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

import net.sf.jasperreports.crosstabs.JRCellContents;
import net.sf.jasperreports.crosstabs.JRCrosstabColumnGroup;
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
import net.sf.jasperreports.crosstabs.fill.calculation.BucketValueOrderDecorator;
import net.sf.jasperreports.crosstabs.type.CrosstabColumnPositionEnum;
import net.sf.jasperreports.crosstabs.type.CrosstabRowPositionEnum;
import net.sf.jasperreports.engine.JRElement;
import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.design.JRDesignBand;
import net.sf.jasperreports.engine.design.JRDesignConditionalStyle;
import net.sf.jasperreports.engine.design.JRDesignDataset;
import net.sf.jasperreports.engine.design.JRDesignElement;
import net.sf.jasperreports.engine.design.JRDesignExpression;
import net.sf.jasperreports.engine.design.JRDesignFrame;
import net.sf.jasperreports.engine.design.JRDesignParameter;
import net.sf.jasperreports.engine.design.JRDesignPropertyExpression;
import net.sf.jasperreports.engine.design.JRDesignRectangle;
import net.sf.jasperreports.engine.design.JRDesignStyle;
import net.sf.jasperreports.engine.design.JRDesignTextField;
import net.sf.jasperreports.engine.design.JasperDesign;
import net.sf.jasperreports.engine.type.CalculationEnum;
import net.sf.jasperreports.engine.type.PositionTypeEnum;
import net.sf.jasperreports.engine.type.SplitTypeEnum;
import net.sf.jasperreports.engine.type.StretchTypeEnum;
import net.sf.jasperreports.engine.util.DisplayComparableValue;
import net.sf.jasperreports.engine.util.DisplayValueLabelComparator;
import net.sf.jasperreports.engine.util.JRStringUtil;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Builder for crosstab ad hoc reports; init must run before getJasperDesign, because the fields
 * list and the sizes used by every build step are set there.
 */
public class CrosstabReportBuilder extends AbstractReportBuilder {

    /**
     * Used only for debug messages about missing column headers and state fields.
     */
    private static final Log log = LogFactory.getLog(CrosstabReportBuilder.class);

    /**
     * When true, each real column group gets a labelled crosstab header, and a DUMMY2 column group
     * is appended instead of a header on the last column group; it is also read for the dummy row
     * group's header. It defaults to false.
     */
    private boolean createColumnCrosstabHeaders;
    /**
     * Unrolled field list from the compiled query, set in init; it is searched by name for __RAW
     * and __DISCRIMINATOR companions and filtered for MEASURE fields. It stays null until init
     * runs.
     */
    private List<AdhocField> fields;

    /**
     * Initializes the builder
     * 
     * @param state
     *            State object holding information about reports
     * @param compiledQuery
     *            compiled query providing the unrolled field list
     * @param theme
     *            theme being used
     * @param jrmxmlProperties
     *            properties map being used
     */
    @Override
    public void init(AdhocUnifiedState state, CompiledQuery compiledQuery, JasperDesign theme,
            Map jrmxmlProperties) throws Exception {
        // Runs first so that the inherited state, theme and size fields read below are set by the
        // base builder.
        super.init(state, compiledQuery, theme, jrmxmlProperties);

        // Cached here because field lookup, measure listing and discriminator scanning all iterate
        // this list later.
        this.fields = compiledQuery.getUnrolledFieldList();

        // Number of row levels that become real row groups; zero means a dummy row group will be
        // used.
        int nVisibleRowLevelCount = state.getCrosstabState().getRowAxis().getVisibleLevels().size();
        // Row headers plus the remaining columns as value cells, e.g. 2 row levels, 5 columns,
        // header width 100 and cell width 80 give 2*100 + (5-2)*80 = 440; with no row levels one
        // column is subtracted instead of zero.
        contentWidth = nVisibleRowLevelCount * xtabRowHeaderWidth
                + ((state.getCrosstabState().getNumberOfColumns()) - (nVisibleRowLevelCount == 0 ? 1
                        : nVisibleRowLevelCount)) * xtabCellWidth;

        // Printable page width, e.g. a 842 wide page with 20 margins on both sides gives 802.
        int availableWidth = theme.getPageWidth() - theme.getLeftMargin() - theme.getRightMargin();
        // The printable width becomes contentWidth, which sizes the default placeholder when the
        // summary band has no ADHOC_COMPONENT_KEY element.
        contentWidth = availableWidth;

        // A zero title height falls back to one crosstab cell height so the title still gets room.
        if (titleHeight == 0) {
            titleHeight = xtabCellHeight;
        }

    }

    /**
     * Builds the base design first, then adds the crosstab parts to it.
     */
    @Override
    public JasperDesign getJasperDesign() throws Exception {

        // The base design is returned unchanged when the state is empty, so an empty report has no
        // title and no crosstab.
        JasperDesign report = super.getJasperDesign();

        // Check for empty
        if (!state.isEmpty()) {
            // The title is added before the crosstab; both rely on the sizes computed in init.
            addTitle(report);
            addCrosstab(report);
        }

        return report;
    }

    /**
     * Create and add the actual crosstab object
     * 
     * @param report
     */
    public void addCrosstab(JasperDesign report) throws Exception {

        // each crosstab occupies its entire distinct summary band,
        // created with headerBandHeight if the report has none
        JRDesignBand summaryBand = (JRDesignBand) report.getSummary();
        // With no summary band, a new one of headerBandHeight is created with STRETCH split so it
        // can grow with the crosstab.
        if (summaryBand == null) {
            summaryBand = new JRDesignBand();
            summaryBand.setHeight(headerBandHeight);
            summaryBand.setSplitType(SplitTypeEnum.STRETCH);
            report.setSummary(summaryBand);
        }

        // An element keyed ADHOC_COMPONENT_KEY in the theme's summary band marks where the
        // crosstab goes; only its geometry and position type are reused.
        JRDesignElement placeholder = (JRDesignElement) summaryBand.getElementByKey("ADHOC_COMPONENT_KEY");
        if (placeholder == null) {
            // no explicit placeholder, using whole band height 
            placeholder = new JRDesignRectangle();
            // The default rectangle is never added to the band; it only supplies a box of
            // contentWidth by the full band height.
            placeholder.setX(0);
            placeholder.setY(0);
            placeholder.setWidth(contentWidth);
            placeholder.setHeight(summaryBand.getHeight());
        } else {
            // remove placeholder element when inserting crosstab
            summaryBand.removeElement(placeholder);
        }
        
        // Crosstab
        JRDesignCrosstab crosstab = new JRDesignCrosstab(report);
        // Copies the placeholder's box and position type onto the crosstab.
        crosstab.setX(placeholder.getX());
        crosstab.setY(placeholder.getY());
        crosstab.setWidth(placeholder.getWidth());
        crosstab.setHeight(placeholder.getHeight());
        crosstab.setPositionType(placeholder.getPositionTypeValue());
        // Resolved by name, so the report or theme must define CrosstabElementStyle.
        crosstab.setStyleNameReference("CrosstabElementStyle");

        // Add report parameters available at runtime
        addCollatorParameter(report);

        // Crosstab parameters
        JRDesignCrosstabParameter parameter = new JRDesignCrosstabParameter();
        // The group counts are baked in as constants, e.g. three row groups give the expression
        // new Integer(3); they count the state's row and column groups, not the visible levels.
        parameter.setName("CrosstabRowGroupsCount");
        parameter.setValueClassName(Integer.class.getName());
        parameter.setExpression(new JRDesignExpression("new Integer("
                + state.getCrosstabState().getRowGroups().size() + ")"));
        crosstab.addParameter(parameter);
        // The same variable is reused for the second parameter, after the first was added.
        parameter = new JRDesignCrosstabParameter();
        parameter.setName("CrosstabColumnGroupsCount");
        parameter.setValueClassName(Integer.class.getName());
        parameter.setExpression(new JRDesignExpression("new Integer("
                + state.getCrosstabState().getColumnGroups().size() + ")"));
        crosstab.addParameter(parameter);

        // Either every parameter, such as input controls, is added, or only the profile attributes
        // are passed in.
        if (!skipParameterInformation()) {
            // Insert additional parameters like controls
            addAllParameters(report, null);
        } else {
            // Pass in the profile attributes
            addProfileAttributes(report, null);
        }

        // crosstab data is marked as pre-sorted
        ((JRDesignCrosstabDataset) crosstab.getDataset()).setDataPreSorted(true);

        // Add column and row groups
        addCrosstabGroups(report, crosstab);

        // measures index information
        JRDesignElement columnHeaderElement = getLastColumnGroupElement(crosstab);
        // Only a column header element can carry the sort measure index; with none the measure
        // index setup is skipped.
        if (columnHeaderElement != null) {
            // there are column headers we can integrate the measure index in
            List<AdhocField> measures = AdhocDDSField.getFieldsOfType(fields,
                    AdhocDDSField.MappingType.MEASURE);
            // With zero or one measure the sort index is the fixed string "0".
            if (measures.size() <= 1) {
                // no measures index needed with less than two measures
                columnHeaderElement.getPropertiesMap().setProperty(
                        "net.sf.jasperreports.crosstab.column.header.sort.measure.index", "0");
            } else if (hasMeasuresOnColumns()) {
                // measures level on columns
                // need index grabbed from parameter map
                addMeasuresIndexParameter(crosstab, measures);
                // The index is looked up per column from the map that addMeasuresIndexParameter
                // builds, keyed by the Measures group variable's key, e.g. the second measure
                // yields "1".
                JRDesignPropertyExpression property = new JRDesignPropertyExpression();
                property.setName("net.sf.jasperreports.crosstab.column.header.sort.measure.index");
                property.setValueExpression(new JRDesignExpression(
                        "$P{CrosstabMeasureIndexes}.get($V{Measures}.key())"));
                columnHeaderElement.addPropertyExpression(property);
            } else if (hasMeasuresOnRows()) {
                // measures level on rows
                // need to use a specific measure
                addCurrentMeasure(crosstab, measures);
                // addCurrentMeasure runs before addMeasures, so CROSSTAB_CURRENT_MEASURE is the
                // crosstab's first measure and index 0 points at it.
                columnHeaderElement.getPropertiesMap().setProperty(
                        "net.sf.jasperreports.crosstab.column.header.sort.measure.index", "0");
            }
        }

        // Add measures and cells
        addMeasures(crosstab);
        // Measures are added before the cell, whose text fields refer to the measure variables by
        // name.
        addCrosstabCells(crosstab);

        // Add crosstab to summary band of report
        summaryBand.addElement(crosstab);

    }

    /**
     * True as soon as any visible column level is the measures level; an empty axis gives false.
     */
    protected boolean hasMeasuresOnColumns() {
        List<QueryLevel> columnLevels = state.getCrosstabState().getColumnAxis()
                .getVisibleLevels();
        for (QueryLevel level : columnLevels) {
            if (level.isMeasuresLevel()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Same check on the row axis; returns false when no row level is visible.
     */
    protected boolean hasMeasuresOnRows() {
        List<QueryLevel> rowLevels = state.getCrosstabState().getRowAxis().getVisibleLevels();
        for (QueryLevel level : rowLevels) {
            if (level.isMeasuresLevel()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Walks the column groups from innermost to outermost and returns the first element of the
     * first header that has elements, e.g. an empty DUMMY2 header is skipped in favour of the real
     * group before it.
     */
    private JRDesignElement getLastColumnGroupElement(JRDesignCrosstab crosstab) {
        JRCrosstabColumnGroup[] groups = crosstab.getColumnGroups();

        for (int groupIndex = groups.length - 1; groupIndex >= 0; --groupIndex) {
            JRCellContents header = groups[groupIndex].getHeader();
            // A group without a header yields null here, and the null check below guards the
            // length test.
            JRElement[] headerElements = header == null ? null : header.getElements();
            if (header != null && headerElements.length > 0) {
                return (JRDesignElement) headerElements[0];
            }
        }

        // Reached when no column group has a header element, e.g. a crosstab with only the
        // zero-height DUMMYCOLUMN group.
        if (log.isDebugEnabled()) {
            log.debug("did not find any non empty column group header");
        }

        return null;
    }

    /**
     * Builds a crosstab Map parameter from measure name to index string, read by the column header
     * sort property expression.
     */
    protected void addMeasuresIndexParameter(JRDesignCrosstab crosstab, List<AdhocField> measures)
            throws JRException {
        JRDesignCrosstabParameter measuresIndexesParameter = new JRDesignCrosstabParameter();
        measuresIndexesParameter.setName("CrosstabMeasureIndexes");
        measuresIndexesParameter.setValueClassName(Map.class.getName());
        StringBuilder expressionText = new StringBuilder();
        // MapUtils.putAll reads the array as alternating keys and values, e.g. measures Sales and
        // Cost give new String[]{"Sales","0","Cost","1"}.
        expressionText.append("org.apache.commons.collections.MapUtils.putAll(new java.util.HashMap(), new String[]{");
        ListIterator<AdhocField> it = measures.listIterator();
        while (it.hasNext()) {
            AdhocField field = it.next();
            expressionText.append("\"");
            // Names are escaped so quotes or backslashes in a measure name keep the Java literal
            // valid.
            expressionText.append(JRStringUtil.escapeJavaStringLiteral(field.getName()));
            expressionText.append("\",\"");
            // After next(), previousIndex() is the position of the measure just read, so the first
            // measure maps to "0".
            expressionText.append(it.previousIndex());
            expressionText.append("\"");
            // A comma is written only between pairs, never after the last one.
            if (it.hasNext()) {
                expressionText.append(",");
            }
        }
        expressionText.append("})");

        // The expression text is evaluated at fill time, producing a new HashMap.
        measuresIndexesParameter.setExpression(new JRDesignExpression(expressionText.toString()));
        crosstab.addParameter(measuresIndexesParameter);
    }

    /**
     * <p>
     * Add the Collator parameter to the report.
     * </p>
     * 
     * @param report
     * @throws JRException
     */
    protected void addCollatorParameter(JasperDesign report) throws JRException {
        // Report-level Collator, not prompted, whose default comes from the report locale; bucket
        // comparator expressions use it through $P{Collator}.
        JRDesignParameter collatorParameter = new JRDesignParameter();
        collatorParameter.setName("Collator");
        collatorParameter.setForPrompting(false);
        collatorParameter.setValueClassName(Collator.class.getName());
        collatorParameter
                .setDefaultValueExpression(new JRDesignExpression(
                        "java.text.Collator.getInstance($P{REPORT_LOCALE})")); //$NON-NLS-1$
        report.addParameter(collatorParameter);
    }

    /**
     * Adds a measure whose value is whichever measure field the current record's Measures
     * identifier names, used when measures sit on the row axis.
     */
    protected void addCurrentMeasure(JRDesignCrosstab crosstab, List<AdhocField> measures)
            throws JRException {
        JRDesignCrosstabMeasure measure = new JRDesignCrosstabMeasure();
        measure.setName("CROSSTAB_CURRENT_MEASURE");
        measure.setValueClassName(Number.class.getName());
        // NOTHING keeps the value as given rather than aggregating it.
        measure.setCalculation(CalculationEnum.NOTHING);
        // A fresh iterator is passed because currentMeasureExpression consumes it while recursing.
        String measureExpression = currentMeasureExpression(measures.iterator());
        measure.setValueExpression(new JRDesignExpression(measureExpression));

        crosstab.addMeasure(measure);
    }

    /**
     * Recursively builds a chain of conditional expressions, one per remaining measure, ending in
     * null.
     */
    protected String currentMeasureExpression(Iterator<AdhocField> measureIterator) {
        // Empty input, or the end of the chain, yields the literal null, so a record whose
        // identifier matches no measure gets a null value.
        if (!measureIterator.hasNext()) {
            // no more measure, use null
            return "null";
        } else {
            AdhocField measure = measureIterator.next();
            // For measures A then B the result is $F{Measures__IDENTIFIER}.equals("A") ?
            // AdhocReportUtils.asGenericNumber(ref A) : ($F{Measures__IDENTIFIER}.equals("B") ?
            // AdhocReportUtils.asGenericNumber(ref B) : (null)), where ref is the getFieldRef
            // output.
            String expression = "$F{Measures__IDENTIFIER}.equals(\""
                    + JRStringUtil.escapeJavaStringLiteral(measure.getName())
                    + "\")" + " ? "
                    + "AdhocReportUtils.asGenericNumber(" + getFieldRef(measure.getName()) + ")"
                    + " : "
                    + "("
                    + currentMeasureExpression(measureIterator)
                    + ")"
                    ;
            return expression;
        }
    }

    /**
     * Add all crosstab row and column groups.
     * 
     * @param report
     *            report object
     * @param xtab
     *            crosstab object
     */
    private void addCrosstabGroups(JasperDesign report, JRDesignCrosstab xtab) throws Exception {

        // Row groups are added before column groups, in visible level order, outermost first.
        int rowLevelsCount = state.getCrosstabState().getRowAxis().getVisibleLevels().size();
        // With no visible row level a zero-width DUMMYROWS group with a null bucket is added, so
        // every record falls into one row.
        if (rowLevelsCount == 0) {
            // Hang on, jasperreports requires at least 1 row group
            addCrosstabDummyGroup(xtab, true);
        } else {
            for (int i = 0; i < rowLevelsCount; i++) {
                QueryLevel rowLevel = state.getCrosstabState().getRowAxis()
                        .getVisibleLevels()
                        .get(i);
                // The last row level is flagged innermost, which lets addCrosstabGroup rewire the
                // inner row header style.
                addCrosstabGroup(report, xtab, (AdhocQueryLevel)rowLevel, true, i==rowLevelsCount-1);
            }
        }

        int columnLevelsCount = state.getCrosstabState().getColumnAxis().getVisibleLevels()
                .size();
        // With no column levels, DUMMY2 carries the row labels when rows exist, while a crosstab
        // with neither axis gets a zero-height DUMMYCOLUMN.
        if (columnLevelsCount == 0) {
            if (rowLevelsCount > 0) {
                // Add dummy column group with header if we have row groups
                addCrosstabDummyGroup(xtab);
            } else {
                // Blank crosstab with two groups is a special case
                addCrosstabDummyGroup(xtab, false);
            }
        } else {
            // Column groups follow in visible level order, outermost first.
            for (int i = 0; i < columnLevelsCount; i++) {
                QueryLevel columnLevel = state.getCrosstabState().getColumnAxis()
                        .getVisibleLevels()
                        .get(i);
                addCrosstabGroup(report, xtab, (AdhocQueryLevel)columnLevel, false, i==columnLevelsCount-1);
            }
            // When both axes have levels, the row labels go either into an appended DUMMY2 group
            // or into a crosstab header on the innermost column group.
            if (rowLevelsCount > 0) {
                if (createColumnCrosstabHeaders) {
                    addCrosstabDummyGroup(xtab);
                } else {
                    // Add crosstab header above column headers
                    addCrosstabHeader(xtab);
                }
            }
        }

    }

    //
    // Crosstab header
    //

    /**
     * AKA the label to the left above the column headers
     * 
     * @param xtab
     *            crosstab
     */
    private void addCrosstabHeader(JRDesignCrosstab xtab) throws Exception {

        // One cell holds a label for every visible row level, side by side.
        JRDesignCellContents headerCell = new JRDesignCellContents();
        headerCell.setStyleNameReference("CrosstabBaseCellStyle");

        if (state.getCrosstabState().getColumnAxis().getVisibleLevels().size() > 0) {
            for (int i = 0; i < state.getCrosstabState().getRowAxis().getVisibleLevels()
                    .size(); i++) {

                QueryLevel rowLevel = state.getCrosstabState().getRowAxis()
                        .getVisibleLevels()
                        .get(i);

                JRDesignTextField labelTextField = new JRDesignTextField();
                labelTextField.setPositionType(PositionTypeEnum.FIX_RELATIVE_TO_TOP);
                // Labels are laid out left to right by row level index, e.g. with header width 120
                // the third level starts at x = 240.
                labelTextField.setX(i * xtabRowHeaderWidth);
                labelTextField.setY(0);
                labelTextField.setWidth(xtabRowHeaderWidth);
                labelTextField.setHeight(xtabCellHeight);
                // This is a nasty hack to get around the appendix truncation issue.
                // We append this property so the appendix can render truncated dimension column headers
                labelTextField.getPropertiesMap().setProperty(
                        "net.sf.jasperreports.text.truncate.at.char", "true");
                // Measures levels get the measure header style; all other levels get the plain
                // header style.
                labelTextField
                        .setStyleNameReference(rowLevel.isMeasuresLevel() ? "CrosstabMeasureHeaderTextStyle"
                                : "CrosstabHeaderTextStyle");

                // The same expression serves as text and tooltip, so a truncated label can still
                // be read in full.
                String labelExpression = getLevelLabelExpression((AdhocQueryLevel)rowLevel);
                labelTextField.setExpression(new JRDesignExpression(labelExpression));
                labelTextField.setHyperlinkTooltipExpression(new JRDesignExpression(
                        labelExpression));
                // The label stretches to the band height so all labels in the header line up.
                labelTextField.setStretchWithOverflow(true);
                labelTextField.setStretchType(StretchTypeEnum.RELATIVE_TO_BAND_HEIGHT);
                // Records which row group position, from 0, this label sits over.
                labelTextField.getPropertiesMap().setProperty(
                        "net.sf.jasperreports.crosstab.row.group.column.header", Integer.toString(i));
                
                headerCell.addElement(labelTextField);
            }
        }

        // Attached to the innermost column group; the caller has already added at least one column
        // group when it calls this.
        final JRDesignCrosstabColumnGroup lastColumnGroup = (JRDesignCrosstabColumnGroup) xtab.getColumnGroups()[xtab
                .getColumnGroups().length - 1];
        lastColumnGroup.setCrosstabHeader(headerCell);
    }

    /**
     * Builds a JRXML text expression for a level's label, preferring a label override, then a
     * resource key, then the level display.
     */
    protected String getLevelLabelExpression(AdhocQueryLevel level) {
        if (level.isMeasuresLevel()) {
            // The measures level always shows the localized ADH_530_MEASURES message.
            return "AdhocReportUtils.getMessage(\"ADH_530_MEASURES\", null, $P{REPORT_LOCALE})";
        }
        
        String label = null;
        boolean renderBlank = false;

        // OLAP crosstabs skip the dimension lookup and use the level display.
        if (!state.forOLAPCrosstab()) {
            AdhocQueryDimension dimension = level.getQueryDimension();
            // A dimension without a label is rendered blank instead of showing a label.
            renderBlank = !dimension.hasLabel();
            // An explicit override wins, and the field lookup is then skipped.
            label = dimension.getLabelOverride();
            
            if (label == null) {
                // try to find state field to get translation
                String fieldName = dimension.getFieldName();
                // Without a field name the dimension name is used to find the state field.
                if (fieldName == null) {
                    fieldName = dimension.getName();
                }
                AdhocField field = state.findField(fieldName);
                if (field != null) {
                    label = field.getRawDisplay();
                    // A raw display that is already a $R{...} key is kept; otherwise a key is made
                    // from the level field name, e.g. $R{region}.
                    if (!label.startsWith("$R{")) {
                        // we don't have any message key overriding the default, label
                        label = String.format("$R{%1$s}", level.getFieldName());
                    }
                } else {
                    if (log.isDebugEnabled()) {
                        log.debug("did not find state field " + fieldName);
                    }
                }
            }
        }
        
        // Reached for OLAP, for a missing state field, or for a null override without a field.
        if (label == null) {
            // otherwise fall back to column display
            label = level.getDisplay();
        }
        
        // Converts the label into an expression, honouring the blank flag.
        String expression = AdhocUtils.getAsJRXMLTextFieldExpression(label, renderBlank);

        // more fail-safe
        if (expression.startsWith("$R{")) {
            // we don't have any message key overriding the default, so let's provide one for UX friendliness of the WYSIWYG
            expression = String.format("(%1$s != null) ? %1$s : \"%2$s\"", expression, level.getFieldName());
        }
        
        return expression;
    }

    //
    // Cross tab groups (row groups and column groups)
    //

    /**
     * Add an individual crosstab group
     * 
     * @param report
     *            jasper report object
     * @param crosstab
     *            jasper crosstab object
     * @param stateLevel
     *            Level object corresponding to this group
     * @param isRow
     *            is this a row or column?
     * @param mostInnerGroup
     *            is this the innermost group of its axis?
     */
    private void addCrosstabGroup(JasperDesign report, JRDesignCrosstab crosstab,
            AdhocQueryLevel stateLevel, boolean isRow, boolean mostInnerGroup)
            throws Exception {

        JRDesignCrosstabGroup group = null;
        // The name is shared by the group, its bucket variable and the field prefixes below, e.g.
        // region, region__RAW and region__DISCRIMINATOR.
        final String groupName = state.forOLAPCrosstab() ? stateLevel.getLevelUniqueName() : stateLevel.getName();
        String styleName = null; 
        
        // Gives e.g. CrosstabRowMeasureHeaderTextStyle or CrosstabColumnMeasureHeaderTextStyle.
        if (stateLevel.isMeasuresLevel()) {
            styleName = "Crosstab" + (isRow ? "Row" : "Column") + "MeasureHeaderTextStyle";
        } else {
            // try to deduce the styles from the default dimension cell styles, taking alignment into account
            String srcStyleName = "Crosstab" + (isRow ? "Row" : "Column") + "DimensionHeaderTextStyle";
            // Looks for a theme style such as CrosstabRowDimensionHeaderTextStyle to derive from.
            JRDesignStyle srcStyle = (JRDesignStyle) theme.getStylesMap().get(srcStyleName);
            if (srcStyle == null) {
                // no style override for these cells from the theme, let's use the raw default style
                styleName = "CrosstabDimensionHeaderTextStyle";
            } else {
                // derive a style from that style, override the conditional style since this style doesn't do measures
                styleName = srcStyleName + "_" + groupName;
                JRDesignStyle style = (JRDesignStyle) srcStyle.clone();
                style.setName(styleName);
                JRDesignConditionalStyle[] conditionalStyles = (JRDesignConditionalStyle[]) style.getConditionalStyles();
                // Only the first conditional style is rewritten, so that it tests whether this
                // group's bucket is a total, e.g.
                // ((...CrosstabValueDecorator)$V{region}).isTotal().
                if (conditionalStyles != null && conditionalStyles.length > 0) {
                    ((JRDesignExpression) conditionalStyles[0].getConditionExpression()).setText("(("
                            + CrosstabValueDecorator.class.getName()
                            + ")$V{"
                            + groupName
                            + "}).isTotal()");
                }
                // The derived style is added to the report so the header text field can refer to
                // it by name.
                report.addStyle(style);
                
                // reassign the inner rows style to pull their padding from the group (or they will all be uniform)
                if (isRow && mostInnerGroup) {
                    String innerRowGroupStyleName = "CrosstabInnerRowDimensionHeaderTextStyle";
                    style = (JRDesignStyle) theme.getStylesMap().get(innerRowGroupStyleName);
                    style.setParentStyle(null); // first nullify parent ref to avoid style dependency cycle detection
                    style.setParentStyleNameReference(styleName);
                    // Removed and re-added so the reparented style replaces any style of that name
                    // already in the report.
                    report.removeStyle(innerRowGroupStyleName);
                    report.addStyle(style);
                    styleName = innerRowGroupStyleName;
                }
            }
            
        }

        // Row groups take the row header width and stretch their header over all of their rows.
        if (isRow) {
            // Row group
            JRDesignCrosstabRowGroup rowGroup = new JRDesignCrosstabRowGroup();
            rowGroup.setName(groupName);
            rowGroup.setWidth(xtabRowHeaderWidth);
            rowGroup.setPosition(CrosstabRowPositionEnum.STRETCH);
            group = rowGroup;
            crosstab.addRowGroup(rowGroup);

        } else {

            // Column group
            JRDesignCrosstabColumnGroup colGroup = new JRDesignCrosstabColumnGroup();
            // Column groups take one cell height and stretch their header across all of their
            // columns.
            colGroup.setName(groupName);
            colGroup.setHeight(xtabCellHeight);
            colGroup.setPosition(CrosstabColumnPositionEnum.STRETCH);
            group = colGroup;
            crosstab.addColumnGroup(colGroup);

            // Puts a frame holding this level's label to the left of the column headers, above the
            // row header area.
            if (createColumnCrosstabHeaders) {
                JRDesignCellContents columnHeaderCell = new JRDesignCellContents();
                columnHeaderCell.setStyleNameReference("CrosstabBaseCellStyle");
                JRDesignFrame frame = new JRDesignFrame();
                frame.setStretchType(StretchTypeEnum.RELATIVE_TO_BAND_HEIGHT);
                // Count of visible row levels, used to size and place the frame over the row
                // header area.
                int visibleRowLevels = state.getCrosstabState().getRowAxis().getVisibleLevels()
                        .size();

                // measures get the cell fixed width
                // +1 for measures value column
                frame.setWidth(xtabRowHeaderWidth
                        * (visibleRowLevels == 0 ? 1 : (visibleRowLevels - 1)) + xtabCellWidth
                        * (visibleRowLevels == 0 ? 0 : 1));

                // Worked example with header width 100 and cell width 80: three row levels give
                // frame width 100*2 + 80 = 280 and x = 300 - 280 = 20; one level gives width 80
                // and x = 20; none gives width 100 and x = 0.
                frame.setX((visibleRowLevels == 0 ? 1 : visibleRowLevels) * xtabRowHeaderWidth
                        - frame.getWidth());
                frame.setY(0);
                frame.setHeight(xtabCellHeight);
                frame.setStyleNameReference(stateLevel.isMeasuresLevel() ? "CrosstabMeasureHeaderTextStyle"
                        : "CrosstabHeaderTextStyle");
                // Zero padding lets the label fill the frame exactly.
                frame.getLineBox().setPadding(0);

                columnHeaderCell.addElement(frame);

                JRDesignTextField labelTextField = new JRDesignTextField();
                labelTextField.setStretchWithOverflow(true);
                labelTextField.setStretchType(StretchTypeEnum.RELATIVE_TO_BAND_HEIGHT);
                // With one row level the label is one cell wide; otherwise it is one row header
                // wide.
                labelTextField
                        .setWidth(visibleRowLevels == 1 ? xtabCellWidth : xtabRowHeaderWidth);
                // Right-aligns the label in the frame, e.g. 280 - 100 = 180 for three row levels,
                // or 80 - 80 = 0 for one.
                labelTextField.setX(frame.getWidth() - labelTextField.getWidth());
                labelTextField.setY(0);
                labelTextField.setHeight(xtabCellHeight);

                labelTextField
                        .setStyleNameReference(stateLevel.isMeasuresLevel() ? "CrosstabMeasureHeaderLabelStyle"
                                : "CrosstabHeaderLabelStyle");
                // Same label expression as the row labels, also used as tooltip.
                String labelExpression = getLevelLabelExpression(stateLevel);
                labelTextField.setExpression(new JRDesignExpression(labelExpression));
                labelTextField.setHyperlinkTooltipExpression(new JRDesignExpression(
                        labelExpression));

                frame.addElement(labelTextField);

                // Attaches this frame as the group's own crosstab header.
                colGroup.setCrosstabHeader(columnHeaderCell);
            }
        }

        // No merge?
        if (!state.getCrosstabState().isMergeCrosstabCells()) {
            // When merging is off, repeated header cells are printed per row or column; otherwise
            // the crosstab default is kept.
            group.setMergeHeaderCells(false);
        }

        //
        // Bucket
        //
        
        Class<?> bucketValueClass;
        // These expressions are filled differently for measures and dimension levels below and
        // then applied together to one bucket.
        JRDesignExpression bucketExpression;
        JRDesignExpression textExpression;
        JRDesignExpression textTooltipExpression;
        JRDesignExpression comparatorExpression = null;
        
        // Measures buckets pair the identifier with the display value so that sorting and labels
        // can differ.
        if (stateLevel.isMeasuresLevel()) {
            // sort on the identifier string
            bucketValueClass = DisplayComparableValue.class;
            // E.g. for group Measures: new ...DisplayComparableValue(ref Measures__IDENTIFIER, ref
            // Measures).
            bucketExpression = new JRDesignExpression("new " + DisplayComparableValue.class.getCanonicalName() + "("
                    + getFieldRef(groupName + "__IDENTIFIER") + ", " + getFieldRef(groupName) + ")");
            textExpression = new JRDesignExpression(getVariableRef(groupName) + ".label()");
            textTooltipExpression = new JRDesignExpression(getVariableRef(groupName) + ".label()");
            
            // measure buckets are compared by label using the Collator
            comparatorExpression = new JRDesignExpression("new " + DisplayValueLabelComparator.class.getCanonicalName() + "($P{Collator})");
        } else {
            // groupName here has exactly the data type of the underlying query level dimension/column
            String rawFieldName = groupName + "__RAW";
            // A __RAW companion field, when present, supplies the underlying value alongside the
            // display value.
            AdhocField rawField = getField(rawFieldName);
            String rawFieldExpression = rawField != null ? getFieldRef(rawFieldName) : null;
            
            String discriminatorFieldName = groupName + "__DISCRIMINATOR";
            // A __DISCRIMINATOR companion marks total rows, whose bucket is then placed first or
            // last.
            AdhocField discriminatorField = getField(discriminatorFieldName);
            String totalPositionExpression = null;
            // Begin the decorator. If we have a totals discriminator its done with that as well
            if (discriminatorField != null) {
                // OLAP totals go first; all others go last.
                String totalPosition = state.forOLAPCrosstab() ? "FIRST" : "LAST";

                // The trailing parenthesis closes the wrap( call built below, e.g. ref
                // region__DISCRIMINATOR ? ...OrderPosition.LAST : null).
                totalPositionExpression = getFieldRef(discriminatorFieldName) + " ? "
                        + BucketValueOrderDecorator.OrderPosition.class.getCanonicalName() + "." + totalPosition + " : null)";
            }

            String comparatorExpressionString = null;
            // the locale-dependant sorting uses the Collator parameter, only do it when sorting data label strings
            if (stateLevel.getType().equals(String.class.getName())) {
                comparatorExpressionString = "$P{Collator}";
            }
            
            String bucketExpressionString;
            String textExpressionString;
            // Without raw or discriminator fields the plain field value is the bucket and the
            // header shows the variable directly.
            if (rawFieldExpression == null && totalPositionExpression == null) {
                // no decorator
                bucketValueClass = Comparable.class;
                bucketExpressionString = getFieldRef(groupName);
                textExpressionString = getVariableRef(groupName);
            } else {
                // decorate buckets
                bucketValueClass = CrosstabValueDecorator.class;
                // Raw only gives ...wrap(ref raw, ref field); with a discriminator it gives
                // ...wrap(ref raw, ref field, ref disc ? ...LAST : null); with a discriminator
                // only, the raw argument is omitted.
                bucketExpressionString = CrosstabValueDecorator.class.getCanonicalName() + ".wrap(" + (rawFieldExpression != null ? (rawFieldExpression + ", ") : "") + 
                        getFieldRef(groupName)+  (totalPositionExpression != null ? (", " + totalPositionExpression) : ")");
                // With a raw field the header shows the decorator's label(); otherwise it shows
                // key().
                textExpressionString = getVariableRef(groupName) + (rawField != null ? ".label()" : ".key()");

                // wrap the comparator expression
                comparatorExpressionString = CrosstabValueComparator.class.getCanonicalName() + ".instance(" 
                       + (comparatorExpressionString != null ? comparatorExpressionString : "") + ")";
            }

            bucketExpression = new JRDesignExpression(bucketExpressionString);
            // No comparator expression is set for undecorated non-String levels, leaving the
            // bucket's natural ordering.
            if (comparatorExpressionString != null) {
                comparatorExpression = new JRDesignExpression(comparatorExpressionString);
            }
            
            textExpression = new JRDesignExpression(textExpressionString);
            textTooltipExpression = new JRDesignExpression(textExpressionString);
        }
        
        JRDesignCrosstabBucket bucket = new JRDesignCrosstabBucket();
        // The value class must match what the bucket expression returns.
        bucket.setValueClassName(bucketValueClass.getName());     
        bucket.setExpression(bucketExpression);
        bucket.setComparatorExpression(comparatorExpression);
        // Number levels replace any comparator set above with a NumberComparator; this must stay
        // after the setComparatorExpression call or it would be overwritten.
        if (Number.class.getName().equals(stateLevel.getType())) {
            bucket.setComparatorExpression(new JRDesignExpression("new com.brirenex.commons.datarator.jr.NumberComparator()"));
        }

        // Header
        int width = isRow ? xtabRowHeaderWidth : xtabCellWidth;

        // The header is a single text field filling the group's header cell.
        JRDesignCellContents header = new JRDesignCellContents();
        header.setStyleNameReference("CrosstabBaseCellStyle");
        // Zero padding lets the text field fill the cell.
        header.getLineBox().setPadding(0);

        JRDesignTextField textField = new JRDesignTextField();
        // A null bucket value, such as in a dummy or total position, prints as empty text.
        textField.setBlankWhenNull(true);
        textField.setStretchWithOverflow(true);
        textField.setStretchType(StretchTypeEnum.RELATIVE_TO_BAND_HEIGHT);
        textField.setX(0);
        textField.setY(0);
        textField.setWidth(width);
        textField.setHeight(xtabCellHeight);
        // Uses the style chosen above, which may be the derived per-group or inner row style.
        textField.setStyleNameReference(styleName);
        textField.setExpression(textExpression);
        textField.setHyperlinkTooltipExpression(textTooltipExpression);
        // For row headers, spreadsheet and CSV exporters get the level label as the column name.
        if (insertExporterMetadata && isRow) {
            JRDesignPropertyExpression propExpr = new JRDesignPropertyExpression();
            propExpr.setName("net.sf.jasperreports.export.xls.column.name");
            propExpr.setValueExpression(new JRDesignExpression(getLevelLabelExpression(stateLevel)));
            textField.addPropertyExpression(propExpr);
            propExpr = new JRDesignPropertyExpression();
            propExpr.setName("net.sf.jasperreports.export.csv.column.name");
            propExpr.setValueExpression(new JRDesignExpression(getLevelLabelExpression(stateLevel)));
            textField.addPropertyExpression(propExpr);
            
            // using ignore row height instead as POI doesnt handle our "stretch" correctly
            if (!stateLevel.isMeasuresLevel()) {
                textField.getPropertiesMap().setProperty("net.sf.jasperreports.export.xls.ignore.row.height", Boolean.TRUE.toString());
            }
        }
        header.addElement(textField);

        // The level's mask, when present, formats the header value.
        String mask = stateLevel.getMask();
        if (mask != null) {
            textField.setPattern(mask);
        }

        // The group was already added to the crosstab; its bucket and header are filled in here.
        group.setBucket(bucket);
        group.setHeader(header);

    }

    /**
     * Exact-name linear search over the unrolled fields that returns the first match, or null when
     * none is found; it is used to test whether companion fields exist.
     */
    private AdhocField getField(String name) {
        for (AdhocField field : fields) {
            if (name.equals(field.getName())) {
                return field;
            }
        }
        return null;
    }

    /**
     * A group added for validation purposes when there are no other
     * crosstab groups defined
     * 
     * @param crosstab
     *            crosstab object
     * @param isRow
     *            is this a row or column?
     */
    private void addCrosstabDummyGroup(JRDesignCrosstab crosstab, boolean isRow) throws Exception {
        // Adds a placeholder group whose null bucket puts every record into one bucket, satisfying
        // the crosstab's need for row and column groups.
        JRDesignCrosstabGroup group = null;

        if (isRow) {
            // Row group
            JRDesignCrosstabRowGroup rowGroup = new JRDesignCrosstabRowGroup();
            // Zero width makes the dummy row group take no horizontal space.
            rowGroup.setName("DUMMYROWS");
            rowGroup.setWidth(0);
            rowGroup.setPosition(CrosstabRowPositionEnum.STRETCH);
            group = rowGroup;
            crosstab.addRowGroup(rowGroup);
            // With column crosstab headers on, the dummy row group gets an empty styled header.
            if (createColumnCrosstabHeaders) {
                JRDesignCellContents header = new JRDesignCellContents();
                header.setStyleNameReference("CrosstabDummyHeaderTextStyle");
                header.getLineBox().setPadding(0);
                rowGroup.setHeader(header);
            }

        } else {
            // Column group
            JRDesignCrosstabColumnGroup colGroup = new JRDesignCrosstabColumnGroup();
            // Zero height makes the dummy column group take no vertical space, and it gets no
            // header.
            colGroup.setName("DUMMYCOLUMN");
            colGroup.setHeight(0);
            colGroup.setPosition(CrosstabColumnPositionEnum.STRETCH);
            group = colGroup;
            crosstab.addColumnGroup(colGroup);
        }

        JRDesignCrosstabBucket bucket = new JRDesignCrosstabBucket();
        bucket.setValueClassName(Comparable.class.getName());
        // The constant null bucket yields a single group value for all rows.
        bucket.setExpression(new JRDesignExpression("null"));

        group.setBucket(bucket);

    }

    //
    // Crosstab row header
    //

    /**
     * Adds a dummy column group with a blank header, carrying the row group
     * labels in its crosstab header
     * 
     * @param crosstab
     *            Jasper crosstab object
     */
    private void addCrosstabDummyGroup(JRDesignCrosstab crosstab) throws Exception {

        // Adds the DUMMY2 column group of one cell height whose empty header reserves a header row
        // and whose crosstab header holds the row labels.
        JRDesignCrosstabColumnGroup colGroup = new JRDesignCrosstabColumnGroup();
        colGroup.setName("DUMMY2");
        colGroup.setHeight(xtabCellHeight);
        colGroup.setPosition(CrosstabColumnPositionEnum.STRETCH);
        crosstab.addColumnGroup(colGroup);

        JRDesignCrosstabBucket bucket = new JRDesignCrosstabBucket();
        bucket.setValueClassName(Comparable.class.getName());
        // A constant null bucket, so DUMMY2 never splits columns.
        bucket.setExpression(new JRDesignExpression("null"));
        colGroup.setBucket(bucket);

        JRDesignCellContents header = new JRDesignCellContents();
        header.setStyleNameReference("CrosstabDummyHeaderTextStyle");
        header.getLineBox().setPadding(0);
        // The header has no elements, so getLastColumnGroupElement passes over DUMMY2.
        colGroup.setHeader(header);

        // Add row group headers, if any
        JRDesignCellContents headerCell = new JRDesignCellContents();
        headerCell.setStyleNameReference("CrosstabBaseCellStyle");
        // Both callers reach this only when there are visible row levels, so at least one label is
        // added.
        for (int i = 0; i < state.getCrosstabState().getRowAxis().getVisibleLevels().size(); i++) {

            QueryLevel rowLevel = state.getCrosstabState().getRowAxis()
                    .getVisibleLevels()
                    .get(i);

            JRDesignTextField labelTextField = new JRDesignTextField();
            labelTextField.setPositionType(PositionTypeEnum.FIX_RELATIVE_TO_TOP);
            // Labels sit side by side, one row header width apart.
            labelTextField.setX(i * xtabRowHeaderWidth);
            labelTextField.setY(0);
            labelTextField.setWidth(xtabRowHeaderWidth);
            labelTextField.setHeight(xtabCellHeight);
            labelTextField.getPropertiesMap().setProperty("net.sf.jasperreports.text.truncate.at.char",
                    "true");
            labelTextField
                    .setStyleNameReference(rowLevel.isMeasuresLevel() ? "CrosstabMeasureHeaderTextStyle"
                            : "CrosstabHeaderTextStyle");

            String labelExpression = getLevelLabelExpression((AdhocQueryLevel)rowLevel);
            labelTextField.setExpression(new JRDesignExpression(labelExpression));
            labelTextField.setHyperlinkTooltipExpression(new JRDesignExpression(labelExpression));
            labelTextField.setStretchWithOverflow(true);
            labelTextField.setStretchType(StretchTypeEnum.RELATIVE_TO_BAND_HEIGHT);
            // Records the row group position, from 0, of the label.
            labelTextField.getPropertiesMap().setProperty(
                    "net.sf.jasperreports.crosstab.row.group.column.header", Integer.toString(i));

            headerCell.addElement(labelTextField);
        }
        // The row labels become DUMMY2's crosstab header.
        colGroup.setCrosstabHeader(headerCell);

    }

    //
    // Crosstab cells
    //

    /**
     * Add the crosstab measures and the totals discriminator measure
     * 
     * @param xtab
     *            crosstab object
     */
    private void addMeasures(JRDesignCrosstab xtab) throws Exception {

        // One crosstab measure per MEASURE field, in field list order.
        for (AdhocField field : AdhocDDSField.getFieldsOfType(fields,
                AdhocDDSField.MappingType.MEASURE)) {
            addMeasure(xtab, field);
        }

        // Totals discriminator
        String discriminatorExpression = "Boolean.FALSE";
        // Only forCrosstab state ORs in every row and column discriminator field, e.g.
        // Boolean.FALSE || ref a || ref b; otherwise the measure is always false.
        if (state.forCrosstab()) {
            for (AdhocField adhocField : fields) {
                String fieldMapping = adhocField.getProperty("udds_mapping");
                if (AdhocDDSField.MappingType.ROW_DISCRIMINATOR.name().equals(fieldMapping)
                        || AdhocDDSField.MappingType.COLUMN_DISCRIMINATOR.name().equals(fieldMapping)) {
                    discriminatorExpression += " || " + getFieldRef(adhocField.getName());
                }
            }
        }
        JRDesignCrosstabMeasure measure = new JRDesignCrosstabMeasure();
        measure.setName("CROSSTAB_TOTAL_DISCRIMINATOR");
        measure.setValueClassName(Boolean.class.getName());
        // FIRST keeps the first value seen in each bucket rather than aggregating.
        measure.setCalculation(CalculationEnum.FIRST);
        measure.setValueExpression(new JRDesignExpression(discriminatorExpression));
        xtab.addMeasure(measure);
    }

    /**
     * Add an individual crosstab measure
     * 
     * @param xtab
     *            crosstab object
     * @param adhocField
     *            corresponding measure object
     */
    private void addMeasure(JRDesignCrosstab xtab, AdhocField adhocField) throws JRException {

        // The measure takes the field's name, so cells can refer to it as a variable of that name.
        JRDesignCrosstabMeasure measure = new JRDesignCrosstabMeasure();
        measure.setName(adhocField.getName());
        measure.setValueClassName(adhocField.getType());
        // NOTHING passes the pre-aggregated field value through unchanged.
        measure.setCalculation(CalculationEnum.NOTHING);

        measure.setValueExpression(new JRDesignExpression(getFieldRef(adhocField.getName())));
        xtab.addMeasure(measure);

    }

    /**
     * Add the cells of a crosstab
     * 
     * @param xtab
     *            crosstab object
     */
    private void addCrosstabCells(JRDesignCrosstab xtab) throws Exception {

        // Builds one base cell with no total groups.
        addCrosstabCellsForRowGroup(xtab, null, -1);

    }

    /**
     * Add the crosstab cell for a row group
     * 
     * @param xtab
     *            crosstab object
     * @param rowGroup
     *            jasper crosstab row group object
     * @param rowGroupNumber
     *            number of row group crosstab measures are being added to
     */
    private void addCrosstabCellsForRowGroup(JRDesignCrosstab xtab, AdhocGroup rowGroup,
            int rowGroupNumber) throws Exception {
        
        // A null row group and a null column group give a cell with no total group.
        xtab.addCell(getCrosstabCell(xtab, rowGroup, null));
    }

    /**
     * Create a cell of a crosstab
     * 
     * @param crosstab
     *            crosstab object
     * @param rowGroup
     *            jasper crosstab row group object
     * @param columnGroup
     *            jasper crosstab column group object
     * @return JRDesignCrosstabCell created
     */
    private JRDesignCrosstabCell getCrosstabCell(JRDesignCrosstab crosstab, AdhocGroup rowGroup,
            AdhocGroup columnGroup) throws Exception {

        // The cell takes one value cell's width and height.
        JRDesignCrosstabCell cell = new JRDesignCrosstabCell();
        cell.setWidth(xtabCellWidth);
        cell.setHeight(xtabCellHeight);
        JRDesignCellContents contents = (JRDesignCellContents) cell.getContents();
        contents.setStyleNameReference("CrosstabBaseCellStyle");
        contents.getLineBox().setPadding(0);

        // Total group names are set only when a group is given; the caller in this class passes
        // null for both.
        if (rowGroup != null) {
            cell.setRowTotalGroup(rowGroup.getUniqueName());
        }

        if (columnGroup != null) {
            cell.setColumnTotalGroup(columnGroup.getUniqueName());
        }

        // Now create the measure values, one per measure and visible
        JRCrosstabColumnGroup[] columnGroups = crosstab.getColumnGroups();

        JRDesignExpression metadataColumnNameExpr = null;
        // Joins every column group's variable into one exporter column name, e.g. "" + $V{Year} +
        // "|" + $V{Measures}.
        if (insertExporterMetadata && columnGroups != null && columnGroups.length > 0) {
            final String EXPR_CONCAT = " + \"|\" + ";
            StringBuilder exprBuilder = new StringBuilder("\"\" + ");
            for (JRCrosstabColumnGroup colGrp : columnGroups) {
                exprBuilder.append("$V{" + colGrp.getName() + "}" + EXPR_CONCAT);
            }
            // The substring drops the trailing separator added after the last group.
            metadataColumnNameExpr = new JRDesignExpression(exprBuilder.substring(0, exprBuilder.length() - EXPR_CONCAT.length()));
        }

        int validMeasureCount = -1;

        // Text fields for all measures overlap at the same box; the print-when expression below
        // shows only the one whose name equals the current Measures bucket key.
        for (AdhocField field : AdhocDDSField.getFieldsOfType(fields,
                AdhocDDSField.MappingType.MEASURE)) {
            JRDesignTextField textField = new JRDesignTextField();
            textField.setStretchWithOverflow(true);
            textField.setStretchType(StretchTypeEnum.RELATIVE_TO_BAND_HEIGHT);
            textField.setBlankWhenNull(true);
            textField.setStyleNameReference("CrosstabDetailTextStyle");
            textField.setX(0);
            textField.setY(0);
            textField.setWidth(xtabCellWidth);
            textField.setHeight(xtabCellHeight);
            textField.setExpression(new JRDesignExpression(getMeasureValueExpression(rowGroup,
                    columnGroup, field)));
            // Escaping keeps measure names with quotes valid inside the Java literal.
            textField.setPrintWhenExpression(new JRDesignExpression("$V{Measures}.key().equals(\""
                    + JRStringUtil.escapeJavaStringLiteral(field.getName()) + "\")"));
            
            if (validMeasureCount > 0) {
                // creates the v-band by stacking elements on top of each other
                textField.setPositionType(PositionTypeEnum.FLOAT);
                textField.getLineBox().setTopPadding(0);
            }

            // Applies either the field's format or a default mask chosen at fill time.
            setFunctionMaskPattern(textField, field);

            // export info
            if (metadataColumnNameExpr != null) {
                // The same column name expression is used for both XLS and CSV export.
                JRDesignPropertyExpression propExpr = new JRDesignPropertyExpression();
                propExpr.setName("net.sf.jasperreports.export.xls.column.name");
                propExpr.setValueExpression(metadataColumnNameExpr);
                textField.addPropertyExpression(propExpr);
                propExpr = new JRDesignPropertyExpression();
                propExpr.setName("net.sf.jasperreports.export.csv.column.name");
                propExpr.setValueExpression(metadataColumnNameExpr);
                textField.addPropertyExpression(propExpr);
            }
            
            contents.addElement(textField);

        }

        return cell;

    }

    /**
     * Sets a fixed pattern from the field's format property, or else a pattern expression resolved
     * from type, locale and time zone.
     */
    private void setFunctionMaskPattern(JRDesignTextField textField, AdhocField field) {

        String mask = field.getProperty("format");
        if (mask == null) {
            // E.g. type java.lang.Double gives AdhocReportUtils.getDefaultMask("java.lang.Double",
            // $P{REPORT_LOCALE}, $P{REPORT_TIME_ZONE}).
            textField.setPatternExpression(new JRDesignExpression("AdhocReportUtils.getDefaultMask(\""
                    + field.getType() + "\", $P{REPORT_LOCALE}, $P{REPORT_TIME_ZONE})"));
        } else {
            textField.setPattern(mask);
        }
    }

    /**
     * Get the value of a measure field's expression within a crosstab cell
     * 
     * @param rowGroup
     *            row group
     * @param columnGroup
     *            column group
     * @param field
     *            measure
     * @return String expression for field value
     */
    private String getMeasureValueExpression(AdhocGroup rowGroup, AdhocGroup columnGroup,
            AdhocField field) throws Exception {
        // Composite name for a group-specific measure, e.g. Sales with row group Region gives
        // Sales|Region; with both groups null it is just Sales.
        String measureName = field.getName()
                + (rowGroup == null ? "" : "|" + rowGroup.getName())
                + (columnGroup == null ? "" : "|" + columnGroup.getName());

        // Checks whether a field with the composite name exists in the unrolled list.
        boolean found = false;
        for (AdhocField adhocField : fields) {
            if (adhocField.getName().equals(measureName)) {
                found = true;
                break;
            }
        }
        if (!found) {
            // Without such a field the plain measure variable is used.
            return getVariableRef(field.getName());
        }
        return getVariableRef(measureName);
    }

    /**
     * Reports whether per-column-group crosstab headers are on.
     */
    public boolean isCreateColumnCrosstabHeaders() {
        return createColumnCrosstabHeaders;
    }

    /**
     * Must be set before getJasperDesign, since group building reads the flag.
     */
    public void setCreateColumnCrosstabHeaders(boolean createColumnCrosstabHeaders) {
        this.createColumnCrosstabHeaders = createColumnCrosstabHeaders;
    }

    /**
     * Add fields for report from the compiled query's unrolled field list.
     * 
     * @param dataset
     *            report dataset
     */
    @Override
    protected void addFields(JRDesignDataset dataset) throws Exception {

        // Every unrolled field becomes a dataset field through the inherited getField(AdhocField)
        // overload, not the name lookup above.
        for (AdhocField adhocField : this.compiledQuery.getUnrolledFieldList()) {
            dataset.addField(getField(adhocField));
        }
    }
}
