/*
 * Turns the ad hoc crosstab state into a JasperReports crosstab placed in the report's summary
 * band. init caches the data strategy's field list and sizes, and getJasperDesign then adds the
 * title and the crosstab, so init must run first. The crosstab gets one group per visible row or
 * column level, with dummy groups filling an empty axis. It also gets one measure per
 * MEASURE-mapped field plus a total discriminator measure, and a single detail cell that stacks
 * one text field per measure. Bucket, label and measure expressions are generated as Java source
 * text naming fields by suffix conventions (__RAW, __DISCRIMINATOR, __IDENTIFIER). The
 * createColumnCrosstabHeaders flag decides where the row-level labels are drawn.
 */
package com.brirenex.ji.adhoc.service;

import com.brirenex.commons.adhoc.AdhocField;
import com.brirenex.ji.adhoc.AdhocGroup;
import com.brirenex.ji.adhoc.AdhocQueryDimension;
import com.brirenex.ji.adhoc.AdhocQueryLevel;
import com.brirenex.ji.adhoc.AdhocUtils;
import com.brirenex.ji.adhoc.strategy.AdhocDDSField;
import com.brirenex.ji.adhoc.strategy.AdhocDataStrategy;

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
import net.sf.jasperreports.crosstabs.fill.calculation.DefaultBucketValueOrderDecorator;
import net.sf.jasperreports.crosstabs.type.CrosstabColumnPositionEnum;
import net.sf.jasperreports.crosstabs.type.CrosstabRowPositionEnum;
import net.sf.jasperreports.engine.JRElement;
import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.design.JRDesignBand;
import net.sf.jasperreports.engine.design.JRDesignElement;
import net.sf.jasperreports.engine.design.JRDesignExpression;
import net.sf.jasperreports.engine.design.JRDesignFrame;
import net.sf.jasperreports.engine.design.JRDesignParameter;
import net.sf.jasperreports.engine.design.JRDesignPropertyExpression;
import net.sf.jasperreports.engine.design.JRDesignRectangle;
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
 * Relies on the inherited state, layout sizes (xtabRowHeaderWidth, xtabCellWidth, xtabCellHeight,
 * contentWidth, titleHeight, headerBandHeight) and the getFieldRef/getVariableRef helpers that
 * turn names into expression references.
 */
public class CrosstabReportBuilder extends AbstractReportBuilder {

	private static final Log log = LogFactory.getLog(CrosstabReportBuilder.class);
	
	/**
	 * Defaults to false and must be set before getJasperDesign. When true, each column group gets
	 * its own crosstab header frame with its level label, and the row-level labels go into an
	 * extra DUMMY2 column group. When false, the row-level labels go into the crosstab header of
	 * the last column group.
	 */
	private boolean createColumnCrosstabHeaders;
	
	/**
	 * Null until init runs; getField, addMeasures and getMeasureValueExpression all search it by
	 * field name.
	 */
	private List<AdhocField> fields;

	public CrosstabReportBuilder() {
		super();
	}

	@Override
	public void init(AdhocDataStrategy dataStrategy, JasperDesign theme, Map jrmxmlProperties) throws Exception {
		super.init(dataStrategy, theme, jrmxmlProperties);
		
		fields = dataStrategy.getFieldList();
		
		int visibleRowLevels = state.getCrosstabState().getRowAxis().getVisibleLevels().size();
		
		contentWidth = visibleRowLevels * xtabRowHeaderWidth + (state.getCrosstabState().getNumberOfColumns() - (visibleRowLevels == 0 ? 1 : visibleRowLevels)) * xtabCellWidth;
		// Content width ends up as the page's printable width, for example 842 page width minus 20
		// and 20 margins gives 802. The placeholder rectangle in addCrosstab uses this width.
		int availableWidth = theme.getPageWidth() - theme.getLeftMargin() - theme.getRightMargin();
		contentWidth = availableWidth;
			
		// With no title height from the superclass, the title gets the height of one crosstab
		// cell.
		if (titleHeight == 0) 
			titleHeight = xtabCellHeight;
	}
	
	@Override
	public JasperDesign getJasperDesign() throws Exception {
		JasperDesign report = super.getJasperDesign();
		
		addTitle(report);
		
		addCrosstab(report);

		return report;
	}
	
