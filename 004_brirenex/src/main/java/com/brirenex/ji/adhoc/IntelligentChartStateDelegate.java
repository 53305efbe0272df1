/*
 * Holds the chart settings of an ad hoc view and, through EasyXML annotations, exposes each of
 * them as an XML attribute, with the chart type stored as its lowercase string form. The nested
 * enum converts between that string and its constant, and setTypeString rejects strings it does
 * not know. Beyond plain properties, the class reads the crosstab state of its parent unified
 * state to choose, for the row and column axes, which level of each dimension the chart shows. The
 * mode of that parent picks between OLAP and non-OLAP rules, so the parent and its mode must be
 * set before either selected-levels getter is called.
 */
package com.brirenex.ji.adhoc;

import com.brirenex.commons.xml.EasyXML;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Object for mapping chart state from xml beans to XML
 *
 */
@EasyXML.MapByDefault
public class IntelligentChartStateDelegate implements Serializable, Cloneable {
	/**
	 * Each constant carries the string used in XML, and toString returns that string rather than
	 * the constant name, so STACKED_COLUMN prints as "stacked_column".
	 */
	public enum ChartType {
		COLUMN("column"), STACKED_COLUMN("stacked_column"), PERCENT_COLUMN("percent_column"), BAR("bar"), STACKED_BAR("stacked_bar"), PERCENT_BAR("percent_bar"), LINE("line"), AREA("area"), SPLINE_AREA("spline_area"), STACKED_AREA("stacked_area"), PERCENT_AREA("percent_area"), PIE("pie"), DUAL_LEVEL_PIE("dual_level_pie"), SPLINE("spline"), LINE_TIME_SERIES("line_time_series"), SPLINE_TIME_SERIES(
				"spline_time_series"), AREA_TIME_SERIES("area_time_series"), SPLINE_AREA_TIME_SERIES("spline_area_time_series"), COLUMN_LINE("column_line"), COLUMN_SPLINE("column_spline"), STACKED_COLUMN_LINE("stacked_column_line"), STACKED_COLUMN_SPLINE("stacked_column_spline"), MULTI_AXIS_LINE(
				"multi_axis_line"), MULTI_AXIS_SPLINE("multi_axis_spline"), MULTI_AXIS_COLUMN("multi_axis_column"), SCATTER("scatter"), BUBBLE("bubble"), SPIDER_COLUMN("spider_column"), SPIDER_LINE("spider_line"), SPIDER_AREA("spider_area"), HEAT_MAP("heat_map"), HEAT_MAP_TIME_SERIES("heat_map_time_series"), SPEEDOMETER(
				"speedometer"), ARC_GAUGE("arc_gauge");

		private String name;
		private static Map<String, ChartType> nameToTypeMap;

		static {
			// The map is keyed by toString(), so lookups must use the lowercase form:
			// fromString("pie") returns PIE while fromString("PIE") returns null.
			nameToTypeMap = new HashMap<String, ChartType>(ChartType.values().length);
			for (ChartType type : values()) {
				nameToTypeMap.put(type.toString(), type);
			}
		}

		private ChartType(String name) {
			this.name = name;
		}

		@Override
		public String toString() {
			return name;
		}

		/**
		 * Returns null for any name not in the map, including null, and leaves rejecting that
		 * result to the caller.
		 */
		public static ChartType fromString(String name) {
			return nameToTypeMap.get(name);
		}
	}

	// chart type
	private ChartType type = ChartType.COLUMN; // default
	/**
	 * Parent state; the selected-level getters and isOlap dereference it, so they throw
	 * NullPointerException while it is unset.
	 */
	private AdhocUnifiedState unifiedState;
	private boolean showMeasureOnValueAxis;
	private boolean showXAxisLabels;
	/**
	 * Axis steps start at 1 and showDataPoints starts true; every other number is 0 and every
	 * other flag false until set.
	 */
	private int xAxisStep = 1;
	private boolean showYAxisLabels;
	private int yAxisStep = 1;
	private double labelOffset;
	private int xAxisRotation;
	private boolean rotateAllLevels;
	private int yAxisRotation;
	private String thousandSeparator;
	private String decimalPoint;
	private boolean invertedAxis;
	private boolean showDataPoints = true;
	private boolean showLabels;
	private double rotation;
	private String alignment;
	private boolean singleAxisComboChart;
	private int donnutInnerSize;
	private String legend;
	private boolean legendBorder;
	private boolean showSingleMeasuresLabels;
	private boolean autoScaleFonts;
	private double gaugesMinValue;
	private double gaugesMaxValue;
	private double color1Stop;
	private double color2Stop;
	private double color3Stop;

