/*
 * Holds the chart part of an ad hoc report. Chart type and display options are kept as string
 * properties through the inherited property methods, next to a list of AdhocColumn measures and an
 * optional AdhocGroup. Measures and group are built from field names through findField.
 * setFieldManager rebinds them to new metadata, and updateView rebuilds them after fields are
 * edited. calculateAvailableChartSpace sizes the parent state's content area and shrinks the chart
 * to fit the page. Legend labels come from the measures unless a user label has been stored. The
 * chart type list and the renderer map are static, so all instances and subclasses share them.
 */
package com.brirenex.ji.adhoc;

import com.brirenex.commons.adhoc.AdhocField;
import com.brirenex.commons.adhoc.AdhocMetadata;
import com.brirenex.commons.adhoc.AdhocTreeFieldSet;
import com.brirenex.commons.formula.BaseField;
import com.brirenex.commons.formula.FieldUser;
import com.brirenex.commons.xml.EasyXML;
import com.brirenex.jasperserver.api.metadata.common.domain.ReferenceDescriptor;
import com.brirenex.ji.adhoc.strategy.AdhocDataStrategy;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.jfree.chart.JFreeChart;
import org.jfree.data.general.AbstractDataset;

public class AdhocChartState extends AdhocState implements AdhocChartStateContainer {

    final public static String CHART_FILENAME = "chartFilename";
    final public static String CHART_TYPE = "chartType";
    final public static String CHART_TITLE = "chartTitle";

    final public static String CHART_WIDTH = "chartWidth";
    final public static String CHART_HEIGHT = "chartHeight";
    final public static String CHART_X = "chartX";
    final public static String CHART_Y = "chartY";

    final public static String DISPLAY_LEGEND_FOR_PIE = "displayLegendForPie";
    final public static String DISPLAY_LEGEND_FOR_OTHER = "displayLegendForOther";
    final public static String DISPLAY_X_AXIS_LABEL = "displayXAxisLabel";
    final public static String DISPLAY_Y_AXIS_LABEL = "displayYAxisLabel";
    final public static String DISPLAY_POINTS_IN_LINE_PLOTS = "displayPointsInLinePlots";
    final public static String STACK_AREA_PLOTS = "stackAreaPlots";
    final public static String STACK_BAR_PLOTS = "stackBarPlots";
    final public static String BAR_CHART_3D = "barChart3D";
    final public static String PIE_CHART_3D = "pieChart3D";
    final public static String BAR_CHART_VERTICAL = "barChartVertical";
    /**
     * Prefixed to a measure's default legend label to form the property key of its user label. For
     * a field shown as "Sales" with function "Sum", the key is "legendLabel_Sales (Sum)".
     */
    final public static String LEGEND_LABEL_STUB = "legendLabel_";

    final public static String FLAT = "Flat";
    final public static String STACKED = "Stacked";
    public static final String BAR_CHART = "bar";
    public static final String LINE_CHART = "line";
    public static final String AREA_CHART = "area";
    public static final String PIE_CHART = "pie";

    protected static final int UPPER_CHART_PADDING = 5;
    protected static final int LEFT_AND_RIGHT_CHART_PADDING = 5;

    protected int availableChartWidth;
    protected int availableChartHeight;
    protected JFreeChart chart;

    private List measures;
    private AdhocGroup group;

    protected static List chartTypes = new ArrayList();
    /**
     * Static and mutable: entries put in by a subclass's static block replace these for every
     * chart state.
     */
    protected static Map chartRenderers;

    static {
        chartTypes.add(BAR_CHART);
        chartTypes.add(PIE_CHART);
        chartTypes.add(LINE_CHART);
        chartTypes.add(AREA_CHART);

        chartRenderers = new HashMap();
        chartRenderers.put(BAR_CHART, new AdhocBarChart());
        chartRenderers.put(PIE_CHART, new AdhocPieChart());
        chartRenderers.put(LINE_CHART, new AdhocLineChart());
        chartRenderers.put(AREA_CHART, new AdhocAreaChart());
    }

    public AdhocChartState() {
        super();
        // Sets the inherited mode so that the state is treated as a chart.
        mode = "chart";
        measures = new ArrayList();
    }

    public void renderChart(AbstractDataset data, Map styleMap, Locale locale) {
    }

