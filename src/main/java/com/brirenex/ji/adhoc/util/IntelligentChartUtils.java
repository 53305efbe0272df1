/*
 * Decides whether the current chart type can be drawn from the crosstab layout and the measure
 * count, and sets level expansion for time series and dual level pie charts. Each public method
 * that takes only the state reads the type from the state's intelligent chart state and hands it
 * to a protected ChartType overload. canRender sends each type to its matching
 * isCorrect...Configuration check. Those checks are built from shared helpers that look for a
 * dimension named "Measures", check its position, and count visible levels. Every method is
 * static, and the only shared state is the fixed categorizer set.
 */
package com.brirenex.ji.adhoc.util;

import com.brirenex.ji.adhoc.AdhocQueryDimension;
import com.brirenex.ji.adhoc.AdhocQueryLevel;
import com.brirenex.ji.adhoc.AdhocUnifiedState;
import com.brirenex.ji.adhoc.CrosstabStateDelegate;
import com.brirenex.ji.adhoc.IntelligentChartStateDelegate.ChartType;
import com.brirenex.ji.adhoc.strategy.AdhocDataStrategy;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Static checks that decide whether a chart type can be drawn from the current crosstab layout and
 * measures.
 */
public class IntelligentChartUtils {
    /**
     * A row date dimension grouped by one of these categorizers cannot be a time series. A null
     * categorizer name is not in the set, so it passes.
     */
    private static Set<String> timeSeriesNotSupportedCategorizers = new HashSet<String>(Arrays.asList("year", "quarter", "month"));

    /**
     * The type comes from the state's intelligent chart state, and the overload switches on it, so
     * a null type throws a NullPointerException instead of giving false.
     */
    public static boolean isTimeSeries(AdhocUnifiedState state) {
        return isTimeSeries(state.getIntelligentChartState().getType());
    }

    public static boolean isHeatMapTimeSeries(AdhocUnifiedState state) {
        return isHeatMapTimeSeries(state.getIntelligentChartState().getType());
    }

    /**
     * Only the four time series line and area types return true. Every other type takes the
     * default branch, including HEAT_MAP_TIME_SERIES, which has its own predicate.
     */
    protected static boolean isTimeSeries(ChartType type) {
        boolean isTimeSeries;
        switch (type) {
            case LINE_TIME_SERIES:
            case SPLINE_TIME_SERIES:
            case AREA_TIME_SERIES:
            case SPLINE_AREA_TIME_SERIES:
                isTimeSeries = true;
                break;
            default:
                isTimeSeries = false;
        }

        return isTimeSeries;
    }


    public static boolean isDualAxis(AdhocUnifiedState state) {
        return isDualAxis(state.getIntelligentChartState().getType());
    }

    /**
     * The dual axis types are the column plus line or spline pairs, stacked or not.
     * isCorrectDualAxisConfiguration splits the stacked pair out again to raise the minimum number
     * of measures.
     */
    protected static boolean isDualAxis(ChartType type) {
        boolean isDualAxis;
        switch (type) {
            case COLUMN_LINE:
            case COLUMN_SPLINE:
            case STACKED_COLUMN_LINE:
            case STACKED_COLUMN_SPLINE:
                isDualAxis = true;
                break;
            default:
                isDualAxis = false;
        }

        return isDualAxis;
    }

    public static boolean isMultiAxis(AdhocUnifiedState state) {
        return isMultiAxis(state.getIntelligentChartState().getType());
    }

    /**
     * Only the three multi-axis types match here. MULTI_AXIS_COLUMN counts as multi-axis, not dual
     * axis.
     */
    protected static boolean isMultiAxis(ChartType type) {
        boolean isMultiAxis;
        switch (type) {
            case MULTI_AXIS_LINE:
            case MULTI_AXIS_SPLINE:
            case MULTI_AXIS_COLUMN:
                isMultiAxis = true;
                break;
            default:
                isMultiAxis = false;
        }

        return isMultiAxis;
    }

    public static boolean isScatter(AdhocUnifiedState state) {
        return isScatter(state.getIntelligentChartState().getType());
    }