	/**
	 * The enum itself is kept out of XML; the chart type is written and read only through the
	 * typeString attribute below.
	 */
	@EasyXML.MapToNone
	public ChartType getType() {
		return type;
	}

	public void setType(ChartType type) {
		this.type = type;
	}

	@EasyXML.MapToAttribute
	public String getTypeString() {
		// If setType was given null, this throws NullPointerException.
		return type.toString();
	}

	/**
	 * The field is assigned only after a successful lookup, so an unknown or null string throws
	 * IllegalArgumentException and leaves the previous type in place.
	 */
	public void setTypeString(String type) {
		final ChartType chartType = ChartType.fromString(type);
		if (chartType == null)
			throw new IllegalArgumentException("Specified chart type is unknown [chartType=\"" + type + "\"]");
		this.type = chartType;
	}

	@EasyXML.MapToAttribute
	public boolean isShowXAxisLabels() {
		return showXAxisLabels;
	}

	public void setShowXAxisLabels(boolean showXAxisLabels) {
		this.showXAxisLabels = showXAxisLabels;
	}

	@EasyXML.MapToAttribute
	public boolean isShowYAxisLabels() {
		return showYAxisLabels;
	}

	public void setShowYAxisLabels(boolean showYAxisLabels) {
		this.showYAxisLabels = showYAxisLabels;
	}

	@EasyXML.MapToAttribute
	public int getXAxisRotation() {
		return xAxisRotation;
	}

	public void setXAxisRotation(int xAxisRotation) {
		this.xAxisRotation = xAxisRotation;
	}

	@EasyXML.MapToAttribute
	public int getYAxisRotation() {
		return yAxisRotation;
	}

	public void setYAxisRotation(int yAxisRotation) {
		this.yAxisRotation = yAxisRotation;
	}

	@EasyXML.MapToAttribute
	public int getXAxisStep() {
		return xAxisStep;
	}

	public void setXAxisStep(int xAxisStep) {
		this.xAxisStep = xAxisStep;
	}

	@EasyXML.MapToAttribute
	public int getYAxisStep() {
		return yAxisStep;
	}

	public void setYAxisStep(int yAxisStep) {
		this.yAxisStep = yAxisStep;
	}

	@EasyXML.MapToAttribute
	public boolean getShowMeasureOnValueAxis() {
		return showMeasureOnValueAxis;
	}

	public void setShowMeasureOnValueAxis(boolean showMeasureOnValueAxis) {
		this.showMeasureOnValueAxis = showMeasureOnValueAxis;
	}

	@EasyXML.MapToAttribute
	public boolean getShowDataPoints() {
		return showDataPoints;
	}

	public void setShowDataPoints(boolean showDataPoints) {
		this.showDataPoints = showDataPoints;
	}

	@EasyXML.MapToAttribute
	public double getLabelOffset() {
		return labelOffset;
	}

	public void setLabelOffset(double labelOffset) {
		this.labelOffset = labelOffset;
	}

	@EasyXML.MapToAttribute
	public boolean isRotateAllLevels() {
		return rotateAllLevels;
	}

	public void setRotateAllLevels(boolean rotateAllLevels) {
		this.rotateAllLevels = rotateAllLevels;
	}

	@EasyXML.MapToAttribute
	public String getThousandSeparator() {
		return thousandSeparator;
	}

	public void setThousandSeparator(String thousandSeparator) {
		this.thousandSeparator = thousandSeparator;
	}

	@EasyXML.MapToAttribute
	public String getDecimalPoint() {
		return decimalPoint;
	}

	public void setDecimalPoint(String decimalPoint) {
		this.decimalPoint = decimalPoint;
	}

	@EasyXML.MapToAttribute
	public boolean isInvertedAxis() {
		return invertedAxis;
	}

	public void setInvertedAxis(boolean invertedAxis) {
		this.invertedAxis = invertedAxis;
	}

