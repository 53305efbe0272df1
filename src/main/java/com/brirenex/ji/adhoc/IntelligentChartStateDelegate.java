/*
 * Holds the display settings of one chart element as a bean whose properties carry EasyXML
 * annotations for XML mapping, plus a link to the owning AdhocUnifiedState. The chart type is
 * stored as an enum but is also exposed as a lowercase string through getTypeString and
 * setTypeString, which convert via ChartType's lookup map. The three list properties start as
 * empty ArrayLists, and their setters turn null into an empty list, so their getters never return
 * null. getColumnsSelectedLevels and getRowsSelectedLevels read the parent's crosstab dimensions
 * and need setUnifiedState to have been called with a state whose mode is set.
 */
package com.brirenex.ji.adhoc;

import com.brirenex.commons.xml.EasyXML;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * This class is responsible for storing state of IChart element.
 */
@EasyXML.MapByDefault
public class IntelligentChartStateDelegate implements Serializable, Cloneable {
    /**
     * Each constant carries its own lowercase string, which toString returns and fromString maps
     * back; for example fromString("stacked_bar") gives STACKED_BAR, while an unknown string or
     * null gives null.
     */
    public static enum ChartType {
        COLUMN("column"),
        STACKED_COLUMN("stacked_column"),
        PERCENT_COLUMN("percent_column"),
        BAR("bar"),
        STACKED_BAR("stacked_bar"),
        PERCENT_BAR("percent_bar"),
        LINE("line"),
        AREA("area"),
        SPLINE_AREA("spline_area"),
        STACKED_AREA("stacked_area"),
        PERCENT_AREA("percent_area"),
        PIE("pie"),
        DUAL_LEVEL_PIE("dual_level_pie"),
        SEMI_PIE("semi_pie"), 
        SPLINE("spline"),
        LINE_TIME_SERIES("line_time_series"),
        SPLINE_TIME_SERIES("spline_time_series"),
        AREA_TIME_SERIES("area_time_series"),
        SPLINE_AREA_TIME_SERIES("spline_area_time_series"),
        COLUMN_LINE("column_line"),
        COLUMN_SPLINE("column_spline"),
        STACKED_COLUMN_LINE("stacked_column_line"),
        STACKED_COLUMN_SPLINE("stacked_column_spline"),
        MULTI_AXIS_LINE("multi_axis_line"), 		
        MULTI_AXIS_SPLINE("multi_axis_spline"), 
        MULTI_AXIS_COLUMN("multi_axis_column"), 
        SCATTER("scatter"),		
        BUBBLE("bubble"),
        SPIDER_COLUMN("spider_column"),
        SPIDER_LINE("spider_line"),
        SPIDER_AREA("spider_area"),
        HEAT_MAP("heat_map"),
        HEAT_MAP_TIME_SERIES("heat_map_time_series"),
        SPEEDOMETER("speedometer"),
        ARC_GAUGE("arc_gauge"),
        GAUGE("gauge"),
        MULTI_LEVEL_GAUGE("multi_level_gauge"),
        DUAL_MEASURE_TREE_MAP("dual_measure_tree_map"),
        DUAL_LEVEL_TREE_MAP("dual_level_tree_map"),
        MULTI_LEVEL_TREE_MAP("multi_level_tree_map"),
        TREE_MAP("tree_map"),
        ONE_PARENT_TREE_MAP("one_parent_tree_map"),
        TILE_MAP("tile_map");

        private String name;
        /**
         * Sized to the number of constants and filled in the static block below, because an enum
         * constructor cannot touch non-constant static fields, so the constants cannot register
         * themselves.
         */
        private static Map<String, ChartType> nameToTypeMap = new HashMap<String, ChartType>(values().length);

        static {
            for (ChartType type : values()) {
                // Keys come from toString(), i.e. the lowercase string passed to the constructor,
                // not Enum.name(), so lookups are case-sensitive: "column" is found, "COLUMN" is
                // not.
                nameToTypeMap.put(type.toString(), type);
            }
        }