    /**
     * This compares enum constants with ==, so a null type gives false here instead of throwing as
     * the switch-based checks do.
     */
    protected static boolean isScatter(ChartType type) {
        return type == ChartType.SCATTER;
    }

    public static boolean isBubble(AdhocUnifiedState state) {
        return isBubble(state.getIntelligentChartState().getType());
    }

    protected static boolean isBubble(ChartType type) {
        return type == ChartType.BUBBLE;
    }

    /**
     * There is no overload of this check that takes the state, so canRender is the only method in
     * this class that calls it.
     */
    protected static boolean isHeatMap(ChartType type) {
        return type == ChartType.HEAT_MAP;
    }

    protected static boolean isHeatMapTimeSeries(ChartType type) {
        return type == ChartType.HEAT_MAP_TIME_SERIES;
    }


    /**
     * For example, one date row dimension grouped by "month" with Measures as the only column
     * fails on the categorizer. The same row grouped by a categorizer outside the set, or with
     * none, passes if it is a date.
     */
    public static boolean isCorrectTimeSeriesConfiguration(AdhocUnifiedState state) {
        CrosstabStateDelegate crosstabState = state.getCrosstabState();
        // The size check must come before get(0). Short-circuiting keeps an empty row list from
        // reaching the index call.
        return crosstabState.getRowDimensions().size() == 1 &&
                crosstabState.getColumnDimensions().size() > 0 &&
                crosstabState.getRowDimensions().get(0).isDate() &&
                containsDimensionWithName(crosstabState.getColumnDimensions(), "Measures") &&
                isCategorizerSupportedByTimeSeries(crosstabState);
    }

    /**
     * Names are matched with String equality inside the set, so the match is exact and
     * case-sensitive.
     */
    private static boolean isCategorizerSupportedByTimeSeries(CrosstabStateDelegate crosstabState) {
        // Callers confirm there is exactly one row dimension before calling this.
        return !timeSeriesNotSupportedCategorizers.contains(crosstabState.getRowDimensions().get(0).getCategorizerName());
    }

    /**
     * Returns at the first match, and an empty list gives false. A dimension whose name is null
     * never matches, because the call is name.equals.
     */
    public static boolean containsDimensionWithName(List<AdhocQueryDimension> dimensions, String name) {
        for (AdhocQueryDimension dimension : dimensions) {
            if (name.equals(dimension.getName())) return true;
        }
        return false;
    }

    /**
     * Dimensions with no visible levels pass as well.
     */
    public static boolean eachDimensionHasOnlyOneVisibleLevel(List<AdhocQueryDimension> dimensions) {
        // Returns false at the first dimension with two or more visible levels. An empty list
        // returns true, so callers check list sizes separately.
        for (AdhocQueryDimension dimension : dimensions) {
            if (dimension.getVisibleLevels().size() > 1) return false;
        }
        return true;
    }

    /**
     * Dimensions with a single level are never counted. For example, a dimension with three
     * levels, two of them visible, fails when the limit is 1.
     */
    private static boolean containsUpToVisibleLevelsInEachDimension(List<AdhocQueryDimension> dimensions, int numberOfVisibleLevels) {
        // Unlike eachDimensionHasOnlyOneVisibleLevel, this counts each level's isVisible flag over
        // getLevels instead of using getVisibleLevels.
        for (AdhocQueryDimension dimension : dimensions) {
            if (dimension.getLevels().size() > 1) {
                int visibleCount = 0;
                for (AdhocQueryLevel level : dimension.getLevels())
                    if (level.isVisible()) visibleCount++;
                if (visibleCount > numberOfVisibleLevels)
                    return false;
            }
        }
        return true;
    }


    public static boolean isCorrectDualAxisConfiguration(AdhocUnifiedState state) {
        return isCorrectDualAxisConfiguration(state, state.getIntelligentChartState().getType());
    }

