/*
 * Holds everything a chart view of an ad hoc report sends and receives as JSON: the query result,
 * the chart settings and a redraw flag, on top of the crosstab base model it extends. The query
 * result pairs a Metadata block (axes of Level descriptors, the measure axis index, measure names
 * and status flags) with a two-dimensional grid of Data cells and a list of TreeNode roots.
 * ChartState is a flat bag of display options whose JSON keys are pinned by annotations.
 * getCanSave joins the metadata's canRender flag with the base class's own answer, so the query
 * result must be filled in before saving is decided.
 */
package com.brirenex.ji.adhoc;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Every nested type is Serializable as well, because instances of this model carry QueryData and
 * ChartState in their fields and Java serialization fails on any field whose object graph holds a
 * non-serializable value.
 */
public class IntelligentChartViewModel extends CrosstabBaseViewModel implements Serializable {
    /**
     * Returned by getRegularTitleClass for every instance; no state changes it.
     */
    public static final String TITLE_CLASS = "ChartReportTitleStyle";
    /**
     * Returned unchanged by getActionModelContext, so every instance reports the same context
     * name.
     */
    public static final String ACTION_MODEL_CONTEXT = "adhocIntelligentChart";

    /**
     * Container for one query result; getData, getMetadata and getTreeNodes are the only reads,
     * and of its fields only the data grid can be replaced through a setter.
     */
    public static class QueryData implements Serializable {
        /**
         * Created eagerly and never replaced, so getMetadata never returns null and callers fill
         * it through its setters and its live lists.
         */
        private Metadata metadata = new Metadata();
        /**
         * Stays null until setData is called; readers must handle a missing grid. Each cell is a
         * Data, so a row may mix plain values and time-stamped values.
         */
        private Data[][] data;
        /**
         * The capacity of 2 only sizes the backing array; the list starts empty and grows past two
         * if more roots are added through the returned reference.
         */
        private List<TreeNode> treeNodes = new ArrayList<TreeNode>(2);

        public Metadata getMetadata() {
            return metadata;
        }

        public Data[][] getData() {
            return data;
        }

        public void setData(Data[][] data) {
            this.data = data;
        }

        public List<TreeNode> getTreeNodes() {
            return treeNodes;
        }
    }

    /**
     * Declares no methods, so a reader must check or cast to CommonData or TimeSeriesData to get a
     * number out of a cell.
     */
    public static interface Data extends Serializable {
        //marker interface
    }

    /**
     * Uses a boxed Double, so a cell can hold null as well as a number.
     */
    public static class CommonData implements Data {
        private Double value;

        public CommonData(Double value) {
            this.value = value;
        }

        public Double getValue() {
            return value;
        }

        public void setValue(Double value) {
            this.value = value;
        }
    }

    /**
     * Extends CommonData, so code that reads getValue works on time series cells too; the
     * timestamp is a boxed Long and may also be null.
     */
    public static class TimeSeriesData extends CommonData {
        private Long timestamp;

        public TimeSeriesData(Double value, Long timestamp) {
            super(value);
            this.timestamp = timestamp;
        }

        public Long getTimestamp() {
            return timestamp;
        }

        public void setTimestamp(Long timestamp) {
            this.timestamp = timestamp;
        }
    }

    /**
     * JsonAutoDetect lets Jackson find the fields and accessors; methods whose names do not follow
     * the get or is pattern still need an explicit JsonProperty.
     */
    @JsonAutoDetect
    public static class Metadata implements Serializable {
        /**
         * Has no setter; callers add one inner list of levels per axis through getAxes, and the
         * initial capacity of 2 is only a sizing hint.
         */
        private List<List<Level>> axes = new ArrayList<List<Level>>(2);
        /**
         * Defaults to 0, the first axis, when never set.
         */
        private int measureAxis;
        /**
         * Has no setter either; measure names are appended to the list returned by getMeasures.
         */
        private List<String> measures = new ArrayList<String>();
        private boolean isOLAP = false;
        private boolean isFullDataQuery = false;
        /**
         * Starts true; when set to false the outer getCanSave returns false whatever the base
         * class says.
         */
        private boolean canRender = true;

        public List<List<Level>> getAxes() {
            return axes;
        }

        public int getMeasureAxis() {
            return measureAxis;
        }

        public void setMeasureAxis(int measureAxis) {
            this.measureAxis = measureAxis;
        }

        public List<String> getMeasures() {
            return measures;
        }

        /**
         * Pins the JSON key to isOLAP, rather than letting Jackson derive a key from the accessor
         * name.
         */
        @JsonProperty(value = "isOLAP")
        public boolean isOLAP() {
            return isOLAP;
        }

