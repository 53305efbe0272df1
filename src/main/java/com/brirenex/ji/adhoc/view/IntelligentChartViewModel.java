/*
 * Holds what an intelligent chart view carries between the server and its renderer: query results
 * plus display settings, as serializable beans that Jackson can write out. QueryData bundles axis
 * Metadata (levels per axis, the measure axis index, measure names, flags), a two-dimensional grid
 * of Data cells and a list of TreeNode axis trees. Cells are either plain CommonData values or
 * TimeSeriesData values carrying a timestamp. ChartState carries formatting choices such as axis
 * labels, rotation, legend, colors and gauge ranges. Several getters hand out the live lists, so
 * callers build axes, measures, tree nodes and children by adding to them, since those fields have
 * no setters.
 */
package com.brirenex.ji.adhoc.view;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.brirenex.ji.adhoc.AdvancedChartProperty;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * ViewModel holding Data for the Intelligent Chart
 *
 */
public class IntelligentChartViewModel extends CrosstabBaseViewModel implements Serializable
{

    /**
     * Marker type with no methods: it lets the grid in QueryData hold any serializable cell kind,
     * with CommonData and its subclass TimeSeriesData as the implementations shown here.
     */
    public interface Data extends Serializable {}


    /**
     * Metadata and the tree node list are created eagerly and have no setters, so they are filled
     * in place; the data grid starts null and is only present once setData has been called.
     */
    public static class QueryData implements Serializable
    {

        /**
         * Axis and measure metadata
         */
        private Metadata metadata = new Metadata();

        /**
         * Two dimensional array data
         */
        private Data[][] data;

        /**
         * Axis tree nodes
         */
        private List<TreeNode> treeNodes = new ArrayList<TreeNode>(2);

        /**
         * Leaves data null, so getData returns null until setData supplies a grid.
         */
        public QueryData() {}

        public Metadata getMetadata()
        {
            return metadata;
        }

        /**
         * Returns the stored array itself, so writing a cell through it changes this model's data
         * directly.
         */
        public Data[][] getData()
        {
            return data;
        }

        /**
         * The array reference is kept as passed; nothing here checks its shape, so row lengths are
         * whatever the caller built.
         */
        public void setData(final Data[][] data)
        {
            this.data = data;
        }

        /**
         * Live list with an initial capacity of two; roots are added to it directly, and each
         * root's subtree hangs off TreeNode.getChildren.
         */
        public List<TreeNode> getTreeNodes()
        {
            return treeNodes;
        }
    }


    public static class CommonData implements Data
    {

        /**
         * Boxed Double, so a cell can hold null as a value distinct from 0.0.
         */
        private Double value;

        public CommonData(final Double value)
        {
            this.value = value;
        }

        public Double getValue()
        {
            return value;
        }

        public void setValue(final Double value)
        {
            this.value = value;
        }
    }


    /**
     * Same numeric cell plus a timestamp kept as text; nothing here parses or orders it.
     */
    public static class TimeSeriesData extends CommonData
    {

        private String timestamp;

        /**
         * Passes the value to CommonData so getValue works the same for both cell kinds.
         */
        public TimeSeriesData(final Double value, final String timestamp)
        {
            super(value);
            this.timestamp = timestamp;
        }

        public String getTimestamp()
        {
            return timestamp;
        }

        public void setTimestamp(final String timestamp)
        {
            this.timestamp = timestamp;
        }
    }


    /**
     * Auto-detection exposes the plain getters; the is-prefixed and unprefixed flag accessors
     * carry explicit property names so their JSON keys stay exactly "isOLAP", "isFullDataQuery"
     * and "canRender".
     */
    @JsonAutoDetect
    public static class Metadata implements Serializable
    {

        /**
         * List of levels of selected fields on both axis
         */
        private List<List<Level>> axes = new ArrayList<List<Level>>(2);

        /**
         * Index of the axis where measures are displayed
         */
        private int measureAxis;

        /**
         * List of measure names
         */
        private List<String> measures = new ArrayList<String>();

        /*
         * Whether the chart data comes from an OLAP cube
         */
        private boolean isOLAP = false;