	/**
	 * Places the crosstab at the position of an element keyed ADHOC_COMPONENT_KEY in the summary
	 * band, taking its x, y, size and position type and removing it from the band. Without such an
	 * element, a new rectangle of contentWidth by band height only supplies the geometry and is
	 * never added. A missing summary band is created with headerBandHeight and stretch splitting.
	 */
	private void addCrosstab(JasperDesign report) throws Exception {
		JRDesignBand summaryBand = (JRDesignBand)report.getSummary();
		if (summaryBand == null) {
			summaryBand = new JRDesignBand();
			summaryBand.setHeight(headerBandHeight);
			summaryBand.setSplitType(SplitTypeEnum.STRETCH);
			report.setSummary(summaryBand);
		}
		
		JRDesignElement placeholder = (JRDesignElement)summaryBand.getElementByKey("ADHOC_COMPONENT_KEY");
		if (placeholder == null) {
			placeholder = new JRDesignRectangle();
			placeholder.setX(0);
			placeholder.setY(0);
			placeholder.setWidth(contentWidth);
			placeholder.setHeight(summaryBand.getHeight());
		} else {
			summaryBand.removeElement(placeholder);
		}		

		JRDesignCrosstab crosstab = new JRDesignCrosstab(report);
		crosstab.setX(placeholder.getX());
		crosstab.setY(placeholder.getY());
		crosstab.setWidth(placeholder.getWidth());
		crosstab.setHeight(placeholder.getHeight());
		crosstab.setPositionType(placeholder.getPositionTypeValue());

		crosstab.setStyleNameReference("CrosstabElementStyle");

		// The Collator report parameter has to exist because the comparator expressions generated
		// in addCrosstabGroup refer to $P{Collator}.
		addCollatorParameter(report);
		
		// The group counts are baked in as literals at design time, taken from the state's row and
		// column groups rather than from the visible levels.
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
		
		JRDesignCrosstabDataset dataset = (JRDesignCrosstabDataset)crosstab.getDataset();
		// Marking the data pre-sorted means the crosstab keeps the incoming record order, so the
		// data must already arrive ordered by the group buckets.
		dataset.setDataPreSorted(true);

		// Groups must exist before this step, because getLastColumnGroupElement reads their
		// headers.
		addCrosstabGroups(crosstab);
		
		// adding a sort indication for columns based on the number of measures.
		JRDesignElement columnHeaderElement = getLastColumnGroupElement(crosstab);
		// Sets the sort-measure index on the innermost column header. With zero or one measure the
		// index is 0. With several measures on the column axis, each column looks up its index
		// from the Measures bucket key. With measures on the row axis, index 0 names
		// CROSSTAB_CURRENT_MEASURE, because that measure is added here before addMeasures adds the
		// rest. When measures sit on neither axis, no property is set.
		if (columnHeaderElement != null)
		{
			List<AdhocField> measures = AdhocDDSField.getFieldsOfType(fields, AdhocDDSField.MappingType.MEASURE);
			if (measures.size() <= 1)
			{
				columnHeaderElement.getPropertiesMap().setProperty("net.sf.jasperreports.crosstab.column.header.sort.measure.index", "0");
			}
			else if (hasMeasuresOnColumns())
			{
				addMeasuresIndexParameter(crosstab, measures);
				
				JRDesignPropertyExpression property = new JRDesignPropertyExpression();
				property.setName("net.sf.jasperreports.crosstab.column.header.sort.measure.index");
				property.setValueExpression(
						new JRDesignExpression("$P{CrosstabMeasureIndexes}.get($V{Measures}.key())"));
				columnHeaderElement.addPropertyExpression(property);
			}
			else if (hasMeasuresOnRows())
			{
				addCurrentMeasure(crosstab, measures);
				columnHeaderElement.getPropertiesMap().setProperty("net.sf.jasperreports.crosstab.column.header.sort.measure.index", "0");
			}
		}

		addMeasures(crosstab);

		addCrosstabCells(crosstab);
		
		summaryBand.addElement(crosstab);
	}
	
	/**
	 * True as soon as any visible column level is the measures level; false for an empty axis.
	 */
	protected boolean hasMeasuresOnColumns()
	{
		List<AdhocQueryLevel> columnLevels = state.getCrosstabState().getColumnAxis().getVisibleLevels();
		for (AdhocQueryLevel level: columnLevels)
			if (level.isMeasuresLevel())
				return true;
		return false;
	}
	
	/**
	 * Same test as hasMeasuresOnColumns, applied to the visible row levels.
	 */
	protected boolean hasMeasuresOnRows()
	{
		List<AdhocQueryLevel> rowLevels = state.getCrosstabState().getRowAxis().getVisibleLevels();
		for (AdhocQueryLevel level: rowLevels)
			if (level.isMeasuresLevel())
				return true;
		return false;
	}
	
	/**
	 * Walks the column groups from the innermost (last) one outward and returns the first element
	 * of the first header that has elements. The DUMMY column group has no header and DUMMY2 has
	 * an empty header, so both are skipped. Returns null when no column group has a non-empty
	 * header.
	 */
	private JRDesignElement getLastColumnGroupElement(JRDesignCrosstab crosstab)
	{
		JRCrosstabColumnGroup[] groups = crosstab.getColumnGroups();
		for (int groupIndex = groups.length - 1; groupIndex >= 0; --groupIndex)
		{
			JRCellContents header = groups[groupIndex].getHeader();
			JRElement[] headerElements = header == null ? null : header.getElements();
			if (header != null && headerElements.length > 0)
			{
				return (JRDesignElement) headerElements[0];
			}
		}
		if (log.isDebugEnabled())
		{
			log.debug("did not find any non empty column group header");
		}
		return null;
	}