        public void setOLAP(boolean isOLAP) {
            this.isOLAP = isOLAP;
        }

        @JsonProperty(value = "isFullDataQuery")
        public boolean isFullDataQuery() {
            return isFullDataQuery;
        }

        public void setFullDataQuery(boolean fullDataQuery) {
            isFullDataQuery = fullDataQuery;
        }

        /**
         * Needed because canRender has neither a get nor an is prefix, so Jackson would not pick
         * it up as a property without this annotation.
         */
        @JsonProperty(value = "canRender")
        public boolean canRender() {
            return canRender;
        }

        public void setCanRender(boolean canRender) {
            this.canRender = canRender;
        }
    }

    @JsonAutoDetect
    public static class Level implements Serializable {
        private String label;
        private String dimension;
        private String name;

        public String getLabel() {
            return label;
        }

        public void setLabel(String label) {
            this.label = label;
        }

        public String getDimension() {
            return dimension;
        }

        public void setDimension(String dimension) {
            this.dimension = dimension;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        /**
         * Prints the three string fields; a null field appears as the text null inside the quotes.
         */
        @Override
        public String toString() {
            return "Level{" +
                    "label='" + label + '\'' +
                    ", dimension='" + dimension + '\'' +
                    ", name='" + name + '\'' +
                    '}';
        }
    }

    /**
     * A recursive node: children are held in a mutable list with no setter, so a tree is built by
     * adding to getChildren of each parent.
     */
    @JsonAutoDetect
    public static class TreeNode implements Serializable {
        private String label;
        /**
         * A plain int that defaults to 0; nothing in this class ties it to the node's depth in the
         * children lists.
         */
        private int level;
        private int axisCoordinate;
        private List<TreeNode> children = new ArrayList<TreeNode>();
        /**
         * Starts false, and its JSON key is pinned to isAll by the annotation on the getter.
         */
        private boolean isAll = false;

        public String getLabel() {
            return label;
        }

        public void setLabel(String label) {
            this.label = label;
        }

        public int getLevel() {
            return level;
        }

        public void setLevel(int level) {
            this.level = level;
        }

        public int getAxisCoordinate() {
            return axisCoordinate;
        }

        public void setAxisCoordinate(int axisCoordinate) {
            this.axisCoordinate = axisCoordinate;
        }

        public List<TreeNode> getChildren() {
            return children;
        }

        @JsonProperty(value = "isAll")
        public boolean isAll() {
            return isAll;
        }

        public void setAll(boolean isAll) {
            this.isAll = isAll;
        }

        /**
         * Prints only this node's own fields and leaves out the children, so logging a node does
         * not walk its whole subtree.
         */
        @Override
        public String toString() {
            return "TreeNode{" +
                    "label='" + label + '\'' +
                    ", level=" + level +
                    ", axisCoordinate=" + axisCoordinate +
                    ", isAll=" + isAll +
                    '}';
        }
    }

    /**
     * Most getters carry JsonProperty with the field's own name, so the JSON key stays exactly as
     * written even where Jackson's default naming would change case, as with getXAxisRotation.
     */
    @JsonAutoDetect
    public static class ChartState implements Serializable {
        /**
         * chartType and both selected-level lists carry no annotation and rely on ordinary getter
         * naming; the lists start null.
         */
        private String chartType;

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
        private int donnutInnerSize;

        private String legend;
        private boolean legendBorder;

        private boolean showSingleMeasuresLabels;
        private boolean autoScaleFonts;

        /**
         * Like every numeric option here, these default to 0 when never set, so a gauge range read
         * from a fresh object is 0 to 0.
         */
        private double gaugesMinValue;
        private double gaugesMaxValue;

        /**
         * The three stops are independent doubles; nothing here checks their order or range.
         */
        private double color1Stop;
        private double color2Stop;
        private double color3Stop;

        /**
         * Holds the caller's array itself, not a copy, so later changes to that array show through
         * getShortMonths.
         */
        private String[] shortMonths;

        private String timeSeriesCategorizerName;

        public String getChartType() {
            return chartType;
        }

        public void setChartType(String chartType) {
            this.chartType = chartType;
        }

        public List<Level> getColumnsSelectedLevels() {
            return columnsSelectedLevels;
        }

        public void setColumnsSelectedLevels(List<Level> columnsSelectedLevels) {
            this.columnsSelectedLevels = columnsSelectedLevels;
        }

        public List<Level> getRowsSelectedLevels() {
            return rowsSelectedLevels;
        }

        public void setRowsSelectedLevels(List<Level> rowsSelectedLevels) {
            this.rowsSelectedLevels = rowsSelectedLevels;
        }