        /*
         * Whether the query covers the full data set
         */
        private boolean isFullDataQuery = false;

        /**
         * Starts true, so a chart is considered renderable unless code calls setCanRender(false).
         */
        private boolean canRender = true;

        public Metadata()
        {
        }

        /**
         * Live list, initial capacity two; callers add one level list per axis, and measureAxis is
         * an index into this list.
         */
        public List<List<Level>> getAxes()
        {
            return axes;
        }

        /**
         * Defaults to 0 when never set, which points at the first entry of axes.
         */
        public int getMeasureAxis()
        {
            return measureAxis;
        }

        public void setMeasureAxis(int measureAxis)
        {
            this.measureAxis = measureAxis;
        }

        /**
         * Live list of measure names; names are appended directly rather than through a setter.
         */
        public List<String> getMeasures()
        {
            return measures;
        }

        /**
         * Without this name Jackson would derive a key from the method by stripping "is", so the
         * annotation keeps the JSON key as "isOLAP".
         */
        @JsonProperty ("isOLAP")
        public boolean isOLAP()
        {
            return isOLAP;
        }

        public void setOLAP(boolean isOLAP)
        {
            this.isOLAP = isOLAP;
        }

        @JsonProperty ("isFullDataQuery")
        public boolean isFullDataQuery()
        {
            return isFullDataQuery;
        }

        public void setFullDataQuery(boolean fullDataQuery)
        {
            isFullDataQuery = fullDataQuery;
        }

        /**
         * canRender() has no get or is prefix, so Jackson would not treat it as a property at all;
         * the annotation is what puts the flag into the JSON.
         */
        @JsonProperty ("canRender")
        public boolean canRender()
        {
            return canRender;
        }

        public void setCanRender(boolean canRender)
        {
            this.canRender = canRender;
        }
    }


    /**
     * This class representing level of particular fields on axis
     */
    @JsonAutoDetect
    public static class Level implements Serializable
    {

        private String label;
        private String dimension;
        private String name;

        public Level()
        {
        }

        public String getLabel()
        {
            return label;
        }

        public void setLabel(final String label)
        {
            this.label = label;
        }

        public String getDimension()
        {
            return dimension;
        }

        public void setDimension(final String dimension)
        {
            this.dimension = dimension;
        }

        public String getName()
        {
            return name;
        }

        public void setName(final String name)
        {
            this.name = name;
        }

        @Override
        public String toString()
        {
            // String concatenation prints a null field as the text null, e.g. Level{label='null',
            // dimension='null', name='null'} for a fresh instance.
            return "Level{" +
                    "label='" + label + '\'' +
                    ", dimension='" + dimension + '\'' +
                    ", name='" + name + '\'' +
                    '}';
        }
    }

    /**
     * One node of an axis tree: label, depth level, position on the axis and child nodes; level
     * and axisCoordinate are 0 until set, and the children list is created empty and filled in
     * place.
     */
    @JsonAutoDetect
    public static class TreeNode implements Serializable
    {

        private String label;
        private int level;
        private int axisCoordinate;
        private List<TreeNode> children = new ArrayList<TreeNode>();
        /**
         * Marks a node as an "all" member; it starts false and is written out under the key
         * "isAll".
         */
        private boolean isAll = false;

        public TreeNode()
        {
        }

        public String getLabel()
        {
            return label;
        }

        public void setLabel(final String label)
        {
            this.label = label;
        }

        public int getLevel()
        {
            return level;
        }

        public void setLevel(final int level)
        {
            this.level = level;
        }

        public int getAxisCoordinate()
        {
            return axisCoordinate;
        }

        public void setAxisCoordinate(final int axisCoordinate)
        {
            this.axisCoordinate = axisCoordinate;
        }

        public List<TreeNode> getChildren()
        {
            return children;
        }

        @JsonProperty ("isAll")
        public boolean isAll()
        {
            return isAll;
        }

        public void setAll(boolean isAll)
        {
            this.isAll = isAll;
        }