        ChartType(String name) {
            this.name = name;
        }

        /**
         * @return string constant that represents chart type
         */
        public String toString() {
            // Overriding Enum.toString means string concatenation and getTypeString both yield the
            // lowercase form, not the constant name.
            return name;
        }

        /**
         * @return {@link com.brirenex.ji.adhoc.IntelligentChartStateDelegate.ChartType} object that represents chart type,
         * or null if chart type is unknown
         */
        public static ChartType fromString(String name) {
            return nameToTypeMap.get(name);
        }
    }

    /**
     * Defaults to COLUMN so getTypeString works on a fresh object; it fails only if setType(null)
     * was called.
     */
    private ChartType type = ChartType.COLUMN;

    private AdhocUnifiedState unifiedState;

    private boolean showMeasureOnValueAxis;

    private boolean showXAxisLabels;
    /**
     * Both axis steps default to 1, while the other numeric settings default to the Java zero
     * value.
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

    /**
     * Data points are shown unless turned off, unlike the other boolean flags, which default to
     * false.
     */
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
    
    /**
     * Starts as an empty, mutable list; setSeriesColors may later replace it with a caller's list
     * or an immutable empty one.
     */
    private List<String> seriesColors = new ArrayList<String>();
    private String chartBackgroundColor;
    private String plotBackgroundColor;

    private double gaugesMinValue;

    private double gaugesMaxValue;

    private String gaugesDecimalPlaces;

    private double color1Stop;

    private double color2Stop;

    private double color3Stop;

    private double color4Stop;

    private List<String> gaugeStopColors = new ArrayList<String>();

    private String gaugesLayout;

    private String gaugesSuffixLabel;
         
    /**
     * Starts as an empty, mutable list; setAdvancedProperties replaces null with an immutable
     * empty list, after which adding through the getter is not possible.
     */
    private List<AdvancedChartProperty> advancedProperties = new ArrayList<AdvancedChartProperty>();

    private boolean showScatterLine = false;

    @EasyXML.MapToNone
    public ChartType getType() {
        return type;
    }                      

    public void setType(ChartType type) {
        this.type = type;
    }

    @EasyXML.MapToAttribute
    public String getTypeString() {
        // Throws NullPointerException if the type was set to null through setType.
        return type.toString();
    }