        @JsonProperty(value = "showXAxisLabels")
        public boolean isShowXAxisLabels() {
            return showXAxisLabels;
        }

        public void setShowXAxisLabels(boolean showXAxisLabels) {
            this.showXAxisLabels = showXAxisLabels;
        }

        @JsonProperty(value = "showYAxisLabels")
        public boolean isShowYAxisLabels() {
            return showYAxisLabels;
        }

        public void setShowYAxisLabels(boolean showYAxisLabels) {
            this.showYAxisLabels = showYAxisLabels;
        }

        @JsonProperty(value = "labelOffset")
        public double getLabelOffset() {
            return labelOffset;
        }

        public void setLabelOffset(double labelOffset) {
            this.labelOffset = labelOffset;
        }

        @JsonProperty(value = "rotateAllLevels")
        public boolean isRotateAllLevels() {
            return rotateAllLevels;
        }

        public void setRotateAllLevels(boolean rotateAllLevels) {
            this.rotateAllLevels = rotateAllLevels;
        }

        @JsonProperty(value = "thousandSeparator")
        public String getThousandSeparator() {
            return thousandSeparator;
        }

        public void setThousandSeparator(String thousandSeparator) {
            this.thousandSeparator = thousandSeparator;
        }

        @JsonProperty(value = "decimalPoint")
        public String getDecimalPoint() {
            return decimalPoint;
        }

        public void setDecimalPoint(String decimalPoint) {
            this.decimalPoint = decimalPoint;
        }

        @JsonProperty(value = "invertedAxis")
        public boolean isInvertedAxis() {
            return invertedAxis;
        }

        public void setInvertedAxis(boolean invertedAxis) {
            this.invertedAxis = invertedAxis;
        }

        @JsonProperty(value = "showLabels")
        public boolean isShowLabels() {
            return showLabels;
        }

        public void setShowLabels(boolean showLabels) {
            this.showLabels = showLabels;
        }

        @JsonProperty(value = "rotation")
        public double getRotation() {
            return rotation;
        }

        public void setRotation(double rotation) {
            this.rotation = rotation;
        }

        @JsonProperty(value = "alignment")
        public String getAlignment() {
            return alignment;
        }

        public void setAlignment(String alignment) {
            this.alignment = alignment;
        }

        @JsonProperty(value = "singleAxisComboChart")
        public boolean isSingleAxisComboChart() {
            return singleAxisComboChart;
        }

        public void setSingleAxisComboChart(boolean singleAxisComboChart) {
            this.singleAxisComboChart = singleAxisComboChart;
        }

        @JsonProperty(value = "donnutInnerSize")
        public int getDonnutInnerSize() {
            return donnutInnerSize;
        }

        public void setDonnutInnerSize(int donnutInnerSize) {
            this.donnutInnerSize = donnutInnerSize;
        }

        @JsonProperty(value = "legend")
        public String getLegend() {
            return legend;
        }

        public void setLegend(String legend) {
            this.legend = legend;
        }

        @JsonProperty(value = "legendBorder")
        public boolean isLegendBorder() {
            return legendBorder;
        }

        public void setLegendBorder(boolean legendBorder) {
            this.legendBorder = legendBorder;
        }

        @JsonProperty(value = "showSingleMeasuresLabels")
        public boolean isShowSingleMeasuresLabels() {
            return showSingleMeasuresLabels;
        }

        public void setShowSingleMeasuresLabels(boolean showSingleMeasuresLabels) {
            this.showSingleMeasuresLabels = showSingleMeasuresLabels;
        }

        @JsonProperty(value = "autoScaleFonts")
        public boolean isAutoScaleFonts() {
            return autoScaleFonts;
        }

        public void setAutoScaleFonts(boolean autoScaleFonts) {
            this.autoScaleFonts = autoScaleFonts;
        }

        @JsonProperty(value = "gaugesMinValue")
        public double getGaugesMinValue() {
            return gaugesMinValue;
        }

        public void setGaugesMinValue(double gaugesMinValue) {
            this.gaugesMinValue = gaugesMinValue;
        }

        @JsonProperty(value = "gaugesMaxValue")
        public double getGaugesMaxValue() {
            return gaugesMaxValue;
        }

        public void setGaugesMaxValue(double gaugesMaxValue) {
            this.gaugesMaxValue = gaugesMaxValue;
        }

        @JsonProperty(value = "color1Stop")
        public double getColor1Stop() {
            return color1Stop;
        }

        public void setColor1Stop(double color1Stop) {
            this.color1Stop = color1Stop;
        }

        @JsonProperty(value = "color2Stop")
        public double getColor2Stop() {
            return color2Stop;
        }

        public void setColor2Stop(double color2Stop) {
            this.color2Stop = color2Stop;
        }