        @Override
        public String toString()
        {
            // Leaves children out, so printing a node stays one line and does not walk the
            // subtree.
            return "TreeNode{" +
                    "label='" + label + '\'' +
                    ", level=" + level +
                    ", axisCoordinate=" + axisCoordinate +
                    ", isAll=" + isAll +
                    '}';
        }
    }


    /**
     * Plain settings bag for the chart's appearance; primitive fields read 0, 0.0 or false and
     * object fields read null until set, since the constructor assigns nothing.
     */
    @JsonAutoDetect
    public static class ChartState implements Serializable
    {

        private String chartType;
        /**
         * Axis level selections are null until their setters run, unlike the list fields further
         * down that start empty.
         */
        private List<Level> columnsSelectedLevels;
        private List<Level> rowsSelectedLevels;
        private boolean showMeasureOnValueAxis;

        private boolean showXAxisLabels;
        private int xAxisStep;
        private boolean showYAxisLabels;
        private int yAxisStep;
        private double labelOffset;

        private int xAxisRotation;
        private boolean rotateAllLevels;
        private int yAxisRotation;
        private String thousandSeparator;
        private String decimalPoint;

        private boolean invertedAxis;

        private boolean showDataPoints;
        private boolean showLabels;

        private double rotation;
        private String alignment;

        private boolean singleAxisComboChart;

        /**
         * The JSON key comes from the getter's annotation, so renaming the field or getter alone
         * does not change the key clients read.
         */
        private int donnutInnerSize;
        private String legend;
        private boolean legendBorder;
        private boolean showSingleMeasuresLabels;

        private boolean autoScaleFonts;

        /**
         * Starts as an empty mutable list; setSeriesColors replaces the reference as given, null
         * included.
         */
        private List<String> seriesColors = new ArrayList<String>();

        private String chartBackgroundColor;

        private String plotBackgroundColor;

        /**
         * Gauge range and the four color stops are plain doubles; nothing here checks that min is
         * below max or that the stops are ordered.
         */
        private double gaugesMinValue;
        private double gaugesMaxValue;
        private String gaugesDecimalPlaces;
        private double color1Stop;
        private double color2Stop;
        private double color3Stop;
        private double color4Stop;
        /**
         * Starts empty and mutable; setGaugeStopColors swaps in whatever list it receives.
         */
        private List<String> gaugeStopColors = new ArrayList<String>();
        private String gaugesLayout;
        // This is used to show user defined label going to be placed after gauge value
        private String gaugesSuffixLabel;
        /**
         * Starts as an empty mutable ArrayList; setAdvancedProperties may replace it with an
         * immutable empty list.
         */
        private List<AdvancedChartProperty> advancedProperties = new ArrayList<AdvancedChartProperty>();

        private boolean showScatterLine = false;

        /**
         * Written to JSON through its getter but, because the setter is ignored, never read back
         * from JSON; only direct calls set it.
         */
        private String[] shortMonths;

        private String timeSeriesCategorizerName;

        public ChartState()
        {
        }

        public String getChartType()
        {
            return chartType;
        }

        public void setChartType(String chartType)
        {
            this.chartType = chartType;
        }

        public List<Level> getColumnsSelectedLevels()
        {
            return columnsSelectedLevels;
        }

        public void setColumnsSelectedLevels(List<Level> columnsSelectedLevels)
        {
            this.columnsSelectedLevels = columnsSelectedLevels;
        }

        public List<Level> getRowsSelectedLevels()
        {
            return rowsSelectedLevels;
        }

        public void setRowsSelectedLevels(List<Level> rowsSelectedLevels)
        {
            this.rowsSelectedLevels = rowsSelectedLevels;
        }

        @JsonProperty ("showXAxisLabels")
        public boolean isShowXAxisLabels()
        {
            return showXAxisLabels;
        }

        public void setShowXAxisLabels(boolean showXAxisLabels)
        {
            this.showXAxisLabels = showXAxisLabels;
        }

        @JsonProperty ("showYAxisLabels")
        public boolean isShowYAxisLabels()
        {
            return showYAxisLabels;
        }

        public void setShowYAxisLabels(boolean showYAxisLabels)
        {
            this.showYAxisLabels = showYAxisLabels;
        }