    public boolean getSeriesEnabled() {
        return true;
    }

    public String getChartType() {
        return getProperty(CHART_TYPE);
    }

    public String getDetailedChartType() {
        // Suffixes are appended in order. A non-3D stacked bar gives "barFlatStacked", a 3D
        // unstacked bar gives "bar", a stacked area gives "areaStacked", and pie and line get no
        // suffix. If the chart type property is null, the is...Type checks throw
        // NullPointerException because they call equals on it.
        String result = getChartType();
        if (isBarType() && !getBarChart3D()) {
            result += FLAT;
        }
        if (isBarType() && getStackBarPlots())
            result += STACKED;
        if (isAreaType() && getStackAreaPlots())
            result += STACKED;
        return result;
    }

    public void setChartType(String chartType) {
        setProperty(CHART_TYPE, chartType);
    }

    public boolean isPieType() {
        return getChartType().equals(PIE_CHART);
    }

    public boolean isBarType() {
        return getChartType().equals(BAR_CHART);
    }

    public boolean isAreaType() {
        return getChartType().equals(AREA_CHART);
    }

    @EasyXML.MapToElement
    public AdhocGroup getGroup() {
        return group;
    }

    public void setGroup(AdhocGroup group) {
        this.group = group;
    }

    public void removeGroup() {
        group = null;
    }

    public String getGroupName() {
        // Falls back to a fixed placeholder text so that callers can show a name before any group
        // is chosen.
        if (hasGroup())
            return getGroup().getFieldDisplay();
        else
            return "Group Field";
    }

    @EasyXML.MapToElement
    public List getMeasures() {
        return measures;
    }

    public AdhocColumn getMeasure(int index) {
        // Only the upper bound is checked. A negative index reaches List.get and throws.
        if (index >= getMeasures().size()) {
            return null;
        }
        return (AdhocColumn) getMeasures().get(index);
    }

    public void setMeasures(List measures) {
        this.measures = measures;
    }

    public void insertMeasure(String names, int position) {
        // Names are split on commas but not trimmed, and names that findField cannot resolve are
        // skipped. Every name is inserted at the same position, so "a,b" at position 2 puts b at 2
        // and a at 3. A position larger than the list size throws IndexOutOfBoundsException.
        String[] aNames = names.split(",");
        for (int i = 0; i < aNames.length; i++) {
            AdhocField f = findField(aNames[i]);
            if (f != null) {
                AdhocColumn c = new AdhocColumn(f);
                // Each new measure starts with its column's default aggregate and is flagged as a
                // measure.
                c.setFunction(c.getDefaultAggregateFunction());
                c.setMeasure(true);
                // On an empty list any position other than 0 would throw, so it is reset here.
                if (measures.size() == 0)
                    position = 0;
                measures.add(position, c);
            }
        }
    }

    public void insertMeasureAsLast(String names) {
        // The position is fixed at the size when the call is made, so the comma ordering in
        // insertMeasure applies.
        insertMeasure(names, measures.size());
    }

    public void replaceMeasures(String name) {
        // A fresh list is created, so a list passed earlier to setMeasures is left untouched.
        measures = new ArrayList();
        insertMeasure(name, 0);
    }

    public void addMeasure(AdhocColumn column) {
        measures.add(column);
    }

    public void removeMeasure(int c) {
        // An index past the end is ignored. A negative index still throws.
        if (measures.size() > c) {
            measures.remove(c);
        }
    }

    public void removeMeasure(String name) {
        // Stops after the first measure with a matching name. Duplicates after it stay.
        Iterator mi = measures.iterator();
        while (mi.hasNext()) {
            AdhocColumn m = (AdhocColumn) mi.next();
            if (m.getName().equals(name)) {
                mi.remove();
                return;
            }
        }
    }

    public void removeLastMeasure() {
        if (!measures.isEmpty())
            measures.remove((measures.size() - 1));
    }

    public void moveMeasure(int c1, int c2) {
        // The target index applies to the list after the removal. For [a, b, c], moveMeasure(0, 2)
        // removes a to give [b, c] and then inserts it at 2, giving [b, c, a].
        Object o1 = measures.remove(c1);
        measures.add(c2, o1);
    }