        @JsonProperty(value = "color3Stop")
        public double getColor3Stop() {
            return color3Stop;
        }

        public void setColor3Stop(double color3Stop) {
            this.color3Stop = color3Stop;
        }

        /**
         * Without the annotation, Jackson's default naming would lowercase the leading capitals of
         * XAxisRotation, giving a different key from the one written here.
         */
        @JsonProperty(value = "xAxisRotation")
        public int getXAxisRotation() {
            return xAxisRotation;
        }

        public void setXAxisRotation(int xAxisRotation) {
            this.xAxisRotation = xAxisRotation;
        }

        @JsonProperty(value = "yAxisRotation")
        public int getYAxisRotation() {
            return yAxisRotation;
        }

        public void setYAxisRotation(int yAxisRotation) {
            this.yAxisRotation = yAxisRotation;
        }

        @JsonProperty(value = "xAxisStep")
        public int getXAxisStep() {
            return xAxisStep;
        }

        public void setXAxisStep(int xAxisStep) {
            this.xAxisStep = xAxisStep;
        }

        @JsonProperty(value = "yAxisStep")
        public int getYAxisStep() {
            return yAxisStep;
        }

        public void setYAxisStep(int yAxisStep) {
            this.yAxisStep = yAxisStep;
        }

        /**
         * Uses a get prefix on a boolean; the annotation keeps the key showMeasureOnValueAxis
         * either way.
         */
        @JsonProperty(value = "showMeasureOnValueAxis")
        public boolean getShowMeasureOnValueAxis() {
            return showMeasureOnValueAxis;
        }

        public void setShowMeasureOnValueAxis(boolean showMeasureOnValueAxis) {
            this.showMeasureOnValueAxis = showMeasureOnValueAxis;
        }

        @JsonProperty(value = "showDataPoints")
        public boolean getShowDataPoints() {
            return showDataPoints;
        }

        public void setShowDataPoints(boolean showDataPoints) {
            this.showDataPoints = showDataPoints;
        }

        @JsonProperty(value = "shortMonths")
        public String[] getShortMonths() {
            return shortMonths;
        }

        /**
         * With the getter annotated and the setter ignored, Jackson writes shortMonths out but
         * does not set it when reading JSON, so it must be filled in from Java code.
         */
        @JsonIgnore
        public void setShortMonths(String[] shortMonths) {
            this.shortMonths = shortMonths;
        }

        @JsonProperty(value = "timeSeriesCategorizerName")
        public String getTimeSeriesCategorizerName() {
            return timeSeriesCategorizerName;
        }

        /**
         * Same split as shortMonths: the categorizer name is written to JSON but not read back
         * from it.
         */
        @JsonIgnore
        public void setTimeSeriesCategorizerName(String timeSeriesCategorizerName) {
            this.timeSeriesCategorizerName = timeSeriesCategorizerName;
        }
    }

    /**
     * Created eagerly with no setter, so the query result is filled in place through getQueryData
     * and its nested accessors.
     */
    private QueryData queryData = new QueryData();
    /**
     * Default view type returned by getViewType until setViewType replaces it.
     */
    private String viewType = "ichart";
    /**
     * Starts as an empty ChartState with every option at its Java default; setChartState can
     * replace it.
     */
    private ChartState chartState = new ChartState();
    /**
     * Starts true, so a freshly built model asks for a redraw until something clears it.
     */
    private boolean isRedrawRequired = true;

    public QueryData getQueryData() {
        return queryData;
    }

    @Override
    public String getViewType() {
        return viewType;
    }

    public void setViewType(String viewType) {
        this.viewType = viewType;
    }

    @Override
    public String getRegularTitleClass() {
        return TITLE_CLASS;
    }

    @Override
    public String getActionModelContext() {
        return ACTION_MODEL_CONTEXT;
    }

    /**
     * Always true here, whatever the query data holds, unlike the crosstab base which may answer
     * differently.
     */
    @Override
    public boolean isShowingFullData() {
        return true;
    }

    public ChartState getChartState() {
        return chartState;
    }

    public void setChartState(ChartState chartState) {
        this.chartState = chartState;
    }

    @JsonProperty(value = "isRedrawRequired")
    public boolean isRedrawRequired() {
        return isRedrawRequired;
    }

    public void setRedrawRequired(boolean redrawRequired) {
        isRedrawRequired = redrawRequired;
    }

    /**
     * Both conditions must hold. Because of the short circuit, when canRender is false the base
     * class check is not run at all; for example, canRender false gives false even if the base
     * class would allow saving.
     */
    @Override
    public boolean getCanSave() {
        return queryData.getMetadata().canRender() && super.getCanSave();
    }
}