    /**
     * Measures must be the only column dimension. For example, COLUMN_LINE with two measures
     * passes, while STACKED_COLUMN_LINE with the same two measures fails until a third is added.
     */
    protected static boolean isCorrectDualAxisConfiguration(AdhocUnifiedState state, ChartType type) {
        CrosstabStateDelegate crosstabState = state.getCrosstabState();
        // Stacked variants need one more measure: 3 instead of 2.
        boolean isStacked = type == ChartType.STACKED_COLUMN_LINE || type == ChartType.STACKED_COLUMN_SPLINE;
        return crosstabState.getColumnDimensions().size() == 1 &&
                containsDimensionWithName(crosstabState.getColumnDimensions(), "Measures") &&
                state.getMeasures().size() >= (isStacked ? 3 : 2);
    }


    /**
     * Uses the same layout rule and minimum as the non-stacked dual axis check: Measures is the
     * sole column dimension and there are at least two measures. The chart type is not consulted.
     */
    public static boolean isCorrectMultiAxisConfiguration(AdhocUnifiedState state) {
        CrosstabStateDelegate crosstabState = state.getCrosstabState();
        return crosstabState.getColumnDimensions().size() == 1 &&
                containsDimensionWithName(crosstabState.getColumnDimensions(), "Measures") &&
                state.getMeasures().size() >= 2;
    }


    /**
     * Scatter takes exactly two measures. For example, columns [A, Measures] with two measures
     * pass, and [A, Measures, B] fails on position alone.
     */
    public static boolean isCorrectScatterConfiguration(AdhocUnifiedState state) {
        CrosstabStateDelegate crosstabState = state.getCrosstabState();
        // Measures may sit first or last among the column dimensions but not between others.
        return crosstabState.getColumnDimensions().size() >= 1 &&
                containsDimensionWithName(crosstabState.getColumnDimensions(), "Measures") &&
                !isMeasureDimensionInTheMiddle(crosstabState.getColumnDimensions()) &&
                state.getMeasures().size() == 2;
    }

    public static boolean isDualLevelPie(AdhocUnifiedState state) {
        return isDualLevelPie(state.getIntelligentChartState().getType());
    }

    protected static boolean isDualLevelPie(ChartType type) {
        return type == ChartType.DUAL_LEVEL_PIE;
    }

    /**
     * Uses the same layout rule as scatter, but needs exactly three measures instead of two.
     */
    public static boolean isCorrectBubbleConfiguration(AdhocUnifiedState state) {
        CrosstabStateDelegate crosstabState = state.getCrosstabState();
        return crosstabState.getColumnDimensions().size() >= 1 &&
                containsDimensionWithName(crosstabState.getColumnDimensions(), "Measures") &&
                !isMeasureDimensionInTheMiddle(crosstabState.getColumnDimensions()) &&
                state.getMeasures().size() == 3;
    }

    /**
     * With exactly two column dimensions, !isMeasureFirst together with the Measures check leaves
     * Measures only in second place. For example, [A, Measures] passes and [Measures, A] fails.
     */
    public static boolean isCorrectHeatMapConfiguration(AdhocUnifiedState state) {
        CrosstabStateDelegate crosstabState = state.getCrosstabState();
        // Needs two column dimensions with Measures second, one row dimension, and a single
        // measure.
        return crosstabState.getColumnDimensions().size() == 2 &&
                eachDimensionHasOnlyOneVisibleLevel(crosstabState.getColumnDimensions()) &&
                crosstabState.getRowDimensions().size() == 1 &&
                eachDimensionHasOnlyOneVisibleLevel(crosstabState.getRowDimensions()) &&
                containsDimensionWithName(crosstabState.getColumnDimensions(), "Measures") &&
                !isMeasureFirst(crosstabState.getColumnDimensions()) &&
                !containsDimensionWithName(crosstabState.getRowDimensions(), "Measures") &&
                state.getMeasures().size() == 1;
    }