	/**
	 * Generates a Map parameter from the alternating key/value array accepted by MapUtils.putAll.
	 * For measures Sales and Cost the text is putAll(new java.util.HashMap(), new
	 * String[]{"Sales","0","Cost","1"}), so each name maps to its position as a string.
	 * previousIndex after next yields the current element's index, and the comma goes only between
	 * pairs.
	 */
	protected void addMeasuresIndexParameter(JRDesignCrosstab crosstab, List<AdhocField> measures)
		throws JRException
	{
		JRDesignCrosstabParameter measuresIndexesParameter = new JRDesignCrosstabParameter();
		measuresIndexesParameter.setName("CrosstabMeasureIndexes");
		measuresIndexesParameter.setValueClassName(Map.class.getName());

		StringBuilder expressionText = new StringBuilder();
		expressionText.append("org.apache.commons.collections.MapUtils.putAll(")
			.append("new java.util.HashMap(), ")
			.append("new String[]{");
		for (ListIterator<AdhocField> it = measures.listIterator(); it.hasNext();)
		{
			AdhocField field = it.next();
			expressionText.append("\"")
				.append(JRStringUtil.escapeJavaStringLiteral(field.getName()))
				.append("\",\"")
				.append(it.previousIndex())
				.append("\"");
			
			if (it.hasNext())
			{
				expressionText.append(",");
			}
		}
		expressionText.append("})");
		
		measuresIndexesParameter.setExpression(new JRDesignExpression(expressionText.toString()));
		crosstab.addParameter(measuresIndexesParameter);
	}

	
	/**
	 * The collator is not prompted for; its default is built at fill time from the report locale,
	 * and it is used to compare string and label buckets.
	 */
	protected void addCollatorParameter(JasperDesign report) throws JRException {
		JRDesignParameter collatorParameter = new JRDesignParameter();
		collatorParameter.setName("Collator");
		collatorParameter.setForPrompting(false);
		collatorParameter.setValueClassName(Collator.class.getName());
		collatorParameter.setDefaultValueExpression(new JRDesignExpression("java.text.Collator.getInstance($P{REPORT_LOCALE})"));
		report.addParameter(collatorParameter);
	}
	
	/**
	 * Adds a single Number measure whose value is the field of whichever measure the current
	 * record's Measures__IDENTIFIER names; it is used when measures lie on the row axis.
	 */
	protected void addCurrentMeasure(JRDesignCrosstab crosstab, List<AdhocField> measures)
		throws JRException
	{
		JRDesignCrosstabMeasure measure = new JRDesignCrosstabMeasure();
		measure.setName("CROSSTAB_CURRENT_MEASURE");
		measure.setValueClassName(Number.class.getName());
		measure.setCalculation(CalculationEnum.NOTHING);
		String measureExpression = currentMeasureExpression(measures.iterator());
		measure.setValueExpression(new JRDesignExpression(measureExpression));
		crosstab.addMeasure(measure);
	}

	/**
	 * Recurses once per measure into a chain of ternaries. For measures A and B it gives
	 * $F{Measures__IDENTIFIER}.equals("A") ? AdhocReportUtils.asGenericNumber(ref A) :
	 * ($F{Measures__IDENTIFIER}.equals("B") ? AdhocReportUtils.asGenericNumber(ref B) : (null)).
	 * An empty iterator, or an identifier that matches no name, ends in null.
	 */
	protected String currentMeasureExpression(Iterator<AdhocField> measureIterator)
	{
		if (!measureIterator.hasNext())
		{
			return "null";
		}
		
		AdhocField measure = measureIterator.next();
		String expression = new StringBuilder()
			.append("$F{Measures__IDENTIFIER}.equals(\"")
			.append(JRStringUtil.escapeJavaStringLiteral(measure.getName()))
			.append("\")")
			.append(" ? AdhocReportUtils.asGenericNumber(").append(getFieldRef(measure.getName())).append(") : (")
			.append(currentMeasureExpression(measureIterator))
			.append(")")
			.toString();
		return expression;
	}
	
