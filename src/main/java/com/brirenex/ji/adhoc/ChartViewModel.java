/*
 * Holds the state behind a chart view of an ad hoc report, exposed through getters and setters.
 * That state covers the chart type code, the group and measures being plotted, layout sizes,
 * legend geometry and display flags. The type-check methods call equals on the type field, so
 * setType must run before them or they throw NullPointerException. Measures default to an
 * immutable empty list, so the measure-count methods answer 0 or false until setMeasures is
 * called. Several methods combine the group, the measures and the inherited existing filters into
 * lists or a JSON-style array of names escaped for JavaScript strings.
 */
package com.brirenex.ji.adhoc;

import com.brirenex.commons.dataset.expr.TypeUtil;
import com.brirenex.ji.adhoc.view.DataLayoutViewModel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.apache.commons.lang.StringEscapeUtils;

@Deprecated
@SuppressWarnings({"unused","unchecked"})
public class ChartViewModel extends DataLayoutViewModel {
    // An instance field despite its constant-style name; getChartPadding returns it, so every
    // instance reports 5.
    public final int DEFAULT_CHART_PADDING = 5;
    public static final String TITLE_CLASS = "ChartReportTitleStyle";

    // Returned by getActionModelContext, so every instance reports the same context key.
    private static String ACTION_MODEL_CONTEXT = "adhocChart";

    // Chart types
    private List<String> types;
    // A TreeMap keeps its keys sorted, and getTypes returns that key set. Until setTypeDisplayMap
    // is called the map is null, and getTypes throws NullPointerException.
    private TreeMap<String,String> typeDisplayMap;

    private String chartTitle;

    private String filename;

    private boolean isHorizontal;

    // These layout values start at 0 and change only through their setters; no method here
    // computes them.
    private int contentWidth;
    private int contentHeight;
    private int availableChartWidth;
    private int availableChartHeight;
    private int chartWidth;
    private int chartHeight;
    private int chartX;
    private int chartY;
    private boolean displayLegendForPie;
    private boolean displayLegendForOther;
    private boolean displayXAxisLabel;
    private boolean displayYAxisLabel;
    private boolean threeD;
    private boolean stacked;
    private boolean hasPoints;
    private boolean hasLines;
    private boolean displayLegend;
    private boolean vertical;
    private ChartGradient gradient;
    private boolean backgroundFilled;
    private boolean hasMargins;
    // Starts as an empty, mutable list. resetLegendItems swaps in a new list instead of clearing
    // this one, so a list already returned by getLegendItems keeps its entries.
    private List legendItems = new ArrayList();
    private List clientLegendItems = new ArrayList();
    // The next three fields default to immutable empty collections; adding to what their getters
    // return before a setter runs throws UnsupportedOperationException.
    private List chartMeasuresArray = Collections.emptyList();
    private List chartItemsArray = Collections.emptyList();
    private Map chartFns = Collections.emptyMap();
    private boolean canToggleOrientation;
	private boolean canHaveLines;
	private boolean canHavePoints;
    private boolean isStackable;
    private boolean canSave;
    private boolean useSummaries;

    private Map styleMap = new HashMap();

    // Package-private, unlike the other fields. The legend bounds start at 9999 for the position
    // and 0 for the size until their setters are called.
    int legendLeft = 9999;
    int legendTop = 9999;
    int legendWidth = 0;
    int legendHeight = 0;

    public String getViewType() {
        return "chart";
    }

    public String getFilename() {
        return filename;
    }

    public void setFilename(String f) {
        filename = f;
    }

    // Each of these checks compares the stored type with one code constant; a null type makes them
    // throw rather than return false.
    public boolean getIsPieChart() {
        return type.equals(PIE_CHART);
    }
    public boolean getIsBarChart() {
        return type.equals(BAR_CHART);
    }
    public boolean getIsLineChart() {
        return type.equals(LINE_CHART);
    }
    public boolean getIsAreaChart() {
        return type.equals(AREA_CHART);
    }
    public boolean getIsScatterChart() {
        return type.equals(SCATTER_CHART);
    }
    public boolean getIsTimeSeriesChart() {
        return type.equals(TIME_SERIES_CHART);
    }