    public void setMeasureMask(int index, String mask) {
        // Out-of-range indexes are ignored, as in setMeasureSummaryFunction below.
        if (index >= measures.size()) {
            return;
        }
        getMeasure(index).setFunctionMask(mask);
    }

    public void setMeasureSummaryFunction(int index, String function) {
        if (index >= measures.size()) {
            return;
        }
        getMeasure(index).setFunction(function);
    }

    public int getHorizontalChartPadding() {
        // Padding on both sides: 5 * 2 = 10 pixels.
        return LEFT_AND_RIGHT_CHART_PADDING * 2;
    }

    public int getVerticalChartPadding() {
        return UPPER_CHART_PADDING;
    }

    public int getTotalHorizontalPadding() {
        // horizontalMargin is inherited and counted on both sides. A margin of 20 gives 40 + 10 =
        // 50.
        return horizontalMargin * 2 + getHorizontalChartPadding();
    }

    public int getTotalVerticalPadding() {
        return verticalMargin * 2 + getVerticalChartPadding();
    }

    public boolean getDisplayLegendForPie() {
        // Boolean options are stored as "true" or "false" strings through the setters' value + ""
        // concatenation, and read back with getBooleanProperty.
        return getBooleanProperty(DISPLAY_LEGEND_FOR_PIE);
    }

    public void setDisplayLegendForPie(boolean displayLegend) {
        setProperty(DISPLAY_LEGEND_FOR_PIE, displayLegend + "");
    }

    public boolean getDisplayLegendForOther() {
        return getBooleanProperty(DISPLAY_LEGEND_FOR_OTHER);
    }

    public void setDisplayLegendForOther(boolean displayLegend) {
        setProperty(DISPLAY_LEGEND_FOR_OTHER, displayLegend + "");
    }

    public boolean getDisplayXAxisLabel() {
        return getBooleanProperty(DISPLAY_X_AXIS_LABEL);
    }

    public void setDisplayXAxisLabel(boolean displayXAxisLabel) {
        setProperty(DISPLAY_X_AXIS_LABEL, displayXAxisLabel + "");
    }

    public boolean getDisplayYAxisLabel() {
        return getBooleanProperty(DISPLAY_Y_AXIS_LABEL);
    }

    public void setDisplayYAxisLabel(boolean displayYAxisLabel) {
        setProperty(DISPLAY_Y_AXIS_LABEL, displayYAxisLabel + "");
    }

    public boolean getDisplayLinePlotShapes() {
        return getBooleanProperty(DISPLAY_POINTS_IN_LINE_PLOTS);
    }

    public void setDisplayLinePlotShapes(boolean displayLinePlotShapes) {
        setProperty(DISPLAY_POINTS_IN_LINE_PLOTS, displayLinePlotShapes + "");
    }

    public boolean getStackAreaPlots() {
        return getBooleanProperty(STACK_AREA_PLOTS);
    }

    public void setStackAreaPlots(boolean stackAreaPlots) {
        setProperty(STACK_AREA_PLOTS, stackAreaPlots + "");
    }

    public boolean getStackBarPlots() {
        return getBooleanProperty(STACK_BAR_PLOTS);
    }

    public void setStackBarPlots(boolean stackBarPlots) {
        setProperty(STACK_BAR_PLOTS, stackBarPlots + "");
    }

    public boolean getBarChart3D() {
        return getBooleanProperty(BAR_CHART_3D);
    }

    public void setBarChart3D(boolean is3D) {
        setProperty(BAR_CHART_3D, is3D + "");
    }

    public boolean getPieChart3D() {
        return getBooleanProperty(PIE_CHART_3D);
    }

    public void setPieChart3D(boolean is3D) {
        setProperty(PIE_CHART_3D, is3D + "");
    }

    public JFreeChart getChart() {
        return chart;
    }

    public void setChart(JFreeChart chart) {
        this.chart = chart;
    }

    public String getChartTitle() {
        return getProperty(CHART_TITLE);
    }

    public void setChartTitle(String chartTitle) {
        setProperty(CHART_TITLE, chartTitle);
    }

    public int getChartWidth() {
        return getIntProperty(CHART_WIDTH);
    }

    public void setChartWidth(int width) {
        setProperty(CHART_WIDTH, width + "");
    }