	/**
	 * Row groups are added before column groups, in visible-level order, so the first level
	 * becomes the outermost group. With no row levels, a DUMMY row group stands in. With no column
	 * levels, a DUMMY2 group holds the row labels when rows exist; otherwise a zero-height DUMMY
	 * column group is added, giving a measures-only crosstab.
	 */
	private void addCrosstabGroups(JRDesignCrosstab xtab) throws Exception {
		int rowLevelsCount = state.getCrosstabState().getRowAxis().getVisibleLevels().size();
		if (rowLevelsCount == 0) // crosstab with just measures, no row data fields
			addCrosstabDummyGroup(xtab, true);
		else 
			for (int i=0; i<rowLevelsCount; i++) {
				AdhocQueryLevel rowLevel = state.getCrosstabState().getRowAxis().getVisibleLevels().get(i);
				boolean isMeasuresLevel = rowLevel.isMeasuresLevel();
				String style = isMeasuresLevel ? "CrosstabRowMeasureHeaderTextStyle" : "CrosstabDimensionHeaderTextStyle";

				addCrosstabGroup(xtab, rowLevel, true, i == rowLevelsCount - 1, style);
			}
		
		int columnLevelsCount = state.getCrosstabState().getColumnAxis().getVisibleLevels().size();
		if (columnLevelsCount == 0) {  // crosstab without column levels
			if (rowLevelsCount > 0)
				addCrosstabDummyGroup(xtab);
			else // crosstab with just measures
				addCrosstabDummyGroup(xtab, false);				
		} else 
			{
				for (int i=0; i<columnLevelsCount; i++) {
					AdhocQueryLevel columnLevel = state.getCrosstabState().getColumnAxis().getVisibleLevels().get(i);
					boolean isMeasuresLevel = columnLevel.isMeasuresLevel();
					String style = isMeasuresLevel ? 
							"CrosstabColumnMeasureHeaderTextStyle" : "CrosstabDimensionHeaderTextStyle";

					addCrosstabGroup(xtab, columnLevel, false, i == state.getCrosstabState().getColumnAxis().getVisibleLevels().size() - 1, style);
				}

				if (rowLevelsCount > 0) {
					// the row level labels go either into an extra dummy column group
					// or into the crosstab header of the last column group
					if (createColumnCrosstabHeaders)
						addCrosstabDummyGroup(xtab);
					else 
						addCrosstabHeader(xtab);
				}
			}

	}
	
	/**
	 * Lays one label per visible row level side by side, for example level i=2 with a header width
	 * of 100 starts at x=200. The row.group.column.header property ties each label to row group
	 * column i. Only called after column groups were added, so the last-column-group lookup below
	 * always finds a group.
	 */
	private void addCrosstabHeader(JRDesignCrosstab xtab) throws Exception {
		JRDesignCellContents headerCell = new JRDesignCellContents();
		headerCell.setStyleNameReference("CrosstabBaseCellStyle");
		
		if (state.getCrosstabState().getColumnAxis().getVisibleLevels().size() > 0) {
			for (int i=0; i<state.getCrosstabState().getRowAxis().getVisibleLevels().size(); i++) {
				AdhocQueryLevel rowLevel = state.getCrosstabState().getRowAxis().getVisibleLevels().get(i);
				
				JRDesignTextField labelTextField = new JRDesignTextField();
				labelTextField.setPositionType(PositionTypeEnum.FIX_RELATIVE_TO_TOP);
				labelTextField.setX(i * xtabRowHeaderWidth);
				labelTextField.setY(0);
				labelTextField.setWidth(xtabRowHeaderWidth);
				labelTextField.setHeight(xtabCellHeight);
				labelTextField.getPropertiesMap().setProperty("net.sf.jasperreports.text.truncate.at.char", "true");

	            labelTextField.setStyleNameReference(rowLevel.isMeasuresLevel() ? "CrosstabMeasureHeaderTextStyle" : "CrosstabHeaderTextStyle");
				String labelExpression = getLevelLabelExpression(rowLevel);
				labelTextField.setExpression(new JRDesignExpression(labelExpression));
				labelTextField.setHyperlinkTooltipExpression(new JRDesignExpression(labelExpression));
				labelTextField.setStretchWithOverflow(true);
				labelTextField.setStretchType(StretchTypeEnum.RELATIVE_TO_BAND_HEIGHT);
				labelTextField.getPropertiesMap().setProperty("net.sf.jasperreports.crosstab.row.group.column.header", Integer.toString(i));
				headerCell.addElement(labelTextField);
			}
		}
		
		JRDesignCrosstabColumnGroup lastColumnGroup = (JRDesignCrosstabColumnGroup)xtab.getColumnGroups()[xtab.getColumnGroups().length - 1];
		lastColumnGroup.setCrosstabHeader(headerCell);
	}
	
	/**
	 * A measures level gets a localized message looked up at fill time. Otherwise, for non-OLAP
	 * state, the label comes first from the dimension's label override, then from the raw display
	 * of the state field found by the dimension's field name or, failing that, its name. OLAP
	 * state, and any case still without a label, falls back to the level's display. renderBlank is
	 * set only for a non-OLAP dimension without a label.
	 */
	protected String getLevelLabelExpression(AdhocQueryLevel level)
	{
		String expression;
		if (level.isMeasuresLevel())
		{
			expression = "AdhocEngineServiceImpl.getInstance().getMessages().getMessage(\"ADH_530_MEASURES\", null, $P{REPORT_LOCALE})";
		}
		else
		{
			String label = null;
			boolean renderBlank = false;
			if (!state.forOLAPCrosstab())
			{
				// non OLAP crosstab
				AdhocQueryDimension dimension = level.getQueryDimension();
				renderBlank = !dimension.hasLabel();
				label = dimension.getLabelOverride();
				if (label == null)
				{
					String fieldName = dimension.getFieldName();
					if (fieldName == null)
					{
						fieldName = dimension.getName();
					}
					AdhocField field = state.findField(fieldName);
					if (field != null)
					{
						label = field.getRawDisplay();
					}
					else
					{
						if (log.isDebugEnabled())
						{
							log.debug("did not find state field " + fieldName);
						}
					}
				}
			}
			
			if (label == null)
			{
				label = level.getDisplay();
			}

			expression = AdhocUtils.getAsJRXMLTextFieldExpression(label, renderBlank);
		}
		return expression;
	}
	