    public void setTypeString(String type) {
        // Unlike setType, this rejects anything fromString cannot find, so a misspelled or
        // upper-case value fails with IllegalArgumentException naming the value instead of leaving
        // type null.
        ChartType chartType = ChartType.fromString(type);
        if (chartType == null) {
            throw new IllegalArgumentException("Specified chart type is unknown [chartType=\"" + type + "\"]");
        }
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
	public String getGaugesDecimalPlaces() {
		return gaugesDecimalPlaces;
	}

	public void setGaugesDecimalPlaces(String gaugesDecimalPlaces) {
		this.gaugesDecimalPlaces = gaugesDecimalPlaces;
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

	@EasyXML.MapToAttribute
	public double getColor4Stop() {
		return color4Stop;
	}

	public void setColor4Stop(double color4Stop) {
		this.color4Stop = color4Stop;
	}
	
	@EasyXML.MapToElement
	public List<String> getGaugeStopColors() {
		return gaugeStopColors;
	}

	public void setGaugeStopColors(List<String> gaugeStopColors) {
		// Null becomes Collections.emptyList(), which keeps the getter non-null but is immutable,
		// so later adds through getGaugeStopColors would throw UnsupportedOperationException.
		if (gaugeStopColors == null) {
			gaugeStopColors = Collections.emptyList();
		}
		this.gaugeStopColors = gaugeStopColors;
	}
	
	@EasyXML.MapToAttribute
	public String getGaugesLayout() {
		return gaugesLayout;
	}

	public void setGaugesLayout(String gaugesLayout) {
		this.gaugesLayout = gaugesLayout;
	}

	@EasyXML.MapToAttribute
	public String getGaugesSuffixLabel() {
		return gaugesSuffixLabel;
	}

	public void setGaugesSuffixLabel(String gaugesSuffixLabel) {
		this.gaugesSuffixLabel = gaugesSuffixLabel;
	}	

	@EasyXML.MapToAttribute
	public String getChartBackgroundColor() {
		return chartBackgroundColor;
	}

	public void setChartBackgroundColor(String chartBackgroundColor) {
		this.chartBackgroundColor = chartBackgroundColor;
	}

	@EasyXML.MapToAttribute
	public String getPlotBackgroundColor() {
		return plotBackgroundColor;
	}

	public void setPlotBackgroundColor(String plotBackgroundColor) {
		this.plotBackgroundColor = plotBackgroundColor;
	}	

	@EasyXML.MapToElement
	public List<String> getSeriesColors() {
		return seriesColors;
	}

	public void setSeriesColors(List<String> seriesColors) {
		// Same null handling as the gauge stop colors: the getter never returns null, but the
		// replacement list is immutable.
		if (seriesColors == null) {
			seriesColors = Collections.emptyList();
		}
		this.seriesColors = seriesColors;
	}

	@EasyXML.ParentProperty
	public AdhocUnifiedState getUnifiedState() {
        return unifiedState;
    }

    public void setUnifiedState(AdhocUnifiedState unifiedState) {
        this.unifiedState = unifiedState;
    }

    @EasyXML.MapToNone
    public List<AdhocQueryLevel> getColumnsSelectedLevels() {
        // Builds a fresh list on each call from the parent's column dimensions; the OLAP path adds
        // one level per non-Measures dimension, the non-OLAP path adds at most one level overall.
        List<AdhocQueryLevel> selectedLevels = new ArrayList<AdhocQueryLevel>();
        List<AdhocQueryDimension> dimensions = unifiedState.getCrosstabState().getColumnDimensions();
        if (isOlap()) {
            initOlapSelectedLevels(selectedLevels, dimensions);
        } else {
            initNonOlapSelectedLevels(selectedLevels, dimensions);
        }
        return selectedLevels;
    }

    @EasyXML.MapToNone
    public List<AdhocQueryLevel> getRowsSelectedLevels() {
        List<AdhocQueryLevel> selectedLevels = new ArrayList<AdhocQueryLevel>();
        // Mirrors getColumnsSelectedLevels but reads the row dimensions of the crosstab state.
        List<AdhocQueryDimension> dimensions = unifiedState.getCrosstabState().getRowDimensions();
        if (isOlap()) {
            initOlapSelectedLevels(selectedLevels, dimensions);
        } else {
            initNonOlapSelectedLevels(selectedLevels, dimensions);
        }
        return selectedLevels;
    }

    public List<AdvancedChartProperty> getAdvancedProperties() {
        return advancedProperties;
    }

    public void setAdvancedProperties(List<AdvancedChartProperty> advancedProperties) {
        if (advancedProperties == null) {
            advancedProperties = Collections.emptyList();
        }
        this.advancedProperties = advancedProperties;
    }

    public boolean isShowScatterLine() {
        return showScatterLine;
    }

    public void setShowScatterLine(boolean showScatterLine) {
        this.showScatterLine = showScatterLine;
    }
    
    @Override
    protected Object clone() throws CloneNotSupportedException {
    	return super.clone();	
    }

    private void initOlapSelectedLevels(List<AdhocQueryLevel> selectedLevels, List<AdhocQueryDimension> dimensions) {
        for (AdhocQueryDimension dimension : dimensions) {
            // The dimension named "Measures" is skipped on both paths, so it never contributes a
            // selected level.
            if (!"Measures".equals(dimension.getName())) {
                // Contributes exactly one level per remaining dimension; for example two
                // non-Measures dimensions always yield a two-element list, or an exception if one
                // has no visible level.
                selectedLevels.add(getLastExpandedOrFirstVisibleLevel(dimension));
            }
        }
    }

    private void initNonOlapSelectedLevels(List<AdhocQueryLevel> selectedLevels, List<AdhocQueryDimension> dimensions) {
        // For non-OLAP data each dimension has one level, and expanded levels must come before all
        // collapsed ones; the result is the level of the last expanded dimension in that leading
        // run. Example: A expanded, B expanded, C collapsed gives B; A collapsed, B expanded
        // throws; all collapsed adds nothing.
        if (dimensions.size() > 0) {
            boolean isCollapsedLevelReached = false;
            AdhocQueryLevel level = null;
            for (AdhocQueryDimension dimension : dimensions) {
                if (!"Measures".equals(dimension.getName())) {
                    // A dimension with zero or several levels breaks the one-level-per-dimension
                    // rule that the scan below depends on.
                    if (dimension.getLevelsForSelectedHierarchy().size() != 1) {
                        throw new IllegalStateException("There should be exactly one level in each non-OLAP dimension.");
                    }
                    if ((dimension.getLevelsForSelectedHierarchy().get(0)).isExpanded()) {
                        if (!isCollapsedLevelReached) {
                            // Each later expanded dimension overwrites the previous one, so the
                            // deepest expanded dimension wins.
                            level = dimension.getLevelsForSelectedHierarchy().get(0);
                        } else {
                            throw new IllegalStateException("There should be no expanded level for non-OLAP if collapsed level was reached. The name of wrongly expanded level is " + dimension.getLevelsForSelectedHierarchy().get(0).getName());
                        }
                    } else {
                        // Once a collapsed dimension is seen, any expanded dimension after it is
                        // an error rather than a new selection.
                        isCollapsedLevelReached = true;
                    }
                }
            }
            // Stays null when the first non-Measures dimension is collapsed or only Measures
            // exists, leaving the list empty.
            if (level != null) {
                selectedLevels.add(level);
            }
        }
    }

    /**
     * Considers only visible levels, in hierarchy order: it remembers the first visible one and
     * the last visible expanded one. Example: levels [L1 hidden, L2 visible collapsed, L3 visible
     * expanded, L4 visible expanded] return L4; with L3 and L4 collapsed it returns L2. Hidden
     * expanded levels are ignored.
     */
    private AdhocQueryLevel getLastExpandedOrFirstVisibleLevel(AdhocQueryDimension dimension) {
        AdhocQueryLevel lastExpandedLevel = null;
        AdhocQueryLevel firstVisible = null;
        for (AdhocQueryLevel level : dimension.getLevelsForSelectedHierarchy()) {
            if (level.isVisible()) {
                if (firstVisible == null) {
                    firstVisible = level;
                }
                if (level.isExpanded()) {
                    lastExpandedLevel = level;
                }
            }
        }
        // A dimension with no visible level has no sensible selection, so this fails instead of
        // returning null into the caller's list.
        if (firstVisible == null) {
            throw new IllegalStateException("There should be at least one visible level in dimension [name=" + dimension.getName() + "]");
        }
        if (lastExpandedLevel == null) {
            return firstVisible;
        } else {
            return lastExpandedLevel;
        }
    }

    private boolean isOlap() {
        // A missing mode throws IllegalStateException here; a missing unifiedState throws
        // NullPointerException on the same call.
        if (getUnifiedState().getMode() == null) {
            throw new IllegalStateException("The mode should be defined at this point.");
        }
        // Only the two OLAP mode strings choose the OLAP path; every other non-null mode takes the
        // non-OLAP path with its stricter one-level rules.
        return "olap_crosstab".equals(getUnifiedState().getMode()) || "olap_ichart".equals(getUnifiedState().getMode());
    }

}