    public int getChartHeight() {
        return getIntProperty(CHART_HEIGHT);
    }

    public void setChartHeight(int height) {
        setProperty(CHART_HEIGHT, height + "");
    }

    public int getOffsetX() {
        return getIntProperty(CHART_X);
    }

    public void setOffsetX(int X) {
        setProperty(CHART_X, X + "");
    }

    public int getOffsetY() {
        return getIntProperty(CHART_Y);
    }

    public void setOffsetY(int Y) {
        setProperty(CHART_Y, Y + "");
    }


    public String getUserLegendLabel(int index) {
        // The key is built from the measure's current default label, not its index. After the
        // measure's field or function changes, a label stored earlier is no longer found. With no
        // measures the key ends in "No Data".
        return getProperty(LEGEND_LABEL_STUB + getDefaultLegendLabelAtIndex(index));
    }

    public void setUserLegendLabel(int index, String label) {
        setProperty(LEGEND_LABEL_STUB + getDefaultLegendLabelAtIndex(index), label);
    }

    public boolean getIsVertical() {
        return getBooleanProperty(BAR_CHART_VERTICAL);
    }

    public void toggleChartOrientation() {
        // Flips the stored flag. It is read back through getIsVertical, so the first toggle turns
        // it on if the property was false.
        setProperty(BAR_CHART_VERTICAL, !getIsVertical() + "");
    }

    public static List getChartTypes() {
        // Returns the shared static list itself, so changes made by callers affect every instance.
        return chartTypes;
    }

    public static Map getChartRenderers() {
        return chartRenderers;
    }

    public int getAvailableChartHeight() {
        return availableChartHeight;
    }

    public void setAvailableChartHeight(int availableChartHeight) {
        this.availableChartHeight = availableChartHeight;
    }

    public int getAvailableChartWidth() {
        return availableChartWidth;
    }

    public void setAvailableChartWidth(int availableChartWidth) {
        this.availableChartWidth = availableChartWidth;
    }

    public void changeType(String type) {
        setChartType(type);
    }

    public void setGroup(String name) {
        setGroup(new AdhocGroup(findField(name)));
    }

    public boolean hasGroup() {
        // Whether a group is present, which getGroupName and the partial-chart checks depend on.
        return getGroup() != null;
    }

    public boolean supportsSeries() {
        return getSeriesEnabled() && !isPieType();
    }

    public boolean showsChart() {
        return true;
    }

    public boolean printsChart() {
        // A chart is printed only when both a group and at least one measure exist. isPartialChart
        // is its exact negation.
        return !(getGroup() == null || getMeasures().isEmpty());
    }

    public boolean hasMeasures() {
        return !getMeasures().isEmpty();
    }

    public boolean hasExactlyOneMeasure() {
        return getMeasures().size() == 1;
    }

    public boolean getDisplayLegend() {
        if (isPieType())
            return getDisplayLegendForPie();
        else
            return getDisplayLegendForOther();
    }

    protected int getMinimumHeight() {
        // The stored chart size serves as the minimum that the inherited layout code may ask for.
        return getChartHeight();
    }

    protected int getMinimumWidth() {
        return getChartWidth();
    }

    public void toggleLegendDisplay() {
        // Pie charts and all other types keep separate legend flags, so toggling one leaves the
        // other unchanged.
        if (isPieType()) {
            setDisplayLegendForPie(!getDisplayLegendForPie());
        } else
            setDisplayLegendForOther(!getDisplayLegendForOther());
    }

    public void toggleLegendDisplayForOther() {
        setDisplayLegendForOther(!getDisplayLegendForOther());
    }

    public void toggleLegendDisplayForPie() {
        setDisplayLegendForPie(!getDisplayLegendForPie());
    }

    public void toggleDisplayXAxisLabel() {
        setDisplayXAxisLabel(!getDisplayXAxisLabel());
    }

    public void toggleDisplayYAxisLabel() {
        setDisplayYAxisLabel(!getDisplayYAxisLabel());
    }

    public void toggle3D() {
        // Any type other than pie, including line and area, toggles the bar 3D flag.
        if (isPieType()) {
            setPieChart3D(!getPieChart3D());
        } else
            setBarChart3D(!getBarChart3D());
    }