	/**
	 * Creates one row or column group named after the level: the OLAP unique name for OLAP state,
	 * otherwise the level name. That name is also the base of every field and variable reference
	 * built below.
	 */
	private void addCrosstabGroup(JRDesignCrosstab crosstab, AdhocQueryLevel stateLevel,
			boolean isRow, boolean mostInnerGroup, String style) throws Exception {
				
		JRDesignCrosstabGroup group = null;
		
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
			
			if (createColumnCrosstabHeaders)
			{
				JRDesignCellContents columnHeaderCell = new JRDesignCellContents();
				columnHeaderCell.setStyleNameReference("CrosstabBaseCellStyle");
				
				JRDesignFrame frame = new JRDesignFrame();
				frame.setStretchType(StretchTypeEnum.RELATIVE_TO_BAND_HEIGHT);
				int visibleRowLevels = state.getCrosstabState().getRowAxis().getVisibleLevels().size();
				// Sizes the header frame so it ends at the right edge of the row-header area. With
				// 3 row levels, a header width of 100 and a cell width of 80, the width is
				// 2*100+80=280 and x is 300-280=20. With no row levels, the width is 100 and x is
				// 0.
				frame.setWidth(xtabRowHeaderWidth * (visibleRowLevels == 0 ? 1 : visibleRowLevels - 1) + xtabCellWidth * (visibleRowLevels == 0 ? 0 : 1));
				frame.setX((visibleRowLevels == 0 ? 1 : visibleRowLevels) * xtabRowHeaderWidth - frame.getWidth());
				frame.setY(0);
				frame.setHeight(xtabCellHeight);
	            frame.setStyleNameReference(stateLevel.isMeasuresLevel() ? "CrosstabMeasureHeaderTextStyle" : "CrosstabHeaderTextStyle");
				frame.getLineBox().setPadding(0);
				columnHeaderCell.addElement(frame);
	
				JRDesignTextField labelTextField = new JRDesignTextField();
				labelTextField.setStretchWithOverflow(true);
				labelTextField.setStretchType(StretchTypeEnum.RELATIVE_TO_BAND_HEIGHT);
				// Right-aligns the label inside the frame. With 3 row levels the label is 100 wide
				// at x=280-100=180; with exactly one row level it takes the cell width and fills
				// the frame.
				labelTextField.setWidth(visibleRowLevels == 1 ? xtabCellWidth : xtabRowHeaderWidth);
				labelTextField.setX(frame.getWidth() - labelTextField.getWidth());
				labelTextField.setY(0);
				labelTextField.setHeight(xtabCellHeight);
	            labelTextField.setStyleNameReference(stateLevel.isMeasuresLevel() 
	               ? "CrosstabMeasureHeaderLabelStyle" 
	               : "CrosstabHeaderLabelStyle");
	            
				String labelExpression = getLevelLabelExpression(stateLevel);
				labelTextField.setExpression(new JRDesignExpression(labelExpression));
				labelTextField.setHyperlinkTooltipExpression(new JRDesignExpression(labelExpression));
				frame.addElement(labelTextField);
	
				colGroup.setCrosstabHeader(columnHeaderCell);
			}
		}
		
		JRDesignExpression comparatorExpression = null;
		Class<?> bucketValueClass;
		JRDesignExpression bucketExpression;
		JRDesignExpression textExpression;
		JRDesignExpression textTooltipExpression;
		