    public String getRegularTitleClass() {
        return TITLE_CLASS;
    }

    public Set<String> getTypes() {
        return getTypeDisplayMap().keySet();
    }


    // The argument goes to equals, so passing null returns false, but a null stored type throws.
    public boolean isType(String type) {
        return this.type.equals(type);
    }

   public TreeMap<String, String> getTypeDisplayMap() {
        return typeDisplayMap;
    }

    public void setTypeDisplayMap(TreeMap<String, String> typeDisplayMap) {
        this.typeDisplayMap = typeDisplayMap;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public boolean getSeriesEnabled() {
        return seriesEnabled;
    }

    public void setSeriesEnabled(boolean seriesEnabled) {
        this.seriesEnabled = seriesEnabled;
    }

    public AdhocGroup getGroup() {
        return group;
    }

    public void setGroup(AdhocGroup group) {
        this.group = group;
    }

    // Builds a new map on each call. When there is no group, both keys still exist with empty
    // strings, so callers never get a null for either key.
    public Map<String,String> getGroupInfo() {
        Map<String, String> m = new HashMap<String,String>();
        m.put("name", group == null ? "" : group.getName());
        m.put("label", group == null ? "" : group.getFieldDisplay());
        return m;
    }

    public boolean getHasGroup() {
        return group != null;
    }

    public List<AdhocColumn> getMeasures() {
        return measures;
    }

    // Order is the group name first, then each measure name, then each existing filter name, each
    // escaped for a JavaScript string. Duplicates are kept. Example: group "region", measure
    // "sales", filter "year" gives [region, sales, year].
    public List<String> getFieldsInUse() {
        List<String> fields = new ArrayList<String>();
        if (this.group != null) {
            String name = this.group.getName();
            fields.add(StringEscapeUtils.escapeJavaScript(name));
        }
        for (int i = 0; i < getMeasures().size(); i++) {
            // This local variable shadows the group field but holds a measure column.
            AdhocColumn group = getMeasures().get(i);
            String name = group.getName();
            fields.add(StringEscapeUtils.escapeJavaScript(name));
        }

        // Add filter fields
        List<DynamicFilterObject> filterObjects = getExistingFilters();
        for (DynamicFilterObject filterObj : filterObjects) {
            String field = filterObj.getName();
            fields.add(StringEscapeUtils.escapeJavaScript(field));
        }

        return fields;
    }

    public void setMeasures(List measures) {
        this.measures = measures;
    }

    public int getNumberOfMeasures() {
        return measures.size();
    }

    public boolean hasMultipleMeasures() {
        return measures.size() > 1;
    }

    // Pie charts are left out, so a pie chart with 3 measures returns false here.
    public boolean hasMultipleMeasuresInMenu() {
        return (measures.size() > 1 && !getIsPieChart());
    }

    public boolean hasExactlyOneMeasure() {
        return measures.size() == 1;
    }

    public boolean hasExactlyOneMeasureInMenu() {
        // Complements the method above: a pie chart with 3 measures returns true here. With zero
        // measures, both methods return false.
        return measures.size() == 1 ||(hasMultipleMeasures() && getIsPieChart());
    }

    public boolean getHasMeasures() {
        return measures.size() > 0 ;
    }

    public String getFirstMeasureDisplayName() {
        // Escapes the first measure's display label, not its internal name. Returns an empty
        // string when there are no measures.
        return (getHasMeasures() ? StringEscapeUtils.escapeJavaScript(getMeasures().get(0).getFieldDisplay()) : "");
    }

    // Returns display labels without escaping, unlike getMeasureNamesAsJSArray, which escapes
    // internal names.
    public List getMeasureNames() {
        Iterator mIt = measures.iterator();
        List result = new ArrayList();
        while (mIt.hasNext()) {
            result.add(((AdhocColumn)mIt.next()).getFieldDisplay());
        }
        return result;
    }

    public int getContentWidth() {
        return contentWidth;
    }

    public void setContentWidth(int contentWidth) {
        this.contentWidth = contentWidth;
    }

    public int getContentHeight() {
        return contentHeight;
    }

    public void setContentHeight(int contentHeight) {
        this.contentHeight = contentHeight;
    }

    public boolean getHasMargins() {
        return hasMargins;
    }

    public void setHasMargins(boolean hasMargins) {
        this.hasMargins = hasMargins;
    }

    public int getChartPadding(){
        return DEFAULT_CHART_PADDING;
    }

    public int getChartHeight() {
        return chartHeight;
    }

    public void setChartHeight(int chartHeight) {
        this.chartHeight = chartHeight;
    }

    public int getChartWidth() {
        return chartWidth;
    }

    public void setChartWidth(int chartWidth) {
        this.chartWidth = chartWidth;
    }

    public List<LegendItem> getLegendItems() {
        return legendItems;
    }

    public void setLegendItems(List<LegendItem> legendItems) {
        this.legendItems = legendItems;
    }

    public void resetLegendItems() {
        legendItems = new ArrayList();
    }

    // This method and the next four each make one entry per measure in list order, so index i
    // refers to the same measure in every returned list.
    public List<String> getMeasureNamesAsJSArray() {
        List<String> measureNames = new ArrayList<String>();
        for(AdhocColumn measure : measures){
            measureNames.add(StringEscapeUtils.escapeJavaScript(measure.getName()));
        }
        return measureNames;
    }

    public List<String> getSummaryFunctions(){
        List<String> sumFns = new ArrayList<String>();
        for(AdhocColumn measure : measures){
            sumFns.add(measure.getFunctionOrDefault());
        }
        return sumFns;
    }

    public List<String> getFunctionMasks(){
        List<String> masks = new ArrayList<String>();
        for(AdhocColumn measure : measures){
            masks.add(measure.getFunctionMaskOrDefault());
        }
        return masks;
    }

    public List<String> getDataTypes(){
        List<String> dataTypes = new ArrayList<String>();
        for(AdhocColumn measure : measures){
            // Asks the measure for its function result type, passing true, and reduces it to its
            // super type through TypeUtil.
            dataTypes.add(TypeUtil.getSuperType(measure.getFunctionType(true)));
        }
        return dataTypes;
    }

    public List<Boolean> getIsNumericList() {
    	List<Boolean> isNum = new ArrayList<Boolean>();
        for(AdhocColumn measure : measures){
        	isNum.add(measure.isNumeric());
        }
        return isNum;
    }

    public List getClientLegendItems() {
        return clientLegendItems;
    }

    public void setClientLegendItems(List clientLegendItems) {
        this.clientLegendItems = clientLegendItems;
    }

    public int getLegendLeft() {
        return legendLeft;
    }

    public void setLegendLeft(int legendLeft) {
        this.legendLeft = legendLeft;
    }

    public int getLegendTop() {
        return legendTop;
    }

    public void setLegendTop(int legendTop) {
        this.legendTop = legendTop;
    }

    public int getLegendWidth() {
        return legendWidth;
    }

    public void setLegendWidth(int legendWidth) {
        this.legendWidth = legendWidth;
    }

    public int getLegendHeight() {
        return legendHeight;
    }

    public void setLegendHeight(int legendHeight) {
        this.legendHeight = legendHeight;
    }

    public boolean getDisplayLegend() {
        return displayLegend;
    }

    public void setDisplayLegend(boolean displayLegend) {
        this.displayLegend = displayLegend;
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

    public boolean is3D() {
        return threeD;
    }

    public void set3D(boolean threeD) {
        this.threeD = threeD;
    }

    public boolean getHasPoints() {
		return hasPoints;
	}

	public void setHasPoints(boolean hasPoints) {
		this.hasPoints = hasPoints;
	}

	public boolean getHasLines() {
		return hasLines;
	}

	public void setHasLines(boolean hasLines) {
		this.hasLines = hasLines;
	}

    public boolean isStacked() {
    	return this.stacked;
    }

    public void setStacked(boolean stacked) {
    	this.stacked = stacked;
    }

    public boolean isVertical() {
    	return this.vertical;
    }

    public void setVertical(boolean vertical) {
    	this.vertical = vertical;
    }

	// Calls getFunction on the measure directly, so a measure with no function throws. Both tags
	// use the same 11x7 size; only the image differs, marking the chosen function.
	public String getImageTagForSummaryFunction (AdhocColumn measure, String function) {
        if (measure.getFunction().equals(function)) {
            return "<IMG src='adhoc/images/check.gif' height=7 width=11>";
        } else {
            return "<IMG src='adhoc/images/px.gif' height=7 width=11>";
        }
    }

    /**
     * Does the chart title exist?
     * @return true if yes
     */
    public boolean getHasChartTitle() {
        // An empty title counts as absent, the same as null.
        return chartTitle != null && !chartTitle.equals("");
    }


    public String getChartTitle() {
        return chartTitle;
    }

    public void setChartTitle(String chartTitle) {
        this.chartTitle = chartTitle;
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

    public int getChartY() {
        return chartY;
    }

    public void setChartY(int chartY) {
        this.chartY = chartY;
    }

    public int getChartX() {
        return chartX;
    }

    public void setChartX(int chartX) {
        this.chartX = chartX;
    }

    // Reads and writes the inherited theme, so the chart theme and the view theme are the same
    // value.
    public String getChartTheme() {
        return getTheme();
    }
    public void setChartTheme(String chartTheme) {
        setTheme(chartTheme);
    }

    public Map getStyleMap(){
        return styleMap;
    }

    public void setStyleMap(Map styleMap) {
        this.styleMap = styleMap;
    }

    // A non-static inner class: each LegendItem needs an enclosing ChartViewModel. It holds the
    // position and size of one legend entry.
    public class LegendItem {
        private int legendItemLeft;
        private int legendItemTop;
        private int legendItemWidth;
        private int legendItemHeight;

        public int getLegendItemHeight() {
            return legendItemHeight;
        }

        public void setLegendItemHeight(int legendItemHeight) {
            this.legendItemHeight = legendItemHeight;
        }

        public int getLegendItemLeft() {
            return legendItemLeft;
        }

        public void setLegendItemLeft(int legendItemLeft) {
            this.legendItemLeft = legendItemLeft;
        }

        public int getLegendItemTop() {
            return legendItemTop;
        }

        public void setLegendItemTop(int legendItemTop) {
            this.legendItemTop = legendItemTop;
        }

        public int getLegendItemWidth() {
            return legendItemWidth;
        }

        public void setLegendItemWidth(int legendItemWidth) {
            this.legendItemWidth = legendItemWidth;
        }


    }


    public boolean getCanSave() {
        return canSave;
    }

    public void setCanSave(boolean canSave) {
        this.canSave = canSave;
    }

	public boolean getCanToggleOrientation() {
		return canToggleOrientation;
	}

	public void setCanToggleOrientation(boolean canToggleOrientation) {
		this.canToggleOrientation = canToggleOrientation;
	}

	public boolean isHorizontal() {
		return isHorizontal;
	}

	public void setHorizontal(boolean isHorizontal) {
		this.isHorizontal = isHorizontal;
	}

	public boolean getGradientApplied() {
		// Compares by reference with NONE, so a null gradient also counts as applied. Gradient is
		// null until setGradient is called.
		return gradient != ChartGradient.NONE;
	}

	public ChartGradient getGradient() {
		return gradient;
	}

	public void setGradient(ChartGradient gradient) {
		this.gradient = gradient;
	}

	public boolean getBackgroundFilled() {
		return backgroundFilled;
	}

	public void setBackgroundFilled(boolean backgroundFilled) {
		this.backgroundFilled = backgroundFilled;
	}

	public boolean getCanHaveLines() {
		return canHaveLines;
	}

	public void setCanHaveLines(boolean canHaveLines) {
		this.canHaveLines = canHaveLines;
	}

	public boolean getCanHavePoints() {
		return canHavePoints;
	}

	public void setCanHavePoints(boolean canHavePoints) {
		this.canHavePoints = canHavePoints;
	}

    public boolean isStackable() {
        return isStackable;
    }

    public void setStackable(boolean isStackable) {
        this.isStackable = isStackable;
    }

	public boolean getUseSummaries() {
		return useSummaries;
	}

	public void setUseSummaries(boolean useSummaries) {
		this.useSummaries = useSummaries;
	}

	public List getChartMeasuresArray() {
		return chartMeasuresArray;
	}

	public void setChartMeasuresArray(List chartMeasuresArray) {
		this.chartMeasuresArray = chartMeasuresArray;
	}

	public List getChartItemsArray() {
		return chartItemsArray;
	}

	public void setChartItemsArray(List chartItemsArray) {
		this.chartItemsArray = chartItemsArray;
	}

	public Map getChartFns() {
		return chartFns;
	}

	public void setChartFns(Map chartFns) {
		this.chartFns = chartFns;
	}

	// Uses the same name order and escaping as getFieldsInUse, but puts each name in double quotes
	// and follows it with a comma, giving one array string.
	public String getFieldsInUseJSON() {
        StringBuffer sb = new StringBuffer();
        sb.append("[");
        if (this.group != null) {
            String name = this.group.getName();
            sb.append('"').append(StringEscapeUtils.escapeJavaScript(name)).append('"');
            sb.append(',');
        }
        for (int i = 0; i < getMeasures().size(); i++) {
            AdhocColumn group = getMeasures().get(i);
            String name = group.getName();
            sb.append('"').append(StringEscapeUtils.escapeJavaScript(name)).append('"');
            sb.append(',');
        }

        // Add filter fields
        List<DynamicFilterObject> filterObjects = getExistingFilters();
        for (DynamicFilterObject filterObj : filterObjects) {
            String field = filterObj.getName();
            sb.append('"').append(StringEscapeUtils.escapeJavaScript(field)).append('"');
            sb.append(',');
        }

        // After the loops, the last character is either a trailing comma, which becomes the
        // closing bracket, or the opening bracket when nothing was added. Example: group "region"
        // and measure "sales" give ["region","sales", which ends as ["region","sales"]. No fields
        // gives [].
        int l = sb.length();
        if (sb.charAt(l-1) == ',') {
            sb.setCharAt(l-1,']');
        } else {
            sb.append(']');
        }

        return sb.toString();
	}

	// The leading digit makes these codes sort as strings in the listed order, for example "1_bar"
	// before "2_pie".
	public static final String BAR_CHART = "1_bar";
    public static final String PIE_CHART = "2_pie";
    public static final String LINE_CHART = "3_line";
    public static final String AREA_CHART = "4_area";
    public static final String SCATTER_CHART = "5_scatter";
    public static final String TIME_SERIES_CHART = "6_timeSeries";

    private String type;
    // Series are on by default until setSeriesEnabled turns them off.
    private boolean seriesEnabled = true;
    // setMeasures takes a raw List, so nothing checks that its elements are AdhocColumn. A wrong
    // element fails only later, when a loop casts it.
    private List<AdhocColumn> measures = Collections.emptyList();
    private AdhocGroup group;

	// Stored and returned as given; nothing here parses or validates it.
	private String raphaelData;

    public String getRaphaelData() {
        return raphaelData;
    }

    public void setRaphaelData(String data) {
        raphaelData = data;
    }


    // Returns the shared static context key set above.
    @Override
    public String getActionModelContext() {
        return ACTION_MODEL_CONTEXT;
    }

}