    public void toggleStack() {
        // Only bar and area charts have a stack flag; for other types the call changes nothing.
        if (isBarType())
            setStackBarPlots(!getStackBarPlots());
        else if (isAreaType())
            setStackAreaPlots(!getStackAreaPlots());
    }

    public void togglePoints() {
        setDisplayLinePlotShapes(!getDisplayLinePlotShapes());
    }

    public void calculateAvailableChartSpace() {
        // The parent's content size is set first, because the available sizes below are read back
        // from it. For this class the parent is the chart state itself, and a subclass may
        // redirect it elsewhere.
        getParentState().setContentWidth(getParentState().getPageWidth() - getTotalHorizontalPadding());
        getParentState().setContentHeight(getParentState().getPageHeight() - getTotalVerticalPadding());
        availableChartWidth = getParentState().getContentWidth();
        availableChartHeight = getParentState().getContentHeight();
        // Shrinks a chart that would pass the right edge of the page. With page width 800, total
        // padding 50, offsetX 100 and chart width 700, the limit is 650, so the width becomes 650
        // and the available width 750.
        if (getChartWidth() > getParentState().getPageWidth() - getTotalHorizontalPadding() - getOffsetX()) {
            setChartWidth(getParentState().getPageWidth() - getTotalHorizontalPadding() - getOffsetX());
            availableChartWidth = getChartWidth() + getOffsetX();
        }
        // The same clip applies vertically, and it also subtracts the inherited title height.
        if (getChartHeight() > getParentState().getPageHeight() - getTotalVerticalPadding() - getTitleHeight() - getOffsetY()) {
            setChartHeight(getParentState().getPageHeight() - getTotalVerticalPadding() - getTitleHeight() - getOffsetY());
            availableChartHeight = getChartHeight() + getOffsetY();
        }
    }

    public List getAvailableFields() {
        return getFieldList();
    }

    public AdhocTreeFieldSet getTreeFields() {
        return getTreeFieldSet();
    }

    public void setFieldManager(AdhocMetadata fieldManager) {
        // After the metadata is swapped, the group and each measure are rebound by name to the new
        // field objects. Names that are not found keep their old field.
        super.setFieldManager(fieldManager);
        if (group != null) {
            AdhocField f = findField(group.getName());
            if (f != null) {
                group.setField(f);
            }
        }
        for (Object measure : measures) {
            AdhocColumn m = (AdhocColumn) measure;
            AdhocField f = findField(m.getName());
            if (f != null) {
                m.setField(f);
            }
        }
    }

    public String getLegendLabelAtIndex(int index) {
        if (getMeasures().size() > 0) {
            // A table parent builds the label from the column label, turning "_null" into a blank,
            // and adds the function. Other parents prefer a stored user label over the default.
            // The index is not checked against the size.
            if(getParentState().forTable()) {
                AdhocColumn adhocColumn = ((AdhocColumn) getMeasures().get(index));
                String colLabel = "_null".equals(adhocColumn.getLabel()) ? " " : adhocColumn.getLabel();

                return colLabel + " (" + adhocColumn.getFunctionOrDefault() + ")";
            } else {
                if (getUserLegendLabel(index) != null) {
                    return getUserLegendLabel(index);
                } else
                    return getDefaultLegendLabelAtIndex(index);
            }
        } else {
            return "No Data";
        }
    }

    /**
     * A user label has backslashes and double quotes escaped and is wrapped in double quotes to
     * form a JRXML string expression.
     */
    public String getLegendLabelExpressionForJRXMLAtIndex(int index) {
        if (getMeasures().size() > 0) {
            if(getUserLegendLabel(index) != null) {
                // For example, a label He said "hi" becomes "He said \"hi\"", so the quotes stay
                // inside the JRXML string literal.
                return "\"" + getUserLegendLabel(index).replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
            } else {
                return getDefaultLegendLabelExpressionForJRXMLAtIndex(index);
            }
        } else {
            return "No Data";
        }
    }

    public String getDefaultLegendLabelAtIndex(int index) {
        AdhocChartState chartState = getChartState();
        if (chartState.getMeasures().size() > 0) {
            // Reads through getChartState, which returns this in this class. A subclass can
            // override it to take the measures from elsewhere.
            AdhocColumn adhocColumn = (AdhocColumn) chartState.getMeasures().get(index);
            return adhocColumn.getFieldDisplay() + " (" + adhocColumn.getFunctionOrDefault() + ")";
        } else {
            return "No Data";
        }
    }