		// A measures level buckets on a pair of the __IDENTIFIER field and the display field,
		// shows the pair's label, and orders buckets by label using the report collator.
		if (stateLevel.isMeasuresLevel()){
			bucketValueClass = DisplayComparableValue.class;
			bucketExpression = new JRDesignExpression(
					"new " + DisplayComparableValue.class.getCanonicalName() 
					+ "(" + getFieldRef(groupName + "__IDENTIFIER") 
					+ ", " + getFieldRef(groupName) + ")");
			textExpression = new JRDesignExpression(getVariableRef(groupName) + ".label()");
			textTooltipExpression = new JRDesignExpression(getVariableRef(groupName) + ".label()");
			comparatorExpression = new JRDesignExpression(
					"new " + DisplayValueLabelComparator.class.getCanonicalName() + "($P{Collator})");			
		} else {
			String rawFieldName = groupName + "__RAW";
			AdhocField rawField = getField(rawFieldName);
			String baseBucketExpression;
			String textExpressionString;

			// When a groupName__RAW field exists, the bucket pairs the raw value with the display
			// value and shows its label; otherwise the plain field is used as a Comparable bucket
			// and shown directly.
			if (rawField == null) {
				bucketValueClass = Comparable.class;
				baseBucketExpression = getFieldRef(groupName);
				textExpressionString = getVariableRef(groupName);
			} else {
				bucketValueClass = DisplayComparableValue.class;
				baseBucketExpression = 
						"new " + DisplayComparableValue.class.getCanonicalName() 
						+ "(" + getFieldRef(rawFieldName) 
						+ ", " + getFieldRef(groupName) + ")";
				textExpressionString = getVariableRef(groupName) + ".label()";
			}

			String discriminatorFieldName = groupName + "__DISCRIMINATOR";
			AdhocField discriminatorField = getField(discriminatorFieldName);
			String bucketExpressionString;

			// When a groupName__DISCRIMINATOR field exists, the bucket is wrapped so that records
			// flagged by it sort FIRST for OLAP and LAST otherwise, while unflagged records get a
			// null position. Without that field, the base bucket is used unchanged.
			if (discriminatorField == null) {
				if (log.isDebugEnabled())
				{
					log.debug("did not find discriminator field " + discriminatorFieldName);
				}
				bucketExpressionString = baseBucketExpression;
			} else {
				String totalPosition = state.forOLAPCrosstab()? "FIRST" : "LAST";
				bucketExpressionString = DefaultBucketValueOrderDecorator.class.getCanonicalName() + ".wrap(" 
					+ "(" + baseBucketExpression + ")"
					+ ", " 
					+ getFieldRef(discriminatorFieldName) 
					+ " ? " + BucketValueOrderDecorator.OrderPosition.class.getCanonicalName() + "." + totalPosition + " : null)";
			}

			bucketExpression = new JRDesignExpression(bucketExpressionString);
			textExpression = new JRDesignExpression(textExpressionString);
			textTooltipExpression = new JRDesignExpression(textExpressionString);
			
			// A collator comparator is used only for plain String buckets; paired raw/display
			// buckets keep the comparator set above, which is null here.
			if (rawField == null && stateLevel.getType().equals(String.class.getName())) {
				comparatorExpression = new JRDesignExpression("$P{Collator}");
			}
		}
		
		JRDesignCrosstabBucket bucket = new JRDesignCrosstabBucket();
		bucket.setValueClassName(bucketValueClass.getName());
		bucket.setExpression(bucketExpression);
		bucket.setComparatorExpression(comparatorExpression);

		// A Number level always gets the numeric comparator, replacing whatever comparator was set
		// just above.
		if (Number.class.getName().equals(stateLevel.getType())){
			bucket.setComparatorExpression(new JRDesignExpression("new com.brirenex.commons.datarator.jr.NumberComparator()"));
		}
		
		// A row header is one row-header width wide and a column header one cell wide; both are
		// one cell high.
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
		textField.setExpression(textExpression);
		textField.setHyperlinkTooltipExpression(textTooltipExpression);
		header.addElement(textField);
		
		// The level's mask, when present, becomes the fixed display pattern of the header text.
		String mask = stateLevel.getMask();
		if (mask != null) {
			textField.setPattern(mask);
		}

