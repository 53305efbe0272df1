/*
 * Keeps the chart settings of an ad hoc view and passes rendering to an AdhocChart looked up by
 * the current type key in a static registry. Options that can differ per type (3D, stacked,
 * points, lines, legend) live in maps keyed by type, and the single-value accessors read or write
 * the entry for chartType, so each type keeps its own settings across changeType calls. Size,
 * margins, group, measures and stored legend labels come from the parent AdhocUnifiedState, which
 * must be set before those methods run. renderChart stores its JFreeChart in chart, and clone
 * clears that field and copies the per-type maps.
 */
package com.brirenex.ji.adhoc;

import com.brirenex.commons.xml.EasyXML;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.jfree.chart.JFreeChart;
import org.jfree.chart.plot.Plot;
import org.jfree.data.general.AbstractDataset;

@EasyXML.MapByDefault @Deprecated public class ChartStateDelegate implements Serializable, Cloneable {

	private AdhocUnifiedState unifiedState;

	public static final String FLAT = "Flat";
    public static final String STACKED = "Stacked";

    protected static final int UPPER_CHART_PADDING = 5;
	protected static final int LEFT_AND_RIGHT_CHART_PADDING = 5;
    
	/**
	 * Type keys in display order; index 0 ("1_bar") is the constructor's default type.
	 * getChartTypes returns this list itself, and every key in it needs an entry in
	 * chartRenderers, since the constructor looks up each key's renderer and would throw
	 * NullPointerException on a missing one.
	 */
	protected static List<String> chartTypes = new ArrayList<String>();
    static {
    	chartTypes.add("1_bar");
		chartTypes.add("2_pie");
		chartTypes.add("3_line");
		chartTypes.add("4_area");
		chartTypes.add("5_scatter");
		chartTypes.add("6_timeSeries");
    }

    public static final String CHART_HEIGHT = "chartHeight";
    public static final String CHART_WIDTH = "chartWidth";
	
    public static List<String> getChartTypes() {
        return chartTypes;
    }

	/**
	 * Shared by every instance and filled by the static block below, which runs before any
	 * constructor, so per-type defaults can be read from it.
	 */
	protected static Map<String, AdhocChart> chartRenderers = new HashMap<String, AdhocChart>();

	public static Map<String, AdhocChart> getChartRenderers() {
		return chartRenderers;
	}

	static {
		chartRenderers.put("1_bar", new AdhocBarChart());
		chartRenderers.put("2_pie", new AdhocPieChart());
		chartRenderers.put("3_line", new AdhocLineChart());
		chartRenderers.put("4_area", new AdhocAreaChart());
		chartRenderers.put("5_scatter", new AdhocScatterChart());
		chartRenderers.put("6_timeSeries", new AdhocTimeSeriesChart());
	}

	/**
	 * Space left for the chart, set by calculateAvailableChartSpace, which subtracts the offsets
	 * from the page width and height.
	 */
	protected int availableChartWidth;
	protected int availableChartHeight;
	protected int offsetX;
	protected int offsetY;
	
	// the user input state
	private String chartType;
	private String chartTitle;
	private int chartWidth;
	private int chartHeight;

	private boolean displayLegendForPie;
	private boolean displayLegendForOther;
	
	private boolean displayXAxisLabel;
	private boolean displayYAxisLabel;

	private Map<String, Boolean> threeD = new HashMap<String, Boolean>();
	private Map<String, Boolean> stacked = new HashMap<String, Boolean>();
	private Map<String, Boolean> hasPoints = new HashMap<String, Boolean>();
	private Map<String, Boolean> hasLines = new HashMap<String, Boolean>();
	private Map<String, Boolean> displayLegend = new HashMap<String, Boolean>();
	private boolean chartIsVertical;
	private ChartGradient gradient;

	private boolean backgroundFilled;
	public String legendLabelStub;
	
	// the output chart
	protected JFreeChart chart;

	/**
	 * Seeds each per-type map for every type in chartTypes: 3D on, stacked off, and lines, points
	 * and legend from that type's renderer defaults. The X axis label is shown, the Y axis label
	 * stays off, the orientation is vertical and the background is not filled.
	 */
	public ChartStateDelegate() {
        setChartTitle("");
		setChartType(getChartTypes().get(0));
		setGradient(ChartGradient.TOP_DOWN);
        setBackgroundFilled(false);
        for (String thisType : getChartTypes()) {
        	threeD.put(thisType, true);
            stacked.put(thisType, false);            
            hasLines.put(thisType, getChartRenderers().get(thisType).showLinesByDefault());
            hasPoints.put(thisType, getChartRenderers().get(thisType).showPointsByDefault());
            displayLegend.put(thisType, getChartRenderers().get(thisType).displayLegendByDefault());
        }
		setDisplayXAxisLabel(true);
		setChartIsVertical(true);
	}
	
	@EasyXML.ParentProperty
	public AdhocUnifiedState getUnifiedState() {
		return unifiedState;
	}

	public void setUnifiedState(AdhocUnifiedState unifiedState) {
		this.unifiedState = unifiedState;
	}
	
	/**
	 * Needs unifiedState to be set; returns null when it has no group.
	 */
	@EasyXML.MapToNone public String getGroupName() {
		AdhocGroup group = unifiedState.getGroup();
		return group == null ? null : group.getLabel();
	}
	
	@EasyXML.MapToNone public JFreeChart getChart() {
		return chart;
	}
	
    /**
     * @return the renderer registered for the current chart type
     */
    public AdhocChart getChartRenderer() {
        return getChartRenderers().get(getChartType());
    }

    /**
     * changes the type of chart
     *
     * @param type one of the chart type keys returned by {@link #getChartTypes()}
     */
    public void changeType(String type) {
        // Only the key changes; the per-type maps keep their entries, so settings made earlier for
        // the new type come back into effect.
        setChartType(type);
    }

    public void setLegendItemURLGenerator(Plot plot) {
    	getChartRenderers().get(getChartType()).setLegendItemURLGenerator(plot);
	}

	/**
	 * The renderer for the current type receives this delegate with the data, style map and
	 * locale, and its result replaces any earlier chart.
	 */
	public void renderChart(AbstractDataset data, Map styleMap, Locale locale) {
        chart = getChartRenderer().renderChart(data, this, styleMap, locale);
	}

	public void setChart(JFreeChart chart) {
		this.chart = chart;
	}

	public String getChartType() {
		return chartType;
	}

	public void setChartType(String chartType) {
		this.chartType = chartType;
	}

	public String getChartTitle() {
		return chartTitle;
	}

	public void setChartTitle(String chartTitle) {
		this.chartTitle = chartTitle;
	}

	public int getChartHeight() {
		// Zero means unset: the height is then read from the parent's chartHeight property and
		// cached. If that property is also zero the read repeats on each call; unifiedState must
		// be set.
		if (chartHeight == 0) {
			chartHeight = getUnifiedState().getIntProperty(CHART_HEIGHT);
		}
		return chartHeight;
	}

	public void setChartHeight(int chartHeight) {
		this.chartHeight = chartHeight;
	}

	public void setChartWidth(int chartWidth) {
		this.chartWidth = chartWidth;
	}

	public int getChartWidth() {
		// Same lazy read as getChartHeight, using the chartWidth property.
		if (chartWidth == 0) {
			chartWidth = getUnifiedState().getIntProperty(CHART_WIDTH);
		}
		return chartWidth;
	}

	public int getAvailableChartWidth() {
		return availableChartWidth;
	}

	public void setAvailableChartWidth(int availableChartWidth) {
		this.availableChartWidth = availableChartWidth;
	}

	public int getAvailableChartHeight() {
		return availableChartHeight;
	}

	public void setAvailableChartHeight(int availableChartHeight) {
		this.availableChartHeight = availableChartHeight;
	}

	public int getOffsetX() {
		return offsetX;
	}

	public void setOffsetX(int offsetX) {
		this.offsetX = offsetX;
	}

	public int getOffsetY() {
		return offsetY;
	}

	public void setOffsetY(int offsetY) {
		this.offsetY = offsetY;
	}

	public boolean getDisplayXAxisLabel() {
		return displayXAxisLabel;
	}

	public void setDisplayXAxisLabel(boolean displayXAxisLabel) {
		this.displayXAxisLabel = displayXAxisLabel;
	}

	public boolean getDisplayYAxisLabel() {
		return displayYAxisLabel;
	}

	public void setDisplayYAxisLabel(boolean displayYAxisLabel) {
		this.displayYAxisLabel = displayYAxisLabel;
	}

	public Map<String, Boolean> getThreeDMap() {
		return threeD;
	}

	public void setThreeDMap(Map<String, Boolean> threeDMap) {
		threeD = threeDMap;
	}
	
	/**
	 * Reads the entry for the current type; unboxing throws NullPointerException if the map has no
	 * entry for it, for instance after setThreeDMap with a map lacking that key. The other
	 * per-type getters follow the same rule.
	 */
	@EasyXML.MapToNone public boolean isThreeD() {
		return threeD.get(getChartType());
	}

	@EasyXML.MapToNone	public void setThreeD(boolean threeD) {
		this.threeD.put(getChartType(), threeD);
	}

	public Map<String, Boolean> getHasPointsMap() {
		return hasPoints;
	}

	public void setHasPointsMap(Map<String, Boolean> hasPointsMap) {
		hasPoints = hasPointsMap;
	}
	
	@EasyXML.MapToNone public boolean getHasPoints() {
		return hasPoints.get(getChartType());
	}

	@EasyXML.MapToNone public void setHasPoints(boolean hasPoints) {
		this.hasPoints.put(getChartType(), hasPoints);
	}
	
	public Map<String, Boolean> getHasLinesMap() {
		return hasLines;
	}

	public void setHasLinesMap(Map<String, Boolean> hasLinesMap) {
		hasLines = hasLinesMap;
	}

	@EasyXML.MapToNone public boolean getHasLines() {
		return hasLines.get(getChartType());
	}

	@EasyXML.MapToNone
	public void setHasLines(boolean hasLines) {
		this.hasLines.put(getChartType(), hasLines);
	}

	public Map<String, Boolean> getStackedMap() {
		return stacked;
	}

	public void setStackedMap(Map<String, Boolean> stackedMap) {
		stacked = stackedMap;
	}

	@EasyXML.MapToNone public boolean isStacked() {
		return stacked.get(getChartType());
	}

	@EasyXML.MapToNone public void setStacked(boolean stacked) {
		this.stacked.put(getChartType(), stacked);
	}

	public Map<String, Boolean> getDisplayLegendMap() {
		return displayLegend;
	}

	public void setDisplayLegendMap(Map<String, Boolean> displayLegendMap) {
		displayLegend = displayLegendMap;
	}

	@EasyXML.MapToNone public boolean getDisplayLegend() {
		return displayLegend.get(getChartType());
	}

	@EasyXML.MapToNone public void setDisplayLegend(boolean displayLegend) {
		this.displayLegend.put(getChartType(), displayLegend);
	}

	public boolean getChartIsVertical() {
		return chartIsVertical;
	}

	public void setChartIsVertical(boolean barChartVertical) {
		this.chartIsVertical = barChartVertical;
	}
    
	/**
	 * Always true, so supportsSeries is always true as well.
	 */
	@EasyXML.MapToNone public boolean getSeriesEnabled() {
		return true;
	}

	public String getLegendLabelStub() {
		return legendLabelStub;
	}

	public void setLegendLabelStub(String legendLabelStub) {
		this.legendLabelStub = legendLabelStub;
	}

	/**
	 * The property key joins the stub, the measure's name and the default label: stub "legend_",
	 * measure name "sales" and default label "Sales (Sum)" give the key "legend_salesSales (Sum)".
	 * A null stub is concatenated as the text "null".
	 */
	public String getUserLegendLabel(int index) {
		return unifiedState.getProperty(getLegendLabelStub() + getUnifiedState().getMeasure(index).getName() + getDefaultLegendLabelAtIndex(index));
	}

	public void setUserLegendLabel(int index, String label) {
		unifiedState.setProperty(getLegendLabelStub() + getUnifiedState().getMeasure(index).getName() + getDefaultLegendLabelAtIndex(index), label);
	}
	
    public void toggleChartOrientation() {
        setChartIsVertical(!getChartIsVertical());
    }

    /**
     * Flips the legend flag of the current type only; the 3D, stacking, points and lines toggles
     * work the same way, while orientation, axis labels and background are shared by all types.
     */
    public void toggleLegendDisplay() {
        setDisplayLegend(!getDisplayLegend());
    }

    public void toggleDisplayXAxisLabel() {
        setDisplayXAxisLabel(!getDisplayXAxisLabel());
    }
    
    public void toggleDisplayYAxisLabel() {
        setDisplayYAxisLabel(!getDisplayYAxisLabel());
    }
    
    public void toggle3D() {
        setThreeD(!isThreeD());
    }
    
    public void toggleStack() {
        setStacked(!isStacked());
    }
    
    public void togglePoints() {
        setHasPoints(!getHasPoints());
    }
    
    public void toggleLines() {
        setHasLines(!getHasLines());
    }
    
    public void toggleBackground() {
        setBackgroundFilled(!getBackgroundFilled());
    }
    
	public void toggleGradient() {
		// Any gradient other than NONE, including null, becomes NONE; only NONE turns into
		// TOP_DOWN.
		gradient = getGradientEnum() == ChartGradient.NONE
				? ChartGradient.TOP_DOWN
				: ChartGradient.NONE;
	}
    
    public boolean isPartialChart() {
    	return unifiedState.getGroup() == null
    		|| unifiedState.getValidMeasures().isEmpty();
    }

	/**
	 * Appends "Flat" when 3D is off and "Stacked" when stacked is on, then drops everything
	 * through the underscore: "3_line" with 3D off and stacked on becomes "3_lineFlatStacked" and
	 * then "lineFlatStacked"; the default "1_bar" gives "bar".
	 */
	@EasyXML.MapToNone public String getDetailedChartType() {
		String result = getChartType();
		if (!isThreeD())
			result += FLAT;
		if (isStacked())
			result += STACKED;
		return result.substring(result.indexOf('_') + 1);
	}

	public boolean requiresNumericGroup() {
		return isXYDataType();
	}

	public boolean isXYDataType() {
		return isScatterType();
	}

	public boolean isTimeSeriesDataType() {
		return isTimeSeriesType();
	}

	public boolean isTimeSeriesType() {
		return getChartType().equals("6_timeSeries");
	}

	public boolean isScatterType() {
		return getChartType().equals("5_scatter");
	}

	public boolean isPieType() {
		return getChartType().equals("2_pie");
	}

	public boolean isBarType() {
		return getChartType().equals("1_bar");
	}

	public boolean isAreaType() {
		return getChartType().equals("4_area");
	}

	public String getDefaultLegendLabelAtIndex(int index) {
		// index must lie within the valid measures when any exist, or get throws
		// IndexOutOfBoundsException. When the renderer uses summaries the function follows in
		// parentheses: display "Sales" with function "Sum" gives "Sales (Sum)".
		List<AdhocColumn> measures = unifiedState.getValidMeasures();
		if (measures.size() > 0) {
			AdhocColumn adhocColumn = measures.get(index);
			if(getChartRenderer().useSummaries()){
				return adhocColumn.getFieldDisplay() + " (" + adhocColumn.getFunctionOrDefault() + ")";
			} else{
				return adhocColumn.getFieldDisplay();
			}
		} else {
			return "No Data";
		}
	}

	public String getLegendLabelAtIndex(int index) {
		final AdhocUnifiedState unifiedState = getUnifiedState();
		// A user label stored under the key built by getUserLegendLabel wins over the default;
		// with no valid measures the fixed text "No Data" is returned.
		if (unifiedState.hasValidMeasures()) {
			if (getUserLegendLabel(index) != null)
				return getUserLegendLabel(index);
			else
				return getDefaultLegendLabelAtIndex(index);
		} else {
			return "No Data";
		}
	}

	@EasyXML.MapToNone
	public int getHorizontalChartPadding() {
    	return 10;
	}
    
	public int getVerticalChartPadding() {
    	return UPPER_CHART_PADDING;
	}
    
	@EasyXML.MapToNone
	public int getTotalHorizontalPadding() {
		// Twice the parent's horizontal margin plus 10, so a margin of 20 gives 50. The vertical
		// total below has the same form with 5, so a margin of 20 gives 45.
		return unifiedState.horizontalMargin * 2 + getHorizontalChartPadding();
	}
    
	public int getTotalVerticalPadding() {
		return unifiedState.verticalMargin * 2 + getVerticalChartPadding();
	}

	public String getDefaultLegendLabelExpressionForJRXMLAtIndex(int index) {
		List<AdhocColumn> measures = unifiedState.getValidMeasures();
		if (measures.size() > 0) {
			AdhocColumn adhocColumn = measures.get(index);
			// Builds a report expression rather than plain text: with summaries the label
			// expression is followed by a concatenated string literal, so an expression E and
			// function "Sum" give E + " (Sum)".
			if(useSummaries()){
				return adhocColumn.getLabelExpressionForJRXML(false) + " + \" (" + adhocColumn.getFunctionOrDefault() + ")\"";
			} else{
				return adhocColumn.getLabelExpressionForJRXML(false);
			}
		} else {
			return "No Data";
		}
	}

	@EasyXML.MapToNone public boolean getIsVertical() {
		return getChartIsVertical();
	}
    
	public String getLegendLabelExpressionForJRXMLAtIndex(int index) {
		if (unifiedState.hasValidMeasures()) {
			// Backslashes are doubled before quotes are escaped; the other order would also double
			// the backslashes added for the quotes. A label He said "hi" becomes the literal "He
			// said \"hi\"".
			if (getUserLegendLabel(index) != null)
				// escape the user text so it stays a single string literal in the report expression
				return "\"" + getUserLegendLabel(index).replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
			else
				return getDefaultLegendLabelExpressionForJRXMLAtIndex(index);
		} else {
			return "No Data";
		}
	}

	public boolean supportsSeries() {
		return getSeriesEnabled();
	}
    
	public void calculateAvailableChartSpace(boolean fitToPage) {
		// Subtracts the parent's own padding totals, not this class's. Example: page width 800,
		// parent horizontal padding 50 and offsetX 0 leave 750; the height also loses the title
		// height.
		availableChartWidth = getUnifiedState().getPageWidth()
				- unifiedState.getTotalHorizontalPadding() - getOffsetX();
		availableChartHeight = getUnifiedState().getPageHeight()
				- unifiedState.getTotalVerticalPadding()
				- unifiedState.getTitleHeight() - getOffsetY();

		// With fitToPage the stored size can only shrink to the available space: a width of 900
		// becomes 750, while 600 stays. getChartWidth and getChartHeight may first load the size
		// from the parent.
		if (fitToPage) {
			setChartWidth(Math.min(availableChartWidth, getChartWidth()));
			setChartHeight(Math.min(availableChartHeight, getChartHeight()));
		}
	}
    
	public boolean getCanSave() {
		// Saving needs measures and a group; scatter charts also need a numeric group, time-series
		// charts a date group, and renderers that do not use summaries need every measure to be
		// numeric.
		return unifiedState.hasMeasures()
				&& unifiedState.hasGroup()
				&& (!isXYDataType() || unifiedState.getGroup().isNumeric())
				&& (!isTimeSeriesDataType() || unifiedState.getGroup().isDate())
				&& (getChartRenderer().useSummaries() || !getUnifiedState().hasNonNumericMeasure());
	}

	public String getGradient() {
		// Throws NullPointerException if gradient is null; setGradient(String) turns the text back
		// into the enum through ChartGradient.fromString.
		return gradient.toString();
    }
    
	@EasyXML.MapToNone public ChartGradient getGradientEnum() {
		return gradient;
    }
    
	public void setGradient(ChartGradient gradient) {
		this.gradient = gradient;
	}

	public void setGradient(String gradient) {
		this.gradient = ChartGradient.fromString(gradient);
	}

	public boolean getBackgroundFilled() {
		return backgroundFilled;
	}

	public void setBackgroundFilled(boolean backgroundFilled) {
		this.backgroundFilled = backgroundFilled;
	}

	public boolean useSummaries() {
		return getChartRenderer().useSummaries();
	}

	public Object clone() throws CloneNotSupportedException {
		try {
			// super.clone copies fields shallowly, so the clone shares unifiedState and gradient
			// with the original; chart is cleared so the clone holds no rendered chart until it
			// renders, and the maps are copied so its toggles leave the original unchanged.
			ChartStateDelegate newState = (ChartStateDelegate) super.clone();
			newState.chart = null;
			// the clone gets its own copies of the per-type maps
			newState.setThreeDMap(new HashMap<String, Boolean>(threeD));
			newState.setStackedMap(new HashMap<String, Boolean>(stacked));
			newState.setHasPointsMap(new HashMap<String, Boolean>(hasPoints));
			newState.setHasLinesMap(new HashMap<String, Boolean>(hasLines));
			newState.setDisplayLegendMap(new HashMap<String, Boolean>(
					displayLegend));
			return newState;
		} catch (CloneNotSupportedException e) {
			// highly unlikely
			throw new IllegalStateException("highly unlikely", e);
		}
	}
}