    /**
     * The single column dimension must itself be Measures. The single row dimension must be a date
     * grouped by "hour_by_day", with one visible level and exactly one measure.
     */
    public static boolean isCorrectHeatMapTimeSeriesConfiguration(AdhocUnifiedState state) {
        CrosstabStateDelegate crosstabState = state.getCrosstabState();
        // The null check comes before equals so a date dimension without a categorizer fails
        // instead of throwing.
        return crosstabState.getColumnDimensions().size() == 1 &&
                eachDimensionHasOnlyOneVisibleLevel(crosstabState.getColumnDimensions()) &&
                crosstabState.getRowDimensions().size() == 1 &&
                eachDimensionHasOnlyOneVisibleLevel(crosstabState.getRowDimensions()) &&
                containsDimensionWithName(crosstabState.getColumnDimensions(), "Measures") &&
                !containsDimensionWithName(crosstabState.getRowDimensions(), "Measures") &&
                crosstabState.getRowDimensions().get(0).isDate() &&
                crosstabState.getRowDimensions().get(0).getCategorizerName() != null &&
                crosstabState.getRowDimensions().get(0).getCategorizerName().equals("hour_by_day") &&
                state.getMeasures().size() == 1;
    }

    /**
     * The measure count comes through crosstabState.getUnifiedState(), not the state argument.
     * containsUpToVisibleLevelsInEachDimension skips dimensions with a single level, so the limits
     * apply only to dimensions that have several levels. For example, in case 1 a single row
     * dimension with three levels passes with two of them visible and fails with all three
     * visible.
     */
    public static boolean isCorrectDualLevelPieConfiguration(AdhocUnifiedState state) {
        CrosstabStateDelegate crosstabState = state.getCrosstabState();

        // Case 1 is a single Measures column with one measure. The rows are either one dimension
        // with up to two visible levels, or two dimensions with up to one each.
        boolean isCase1Correct =
                crosstabState.getColumnDimensions().size() == 1 &&
                        containsUpToVisibleLevelsInEachDimension(crosstabState.getColumnDimensions(), 1) &&
                        containsDimensionWithName(crosstabState.getColumnDimensions(), "Measures") &&
                        crosstabState.getUnifiedState().getMeasures().size() == 1 &&
                        ((crosstabState.getRowDimensions().size() == 1 &&
                                containsUpToVisibleLevelsInEachDimension(crosstabState.getRowDimensions(), 2)) ||
                                (crosstabState.getRowDimensions().size() == 2 &&
                                        containsUpToVisibleLevelsInEachDimension(crosstabState.getRowDimensions(), 1)));

        // Case 2 has no column dimensions. The rows hold Measures plus one other dimension, each
        // with at most one visible level.
        boolean isCase2Correct =
                crosstabState.getColumnDimensions().size() == 0 &&
                        containsDimensionWithName(crosstabState.getRowDimensions(), "Measures") &&
                        crosstabState.getUnifiedState().getMeasures().size() >= 1 &&
                        crosstabState.getRowDimensions().size() == 2 &&
                        containsUpToVisibleLevelsInEachDimension(crosstabState.getRowDimensions(), 1);

        // Either layout is enough. Both booleans are computed in full before this line, so any
        // exception thrown while building case 1 stops case 2 from being checked.
        return isCase1Correct || isCase2Correct;
    }

    public static void expandCollapseLevel(AdhocDataStrategy strategy, CrosstabStateDelegate crosstabState, AdhocQueryLevel level, boolean expand) throws Exception {
        // The expansion flag is set by unique name on the level's own query dimension first. The
        // strategy then untoggles nodes on that level, on the crosstab axis that holds the
        // dimension.
        level.getQueryDimension().setLevelExpansion(level.getUniqueName(), expand);
        strategy.untoggleNodesOnLevel(crosstabState.getAxisForDimension(level.getQueryDimension()), level);
    }

    public static void adjustTimeSeriesExpansion(AdhocDataStrategy strategy, AdhocUnifiedState adhocUnifiedState, AdhocQueryDimension dimension) throws Exception {
        // Throws unless the dimension has exactly one level, because only that level gets
        // expanded.
        if (dimension.getLevels().size() != 1)
            throw new IllegalStateException("For non-OLAP each non Measure dimension should has exactly one level");
        // Only one level needs expanding, because the size check above guarantees this list holds
        // exactly one.
        IntelligentChartUtils.expandCollapseLevel(strategy, adhocUnifiedState.getCrosstabState(), dimension.getLevels().get(0), true);
    }