        @JsonProperty ("labelOffset")
        public double getLabelOffset()
        {
            return labelOffset;
        }

        public void setLabelOffset(double labelOffset)
        {
            this.labelOffset = labelOffset;
        }

        @JsonProperty ("rotateAllLevels")
        public boolean isRotateAllLevels()
        {
            return rotateAllLevels;
        }

        public void setRotateAllLevels(boolean rotateAllLevels)
        {
            this.rotateAllLevels = rotateAllLevels;
        }

        @JsonProperty ("thousandSeparator")
        public String getThousandSeparator()
        {
            return thousandSeparator;
        }

        public void setThousandSeparator(String thousandSeparator)
        {
            this.thousandSeparator = thousandSeparator;
        }

        @JsonProperty ("decimalPoint")
        public String getDecimalPoint()
        {
            return decimalPoint;
        }

        public void setDecimalPoint(String decimalPoint)
        {
            this.decimalPoint = decimalPoint;
        }

        @JsonProperty ("invertedAxis")
        public boolean isInvertedAxis()
        {
            return invertedAxis;
        }

        public void setInvertedAxis(boolean invertedAxis)
        {
            this.invertedAxis = invertedAxis;
        }

        @JsonProperty ("showLabels")
        public boolean isShowLabels()
        {
            return showLabels;
        }

        public void setShowLabels(boolean showLabels)
        {
            this.showLabels = showLabels;
        }

        @JsonProperty ("rotation")
        public double getRotation()
        {
            return rotation;
        }

        public void setRotation(final double rotation)
        {
            this.rotation = rotation;
        }

        @JsonProperty ("alignment")
        public String getAlignment()
        {
            return alignment;
        }

        public void setAlignment(final String alignment)
        {
            this.alignment = alignment;
        }

        @JsonProperty ("singleAxisComboChart")
        public boolean isSingleAxisComboChart()
        {
            return singleAxisComboChart;
        }

        public void setSingleAxisComboChart(boolean singleAxisComboChart)
        {
            this.singleAxisComboChart = singleAxisComboChart;
        }

        @JsonProperty ("donnutInnerSize")
        public int getDonnutInnerSize()
        {
            return donnutInnerSize;
        }

        public void setDonnutInnerSize(int donnutInnerSize)
        {
            this.donnutInnerSize = donnutInnerSize;
        }

        @JsonProperty ("legend")
        public String getLegend()
        {
            return legend;
        }

        public void setLegend(final String legend)
        {
            this.legend = legend;
        }

        @JsonProperty ("legendBorder")
        public boolean isLegendBorder()
        {
            return legendBorder;
        }

        public void setLegendBorder(final boolean legendBorder)
        {
            this.legendBorder = legendBorder;
        }

        @JsonProperty ("showSingleMeasuresLabels")
        public boolean isShowSingleMeasuresLabels()
        {
            return showSingleMeasuresLabels;
        }

        public void setShowSingleMeasuresLabels(boolean showSingleMeasuresLabels)
        {
            this.showSingleMeasuresLabels = showSingleMeasuresLabels;
        }

        @JsonProperty ("autoScaleFonts")
        public boolean isAutoScaleFonts()
        {
            return autoScaleFonts;
        }

        public void setAutoScaleFonts(final boolean autoScaleFonts)
        {
            this.autoScaleFonts = autoScaleFonts;
        }

        @JsonProperty ("gaugesMinValue")
        public double getGaugesMinValue()
        {
            return gaugesMinValue;
        }

        public void setGaugesMinValue(double gaugesMinValue)
        {
            this.gaugesMinValue = gaugesMinValue;
        }

        @JsonProperty ("gaugesMaxValue")
        public double getGaugesMaxValue()
        {
            return gaugesMaxValue;
        }

        public void setGaugesMaxValue(double gaugesMaxValue)
        {
            this.gaugesMaxValue = gaugesMaxValue;
        }

        @JsonProperty ("gaugesDecimalPlaces")
        public String getGaugesDecimalPlaces()
        {
            return gaugesDecimalPlaces;
        }