    public String getDefaultLegendLabelExpressionForJRXMLAtIndex(int index) {
        AdhocChartState chartState = getChartState();
        if(chartState.getMeasures().size() > 0) {
            AdhocColumn adhocColumn = (AdhocColumn) chartState.getMeasures().get(index);
            // Appends a string literal to the column's label expression, giving an expression of
            // the form E + " (Sum)" that JasperReports evaluates.
            return adhocColumn.getLabelExpressionForJRXML(false)
                    + " + \" (" + adhocColumn.getFunctionOrDefault() + ")\"";
        } else {
            return "No Data";
        }
    }

    protected void updateView(BaseField updatedField, List affectedFieldNames) {
        // For each affected name, any measure with that name is replaced by a new column built
        // from the refreshed field, and the old column's function is carried over. A group with
        // that name is rebuilt the same way. set keeps the list size, so the index loop stays
        // valid.
        Iterator iter = affectedFieldNames.iterator();
        while (iter.hasNext()) {
            String fieldName = (String) iter.next();
            AdhocField f = findField(fieldName);
            if (measures != null)
                for (int i = 0; i < measures.size(); i++) {
                    AdhocColumn c = (AdhocColumn) measures.get(i);
                    if (c.getName().equals(fieldName)) {
                        AdhocColumn nc = new AdhocColumn(f);
                        nc.setMeasure(true);
                        AdhocColumn oc = (AdhocColumn) measures.set(i, nc);
                        nc.setFunction(oc.getFunction());
                    }
                }
            if (group != null) {
                if (group.getName().equals(fieldName)) {
                    group = new AdhocGroup(f);
                }
            }
        }
    }

    public Map getInUse() {
        // Returns a new view each call. Its lookups mark a field as in use if the inherited map
        // says so or the chart uses it.
        return new InUseInChartFakeMap();
    }

    protected class InUseInChartFakeMap extends InUseFakeMap {
        protected InUseInChartFakeMap() {
            super();
        }

        public Object get(Object key) {
            // Relies on the inherited map returning a Boolean for every key. A null would throw
            // when unboxed.
            boolean b = ((Boolean) super.get(key)).booleanValue();
            return b || fieldIsInUseInChart((String) key);
        }
    }

    protected boolean fieldIsInUseInChart(String name) {
        // A field is in use when it is the group or the name of any measure.
        if (group != null && group.getName().equals(name))
            return true;
        for (int i = 0; i < getMeasures().size(); i++) {
            AdhocColumn measure = (AdhocColumn) getMeasures().get(i);
            if (measure.getName().equals(name))
                return true;
        }
        return false;
    }

    public AdhocState getParentState() {
        // The chart is its own parent here, so page and content sizes come from this state.
        // AdhocChartForTableState returns its table instead.
        return this;
    }

    public boolean isPartialChart() {
        return (getGroup()==null || getMeasures().isEmpty());
    }

    public Set getFieldUsers() {
        // Adds the measures and the group to the inherited set of field users, so field edits and
        // deletions reach them.
        Set users = super.getFieldUsers();
        users.addAll(getMeasures());
        if (getGroup() != null)
            users.add(getGroup());
        return users;
    }

    public AdhocChartState getChartState() {
        return this;
    }

    protected void deleteFieldUser(FieldUser u) {
        // Any user that is not a group is removed from the measures through List.remove(Object),
        // which uses equals and removes only the first match.
        if (u instanceof AdhocGroup) {
            removeGroup();
        } else
            measures.remove(u);
    }

    /**
     * The chart keeps no filters of its own: the filters live in its data strategy.
     */
    public void applyFilters() {
    }

    /**
     * The group, or else the measure, that the reference is, is removed as in deleteFieldUser.
     */
    public void deleteReference(ReferenceDescriptor r) {
        if (r instanceof AdhocGroup) {
            removeGroup();
        } else
            measures.remove(r);
    }

    /**
     * A chart has no crosstab axes or levels for the strategy to normalize.
     */
    public void normalizeState(AdhocDataStrategy dataStrategy) {
    }

}