    public static void adjustDualLevelPieExpansion(AdhocDataStrategy strategy, AdhocUnifiedState adhocUnifiedState, List<AdhocQueryDimension> dimensions) throws Exception {
        // Expands every visible level of every dimension given and leaves hidden levels untouched.
        // An empty list does nothing.
        for (AdhocQueryDimension dimension : dimensions)
            for (AdhocQueryLevel level : dimension.getLevels())
                if (level.isVisible())
                    expandCollapseLevel(strategy, adhocUnifiedState.getCrosstabState(), level, true);
    }

    public static boolean isMeasureDimensionInTheMiddle(List<AdhocQueryDimension> dimensions) {
        boolean inTheMiddle = false;
        // Only positions 1 to size-2 count, so with fewer than three dimensions nothing is in the
        // middle. For example, [A, Measures, B] is true and [Measures, A] is false.
        if (dimensions.size() > 2)
            for (int i = 1; i < dimensions.size() - 1; i++)
                if ("Measures".equals(dimensions.get(i).getName())) {
                    inTheMiddle = true;
                    break;
                }
        return inTheMiddle;
    }

    public static boolean isMeasureFirst(List<AdhocQueryDimension> dimensions) {
        // An empty list returns false instead of indexing into it.
        if (dimensions.size() > 0)
            return "Measures".equals(dimensions.get(0).getName());
        else
            return false;
    }

    public static boolean canRender(AdhocUnifiedState state) {
        return canRender(state, state.getIntelligentChartState().getType());
    }

    /**
     * Types not matched below can always be rendered. Time series and heat map time series also
     * need exactly one selected row level.
     */
    public static boolean canRender(AdhocUnifiedState state, ChartType type) {
        boolean canRender;
        // Each type matches at most one of these predicates, so the order of the branches does not
        // change the result. A null type throws in isTimeSeries before any other branch is tried.
        if (isTimeSeries(type))
            canRender = IntelligentChartUtils.isCorrectTimeSeriesConfiguration(state) &&
                    state.getIntelligentChartState().getRowsSelectedLevels().size() == 1;
        else if (isDualAxis(type))
            canRender = IntelligentChartUtils.isCorrectDualAxisConfiguration(state, type);
        else if (isMultiAxis(type))
            canRender = IntelligentChartUtils.isCorrectMultiAxisConfiguration(state);
        else if (isScatter(type))
            canRender = IntelligentChartUtils.isCorrectScatterConfiguration(state);
        else if (isDualLevelPie(type))
            canRender = IntelligentChartUtils.isCorrectDualLevelPieConfiguration(state);
        else if (isBubble(type))
            canRender = IntelligentChartUtils.isCorrectBubbleConfiguration(state);
        else if (isHeatMap(type))
            canRender = IntelligentChartUtils.isCorrectHeatMapConfiguration(state);
        else if (isHeatMapTimeSeries(type))
            canRender = IntelligentChartUtils.isCorrectHeatMapTimeSeriesConfiguration(state) &&
                    state.getIntelligentChartState().getRowsSelectedLevels().size() == 1;
        else
            canRender = true;

        return canRender;
    }

    /**
     * The chart type is passed in separately instead of read from the state, so it can describe a
     * type other than the one the state currently holds.
     */
    public static String getNonRenderableMessageKey(ChartType chartType, AdhocUnifiedState state) {
        String messageKey;
        if (chartType == ChartType.HEAT_MAP) {
            // Only HEAT_MAP gets a suffix, giving chartType.toString() followed by "_olap" or
            // "_non_olap" depending on the state.
            messageKey = chartType.toString() + (state.forOLAPIChart() ? "_olap" : "_non_olap");
        } else {
            messageKey = chartType.toString();
        }
        return messageKey;
    }
}