		group.setBucket(bucket);
		group.setHeader(header);
	}

	
	/**
	 * Linear search that returns the first field with that exact name, or null when none matches;
	 * it needs init to have filled fields.
	 */
	private AdhocField getField(String name) {
		for (AdhocField field : fields)
			if (name.equals(field.getName())) return field;
		return null;
	}
	
	/**
	 * A null bucket expression puts every record into one bucket, so the group adds no split. The
	 * row variant is invisible (width 0) unless createColumnCrosstabHeaders is set, in which case
	 * it gets a full row-header width and an empty styled header. The column variant has height 0
	 * and no header.
	 */
	private void addCrosstabDummyGroup(JRDesignCrosstab crosstab, boolean isRow) throws Exception {
		JRDesignCrosstabGroup group = null;
		
		if (isRow) {
			JRDesignCrosstabRowGroup rowGroup = new JRDesignCrosstabRowGroup();
			rowGroup.setName("DUMMY");
			rowGroup.setWidth(createColumnCrosstabHeaders ? xtabRowHeaderWidth : 0);
			rowGroup.setPosition(CrosstabRowPositionEnum.STRETCH);
			group = rowGroup;
			crosstab.addRowGroup(rowGroup);
			if (createColumnCrosstabHeaders)
			{
				JRDesignCellContents header = new JRDesignCellContents();
				header.setStyleNameReference("CrosstabDummyHeaderTextStyle");
				header.getLineBox().setPadding(0);
				rowGroup.setHeader(header);
			}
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
	 * Adds a one-bucket DUMMY2 column group of one cell height with an empty header. Its crosstab
	 * header carries the row-level labels, built the same way as in addCrosstabHeader.
	 */
	private void addCrosstabDummyGroup(JRDesignCrosstab crosstab) throws Exception {

		JRDesignCrosstabColumnGroup colGroup = new JRDesignCrosstabColumnGroup();
		colGroup.setName("DUMMY2");
		colGroup.setHeight(xtabCellHeight);
		colGroup.setPosition(CrosstabColumnPositionEnum.STRETCH);
		crosstab.addColumnGroup(colGroup);
		
		JRDesignCrosstabBucket bucket = new JRDesignCrosstabBucket();
		bucket.setValueClassName(Comparable.class.getName());
		bucket.setExpression(new JRDesignExpression("null"));
		colGroup.setBucket(bucket);
		
		JRDesignCellContents header = new JRDesignCellContents();
		header.setStyleNameReference("CrosstabDummyHeaderTextStyle");
		header.getLineBox().setPadding(0);
		colGroup.setHeader(header);
		
		JRDesignCellContents headerCell = new JRDesignCellContents();
		headerCell.setStyleNameReference("CrosstabBaseCellStyle");
		for (int i=0; i<state.getCrosstabState().getRowAxis().getVisibleLevels().size(); i++) {
			AdhocQueryLevel rowLevel = state.getCrosstabState().getRowAxis().getVisibleLevels().get(i);
			
			JRDesignTextField labelTextField = new JRDesignTextField();
			labelTextField.setPositionType(PositionTypeEnum.FIX_RELATIVE_TO_TOP);
			labelTextField.setX(i * xtabRowHeaderWidth);
			labelTextField.setY(0);
			labelTextField.setWidth(xtabRowHeaderWidth);
			labelTextField.setHeight(xtabCellHeight);
			labelTextField.getPropertiesMap().setProperty("net.sf.jasperreports.text.truncate.at.char", "true");

			labelTextField.setStyleNameReference(rowLevel.isMeasuresLevel() ? "CrosstabMeasureHeaderTextStyle" : "CrosstabHeaderTextStyle");
			String labelExpression = getLevelLabelExpression(rowLevel);
			labelTextField.setExpression(new JRDesignExpression(labelExpression));
			labelTextField.setHyperlinkTooltipExpression(new JRDesignExpression(labelExpression));
			labelTextField.setStretchWithOverflow(true);
			labelTextField.setStretchType(StretchTypeEnum.RELATIVE_TO_BAND_HEIGHT);
			labelTextField.getPropertiesMap().setProperty("net.sf.jasperreports.crosstab.row.group.column.header", Integer.toString(i));
			headerCell.addElement(labelTextField);
		}
		
		colGroup.setCrosstabHeader(headerCell);
	}
	
	/**
	 * After one measure per MEASURE field, adds CROSSTAB_TOTAL_DISCRIMINATOR. For crosstab state
	 * its text is Boolean.FALSE OR'd with every field mapped as ROW_DISCRIMINATOR or
	 * COLUMN_DISCRIMINATOR, for example Boolean.FALSE || ref X || ref Y for two such fields. With
	 * no such fields, or for other state, it stays constant false.
	 */
	private void addMeasures(JRDesignCrosstab xtab) throws Exception {
		for (AdhocField field : AdhocDDSField.getFieldsOfType(fields, AdhocDDSField.MappingType.MEASURE)) {
			addMeasure(xtab, field);
		}

		// total discriminator
		String discriminatorExpression = "Boolean.FALSE";
		if (state.forCrosstab())
		{
			for (AdhocField adhocField : fields)
			{
				String fieldMapping = adhocField.getProperty("udds_mapping");
				if (AdhocDDSField.MappingType.ROW_DISCRIMINATOR.name().equals(fieldMapping) 
					|| AdhocDDSField.MappingType.COLUMN_DISCRIMINATOR.name().equals(fieldMapping))
				{
					discriminatorExpression += " || " + getFieldRef(adhocField.getName());
				}
			}
		}
		JRDesignCrosstabMeasure measure = new JRDesignCrosstabMeasure();
		measure.setName("CROSSTAB_TOTAL_DISCRIMINATOR");
		measure.setValueClassName(Boolean.class.getName());
		measure.setCalculation(CalculationEnum.NOTHING);
		measure.setValueExpression(new JRDesignExpression(discriminatorExpression));
		xtab.addMeasure(measure);
	}
	
	/**
	 * The measure takes the field's name, so $V{name} in cell expressions refers to it; its value
	 * class is the field's declared type name.
	 */
	private void addMeasure(JRDesignCrosstab xtab, AdhocField adhocField) throws JRException {
		JRDesignCrosstabMeasure measure = new JRDesignCrosstabMeasure();
		measure.setName(adhocField.getName());
		measure.setValueClassName(adhocField.getType());
		measure.setCalculation(CalculationEnum.NOTHING);
		measure.setValueExpression(new JRDesignExpression(getFieldRef(adhocField.getName())));
		xtab.addMeasure(measure);
	}
	
	/**
	 * Only the base cell is created here, with no row or column total group.
	 */
	private void addCrosstabCells(JRDesignCrosstab xtab) throws Exception {
		addCrosstabCellsForRowGroup(xtab, null, -1);
	}
	
	private void addCrosstabCellsForRowGroup(JRDesignCrosstab xtab, AdhocGroup rowGroup, int rowGroupNumber) throws Exception {
		xtab.addCell(getCrosstabCell(rowGroup, null));
	}

	/**
	 * Every measure's text field sits at 0,0 with the same size, and its print-when condition
	 * shows only the one whose name equals the key of the Measures group's current value. A
	 * non-null row or column group would turn the cell into a total cell for that group's unique
	 * name.
	 */
	private JRDesignCrosstabCell getCrosstabCell(AdhocGroup rowGroup, AdhocGroup columnGroup) throws Exception {
		JRDesignCrosstabCell cell = new JRDesignCrosstabCell();
		cell.setWidth(xtabCellWidth);
		cell.setHeight(xtabCellHeight);

		JRDesignCellContents contents = (JRDesignCellContents)cell.getContents();
		contents.setStyleNameReference("CrosstabBaseCellStyle");
		contents.getLineBox().setPadding(0);
		
		if (rowGroup != null)
			cell.setRowTotalGroup(rowGroup.getUniqueName());

		if (columnGroup != null)
			cell.setColumnTotalGroup(columnGroup.getUniqueName());
		
		int validMeasureCount = -1;

		for (AdhocField field : AdhocDDSField.getFieldsOfType(fields, AdhocDDSField.MappingType.MEASURE)) {
			JRDesignTextField textField = new JRDesignTextField();
			textField.setStretchWithOverflow(true);
			textField.setStretchType(StretchTypeEnum.RELATIVE_TO_BAND_HEIGHT);
			textField.setBlankWhenNull(true);
			textField.setStyleNameReference("CrosstabDetailTextStyle");
			textField.setX(0);
			textField.setY(0);
			textField.setWidth(xtabCellWidth);
			textField.setHeight(xtabCellHeight);
			textField.setExpression(new JRDesignExpression(getMeasureValueExpression(rowGroup, columnGroup, field)));
			textField.setPrintWhenExpression(new JRDesignExpression("$V{Measures}.key().equals(\"" + JRStringUtil.escapeJavaStringLiteral(field.getName()) + "\")"));
			if (validMeasureCount > 0) {
				textField.setPositionType(PositionTypeEnum.FLOAT);
				textField.getLineBox().setTopPadding(0);
			}
			
			setFunctionMaskPattern(textField, field);
			
			contents.addElement(textField);
		}

		return cell;
	}

	/**
	 * A field with a format property gets that pattern fixed at design time. Otherwise the pattern
	 * is resolved at fill time from the field type, report locale and time zone.
	 */
	private void setFunctionMaskPattern(JRDesignTextField textField, AdhocField field)
	{
		String mask = field.getProperty("format");
		if (mask == null)
		{
			textField.setPatternExpression(
					new JRDesignExpression("AdhocEngineServiceImpl.getInstance().getDefaultMask(\"" + field.getType() + "\", $P{REPORT_LOCALE}, $P{REPORT_TIME_ZONE})"));
		}
		else
		{
			textField.setPattern(mask);
		}
		
	}

	/**
	 * Builds a candidate name from the field name plus |row and |column group names, for example
	 * Sales with row group Region gives Sales|Region. That variable is referenced only if a field
	 * of exactly that name exists; otherwise the plain measure variable is used. With both groups
	 * null, the candidate is just the field name.
	 */
	private String getMeasureValueExpression(AdhocGroup rowGroup, AdhocGroup columnGroup, AdhocField field) throws Exception {
		String measureName = field.getName() + (rowGroup == null ? "" : "|" + rowGroup.getName()) + (columnGroup == null ? "" : "|" + columnGroup.getName());
		boolean found = false;
		for (AdhocField adhocField: fields)
			if (adhocField.getName().equals(measureName)) {
				found = true;
				break;
			}
		if (!found) {
			return getVariableRef(field.getName());
		} else {
			return getVariableRef(measureName);
		}
		
	}

	public boolean isCreateColumnCrosstabHeaders() {
		return createColumnCrosstabHeaders;
	}

	/**
	 * Read by addCrosstabGroups, addCrosstabGroup and addCrosstabDummyGroup, so it must be set
	 * before getJasperDesign.
	 */
	public void setCreateColumnCrosstabHeaders(boolean createColumnCrosstabHeaders) {
		this.createColumnCrosstabHeaders = createColumnCrosstabHeaders;
	}

}