	@EasyXML.MapToAttribute
	public boolean isShowLabels() {
		return showLabels;
	}

	public void setShowLabels(boolean showLabels) {
		this.showLabels = showLabels;
	}

	@EasyXML.MapToAttribute
	public double getRotation() {
		return rotation;
	}

	public void setRotation(double rotation) {
		this.rotation = rotation;
	}

	@EasyXML.MapToAttribute
	public String getAlignment() {
		return alignment;
	}

	public void setAlignment(String alignment) {
		this.alignment = alignment;
	}

	@EasyXML.MapToAttribute
	public boolean isSingleAxisComboChart() {
		return singleAxisComboChart;
	}

	public void setSingleAxisComboChart(boolean singleAxisComboChart) {
		this.singleAxisComboChart = singleAxisComboChart;
	}

	@EasyXML.MapToAttribute
	public int getDonnutInnerSize() {
		return donnutInnerSize;
	}

	public void setDonnutInnerSize(int donnutInnerSize) {
		this.donnutInnerSize = donnutInnerSize;
	}

	@EasyXML.MapToAttribute
	public String getLegend() {
		return legend;
	}

	public void setLegend(String legend) {
		this.legend = legend;
	}

	@EasyXML.MapToAttribute
	public boolean isLegendBorder() {
		return legendBorder;
	}

	public void setLegendBorder(boolean legendBorder) {
		this.legendBorder = legendBorder;
	}

	@EasyXML.MapToAttribute
	public boolean isShowSingleMeasuresLabels() {
		return showSingleMeasuresLabels;
	}

	public void setShowSingleMeasuresLabels(boolean showSingleMeasuresLabels) {
		this.showSingleMeasuresLabels = showSingleMeasuresLabels;
	}

	@EasyXML.MapToAttribute
	public boolean isAutoScaleFonts() {
		return autoScaleFonts;
	}

	public void setAutoScaleFonts(boolean autoScaleFonts) {
		this.autoScaleFonts = autoScaleFonts;
	}

	@EasyXML.MapToAttribute
	public double getGaugesMinValue() {
		return gaugesMinValue;
	}

	public void setGaugesMinValue(double gaugesMinValue) {
		this.gaugesMinValue = gaugesMinValue;
	}

	@EasyXML.MapToAttribute
	public double getGaugesMaxValue() {
		return gaugesMaxValue;
	}

	public void setGaugesMaxValue(double gaugesMaxValue) {
		this.gaugesMaxValue = gaugesMaxValue;
	}

	@EasyXML.MapToAttribute
	public double getColor1Stop() {
		return color1Stop;
	}

	public void setColor1Stop(double color1Stop) {
		this.color1Stop = color1Stop;
	}

	@EasyXML.MapToAttribute
	public double getColor2Stop() {
		return color2Stop;
	}

	public void setColor2Stop(double color2Stop) {
		this.color2Stop = color2Stop;
	}

	@EasyXML.MapToAttribute
	public double getColor3Stop() {
		return color3Stop;
	}

	public void setColor3Stop(double color3Stop) {
		this.color3Stop = color3Stop;
	}

	/**
	 * Marked as the parent property rather than an attribute, so it links this object to its
	 * enclosing unified state.
	 */
	@EasyXML.ParentProperty
	public AdhocUnifiedState getUnifiedState() {
		return unifiedState;
	}

	public void setUnifiedState(AdhocUnifiedState unifiedState) {
		this.unifiedState = unifiedState;
	}

	/**
	 * Derived from the crosstab column dimensions on each call into a new list, hence excluded
	 * from XML; it needs both the unified state and its crosstab state to be set.
	 */
	@EasyXML.MapToNone
	public List<AdhocQueryLevel> getColumnsSelectedLevels() {
		List<AdhocQueryLevel> selectedLevels = new ArrayList<AdhocQueryLevel>();
		List<AdhocQueryDimension> dimensions = unifiedState.getCrosstabState().getColumnDimensions();
		if (isOlap()) {
			initOlapSelectedLevels(selectedLevels, dimensions);
		} else {
			initNonOlapSelectedLevels(selectedLevels, dimensions);
		}
		return selectedLevels;
	}