        public void setGaugesDecimalPlaces(final String gaugesDecimalPlaces)
        {
            this.gaugesDecimalPlaces = gaugesDecimalPlaces;
        }

        @JsonProperty ("color1Stop")
        public double getColor1Stop()
        {
            return color1Stop;
        }

        public void setColor1Stop(double color1Stop)
        {
            this.color1Stop = color1Stop;
        }

        @JsonProperty ("color2Stop")
        public double getColor2Stop()
        {
            return color2Stop;
        }

        public void setColor2Stop(double color2Stop)
        {
            this.color2Stop = color2Stop;
        }

        @JsonProperty ("color3Stop")
        public double getColor3Stop()
        {
            return color3Stop;
        }

        public void setColor3Stop(double color3Stop)
        {
            this.color3Stop = color3Stop;
        }

        @JsonProperty ("color4Stop")
        public double getColor4Stop()
        {
            return color4Stop;
        }

        public void setColor4Stop(double color4Stop)
        {
            this.color4Stop = color4Stop;
        }

        @JsonProperty ("xAxisRotation")
        public int getXAxisRotation()
        {
            return xAxisRotation;
        }

        public void setXAxisRotation(final int xAxisRotation)
        {
            this.xAxisRotation = xAxisRotation;
        }

        @JsonProperty ("yAxisRotation")
        public int getYAxisRotation()
        {
            return yAxisRotation;
        }

        public void setYAxisRotation(final int yAxisRotation)
        {
            this.yAxisRotation = yAxisRotation;
        }

        @JsonProperty ("xAxisStep")
        public int getXAxisStep()
        {
            return xAxisStep;
        }

        public void setXAxisStep(final int xAxisStep)
        {
            this.xAxisStep = xAxisStep;
        }

        @JsonProperty ("yAxisStep")
        public int getYAxisStep()
        {
            return yAxisStep;
        }

        public void setYAxisStep(final int yAxisStep)
        {
            this.yAxisStep = yAxisStep;
        }

        /**
         * Uses a get prefix on a boolean, so the explicit name keeps the JSON key as
         * "showMeasureOnValueAxis".
         */
        @JsonProperty ("showMeasureOnValueAxis")
        public boolean getShowMeasureOnValueAxis()
        {
            return showMeasureOnValueAxis;
        }

        public void setShowMeasureOnValueAxis(final boolean showMeasureOnValueAxis)
        {
            this.showMeasureOnValueAxis = showMeasureOnValueAxis;
        }

        @JsonProperty ("showDataPoints")
        public boolean getShowDataPoints()
        {
            return showDataPoints;
        }

        public void setShowDataPoints(final boolean showDataPoints)
        {
            this.showDataPoints = showDataPoints;
        }

        @JsonProperty ("shortMonths")
        public String[] getShortMonths()
        {
            return shortMonths;
        }

        /**
         * With the getter explicitly named and this setter ignored, Jackson still serializes
         * shortMonths but skips it when reading JSON into a ChartState.
         */
        @JsonIgnore
        public void setShortMonths(final String[] shortMonths)
        {
            this.shortMonths = shortMonths;
        }

        @JsonProperty ("timeSeriesCategorizerName")
        public String getTimeSeriesCategorizerName()
        {
            return timeSeriesCategorizerName;
        }

        /**
         * Same split as shortMonths: the categorizer name goes out in JSON but is not accepted
         * from it.
         */
        @JsonIgnore
        public void setTimeSeriesCategorizerName(final String timeSeriesCategorizerName)
        {
            this.timeSeriesCategorizerName = timeSeriesCategorizerName;
        }

        @JsonProperty ("advancedProperties")
        public List<AdvancedChartProperty> getAdvancedProperties() {
            return advancedProperties;
        }

        /**
         * A null argument is replaced by Collections.emptyList(), so the getter never returns null
         * afterwards; that list is immutable, so getAdvancedProperties().add(...) then throws
         * UnsupportedOperationException and a new list must be passed in instead.
         */
        public void setAdvancedProperties(List<AdvancedChartProperty> advancedProperties) {

            if (advancedProperties == null) {
                advancedProperties = Collections.emptyList();
            }
            this.advancedProperties = advancedProperties;
        }

        @JsonProperty ("showScatterLine")
        public boolean isShowScatterLine() {
            return showScatterLine;
        }

        public void setShowScatterLine(boolean showScatterLine) {
            this.showScatterLine = showScatterLine;
        }

        @JsonProperty ("gaugeStopColors")
        public List<String> getGaugeStopColors() {
            return gaugeStopColors;
        }

        /**
         * Stores the reference as given, null included; there is no empty-list substitution here
         * as there is in setAdvancedProperties.
         */
        public void setGaugeStopColors(List<String> gaugeStopColors) {
            this.gaugeStopColors = gaugeStopColors;
        }

        @JsonProperty ("gaugesLayout")
        public String getGaugesLayout() {
            return gaugesLayout;
        }

        public void setGaugesLayout(String gaugesLayout) {
            this.gaugesLayout = gaugesLayout;
        }

        @JsonProperty ("gaugesSuffixLabel")
        public String getGaugesSuffixLabel() {
            return gaugesSuffixLabel;
        }

        public void setGaugesSuffixLabel(String gaugesSuffixLabel) {
            this.gaugesSuffixLabel = gaugesSuffixLabel;
        }

        @JsonProperty ("seriesColors")
        public List<String> getSeriesColors() {
            return seriesColors;
        }

        public void setSeriesColors(List<String> seriesColors) {
            this.seriesColors = seriesColors;
        }

        @JsonProperty ("chartBackgroundColor")
        public String getChartBackgroundColor() {
            return chartBackgroundColor;
        }

        public void setChartBackgroundColor(String chartBackgroundColor) {
            this.chartBackgroundColor = chartBackgroundColor;
        }

        @JsonProperty ("plotBackgroundColor")
        public String getPlotBackgroundColor() {
            return plotBackgroundColor;
        }

        public void setPlotBackgroundColor(String plotBackgroundColor) {
            this.plotBackgroundColor = plotBackgroundColor;
        }
    }


    /**
     * Created once with the model and has no setter, so query results are filled into this
     * instance rather than replaced.
     */
    private QueryData queryData = new QueryData();
    /**
     * Defaults to "ichart"; unlike TableViewModel, this view type can be changed through
     * setViewType.
     */
    private String viewType = "ichart";
    private ChartState chartState = new ChartState();
    /**
     * Starts true, so a newly built model asks for a redraw until setRedrawRequired(false) is
     * called.
     */
    private boolean isRedrawRequired = true;


    public QueryData getQueryData()
    {
        return queryData;
    }

    public String getViewType()
    {
        return viewType;
    }

    public void setViewType(final String viewType)
    {
        this.viewType = viewType;
    }

    public String getRegularTitleClass()
    {
        return TITLE_CLASS;
    }

    public String getActionModelContext()
    {
        return ACTION_MODEL_CONTEXT;
    }

    /**
     * Returns true without looking at the isFullDataQuery flag in the query metadata; the two
     * values are separate.
     */
    @Override
    public boolean isShowingFullData() {
        return true;
    }

    public ChartState getChartState()
    {
        return chartState;
    }

    public void setChartState(final ChartState chartState)
    {
        this.chartState = chartState;
    }

    /**
     * Keeps the JSON key "isRedrawRequired" rather than the name Jackson would derive from the
     * is-prefixed method.
     */
    @JsonProperty ("isRedrawRequired")
    public boolean isRedrawRequired()
    {
        return isRedrawRequired;
    }

    public void setRedrawRequired(final boolean isRedrawRequired)
    {
        this.isRedrawRequired = isRedrawRequired;
    }

    /**
     * Returns true in every state, so this view can be saved even with empty query data.
     */
    @Override
    public boolean getCanSave()
    {
        return true;
    }

    /**
     * Returned by getRegularTitleClass and getActionModelContext respectively.
     */
    public static final String TITLE_CLASS = "ChartReportTitleStyle";
    public static final String ACTION_MODEL_CONTEXT = "adhocIntelligentChart";
}