	/**
	 * Same as the column variant but over the row dimensions.
	 */
	@EasyXML.MapToNone
	public List<AdhocQueryLevel> getRowsSelectedLevels() {
		List<AdhocQueryLevel> selectedLevels = new ArrayList<AdhocQueryLevel>();
		List<AdhocQueryDimension> dimensions = unifiedState.getCrosstabState().getRowDimensions();
		if (isOlap()) {
			initOlapSelectedLevels(selectedLevels, dimensions);
		} else {
			initNonOlapSelectedLevels(selectedLevels, dimensions);
		}
		return selectedLevels;
	}

	/**
	 * super.clone copies the fields one by one, so the copy shares the same unifiedState object
	 * with the original.
	 */
	@Override
	protected Object clone() throws CloneNotSupportedException {
		return super.clone();
	}

	/**
	 * Adds exactly one level for each dimension other than "Measures", in dimension order, and
	 * fails if any such dimension has no visible level.
	 */
	private void initOlapSelectedLevels(List<AdhocQueryLevel> selectedLevels, List<AdhocQueryDimension> dimensions) {
		for (AdhocQueryDimension dimension : dimensions) {
			if (!"Measures".equals(dimension.getName()))
				selectedLevels.add(getLastExpandedOrFirstVisibleLevel(dimension));
		}
	}

	/**
	 * Each non-OLAP dimension must hold exactly one level, and the expanded ones must come before
	 * any collapsed one. The result has at most one entry, the last expanded level before the
	 * first collapsed one. With A expanded, B expanded and C collapsed the list is [B]. With A
	 * expanded, B collapsed and C expanded it throws, naming C. With all collapsed it is empty.
	 */
	private void initNonOlapSelectedLevels(List<AdhocQueryLevel> selectedLevels, List<AdhocQueryDimension> dimensions) {
		if (dimensions.size() > 0) {
			boolean isCollapsedLevelReached = false;
			AdhocQueryLevel level = null;
			for (AdhocQueryDimension dimension : dimensions) {
				if (!"Measures".equals(dimension.getName())) {
					if (dimension.getLevelsForSelectedHierarchy().size() != 1)
						throw new IllegalStateException("There should be exactly one level in each non-OLAP dimension.");
					// Each expanded level overwrites the previous one, so after the loop level
					// holds the deepest expanded dimension.
					if (dimension.getLevelsForSelectedHierarchy().get(0).isExpanded()) {
						if (isCollapsedLevelReached)
							throw new IllegalStateException("There should be no expanded level for non-OLAP if collapsed level was reached. The name of wrongly expanded level is " + dimension.getLevelsForSelectedHierarchy().get(0).getName());
						level = dimension.getLevelsForSelectedHierarchy().get(0);
					} else {
						isCollapsedLevelReached = true;
					}
				}
			}
			// Stays null when the first non-Measures dimension is collapsed or only "Measures"
			// exists, giving an empty list.
			if (level != null)
				selectedLevels.add(level);
		}
	}
	
	/**
	 * Only visible levels of the selected hierarchy count, scanned in order, so a hidden expanded
	 * level is ignored. With L1 visible and collapsed, L2 hidden and expanded, and L3 visible and
	 * expanded, the result is L3. If L3 were collapsed, the result would fall back to L1.
	 */
	private AdhocQueryLevel getLastExpandedOrFirstVisibleLevel(AdhocQueryDimension dimension) {
		AdhocQueryLevel lastExpandedLevel = null;
		AdhocQueryLevel firstVisible = null;
		for (AdhocQueryLevel level : dimension.getLevelsForSelectedHierarchy()) {
			if (level.isVisible()) {
				if (firstVisible == null) firstVisible = level;
				if (level.isExpanded()) lastExpandedLevel = level;
			}
		}
		if (firstVisible == null)
			throw new IllegalStateException("There should be at least one visible level in dimension [name=" + dimension.getName() + "]");
		if (lastExpandedLevel == null) return firstVisible;
		else return lastExpandedLevel;
	}
	
	private boolean isOlap() {
		// Only the modes "olap_crosstab" and "olap_ichart" select the OLAP rules; any other
		// non-null mode uses the non-OLAP rules.
		if (getUnifiedState().getMode() == null) throw new IllegalStateException("The mode should be defined at this point.");
		return "olap_crosstab".equals(getUnifiedState().getMode()) || "olap_ichart".equals(getUnifiedState().getMode());
	}
}
