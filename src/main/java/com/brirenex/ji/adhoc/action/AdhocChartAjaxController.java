package com.brirenex.ji.adhoc.action;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.web.servlet.ModelAndView;

/**
 * Every state-changing action follows the same order. It saves a checkpoint and reads the rollback
 * action id before touching the unified state. Then it regenerates the report with that id, so the
 * change can be rolled back. Mutating the state first would put the changed state in the
 * checkpoint.
 */
public class AdhocChartAjaxController extends AdhocAjaxController {

    private static final int MIN_CHART_DIMENSION = 30;

    /**
     * Regenerates the report without a checkpoint or state change, so this action cannot be rolled
     * back.
     */
    public ModelAndView test(HttpServletRequest request, HttpServletResponse response) throws Exception
    {
        return generateReport(request);
    }

    /**
     * Only renders the named view. There is no checkpoint and no state change.
     */
    public ModelAndView getReportPage(HttpServletRequest request, HttpServletResponse response) throws Exception
    {
        return getResponseView("chartReport", request);
    }

    public ModelAndView getConstantStatePage(HttpServletRequest request, HttpServletResponse response) throws Exception
    {
        return getResponseView("chartConstantState", request);
    }

    /**
     * The index comes from "i" through getFullMeasureIndex. The field names in "fs[]" are decoded
     * before insertion.
     */
    public ModelAndView insertMeasure(HttpServletRequest request, HttpServletResponse response) throws Exception
    {
        // Code-behind for box.insertMeasureNthElem(int index, String name, String[] addTo )
        saveCheckpoint(request);

        String actionID = getRollbackActionId(request);

        // Construct action details
        getUnifiedState(request).insertMeasure(getFullMeasureIndex(request, "i"),
                getEncodedStringParams(request, "fs[]"));

        //State modified, we must refresh the report
        return generateReport(request, actionID, true);
    }

    public ModelAndView insertMeasureLast(HttpServletRequest request, HttpServletResponse response) throws Exception
    {
        // Code-behind for box.insertMeasureAsLast(String measures[])
        saveCheckpoint(request);

        String actionID = getRollbackActionId(request);

        // Construct action details
        getUnifiedState(request).insertMeasureAsLast(getEncodedStringParams(request, "fs[]"));

        //State modified, we must refresh the report
        return generateReport(request, actionID, true);
    }

    public ModelAndView replaceMeasures(HttpServletRequest request, HttpServletResponse response) throws Exception
    {
        // Code-behind for box.replaceMeasures(String columns[])
        saveCheckpoint(request);
        String actionID = getRollbackActionId(request);

        // Construct action details
        getUnifiedState(request).replaceMeasures(getEncodedStringParams(request, "f[]"));

        //State modified, we must refresh the report
        return generateReport(request, actionID, true);
    }

    /**
     * A chart keeps a single group: all groups are cleared and the new one goes in at position 0.
     */
    public ModelAndView setGroup(HttpServletRequest request, HttpServletResponse response) throws Exception
    {
        // Code-behind for box.setGroupNthElem(int index, String group)
        saveCheckpoint(request);
        String actionID = getRollbackActionId(request);

        // Construct action details
        getUnifiedState(request).clearGroups();
        getUnifiedState(request).insertGroup(getEncodedStringParam(request, "g"), 0);

        //State modified, we must refresh the report
        return generateReport(request, actionID, true);
    }

    public ModelAndView removeGroup(HttpServletRequest request, HttpServletResponse response) throws Exception
    {
        // Code-behind for box.removeGroup()
        saveCheckpoint(request);
        String actionID = getRollbackActionId(request);

        // Construct action details
        getUnifiedState(request).removeGroup();

        //State modified, we must refresh the report
        return generateReport(request, actionID, true);
    }

    /**
     * The group is removed before the field from "fs" is inserted as a measure. "to" is read as a
     * plain int, unlike the other measure indexes, which go through getFullMeasureIndex.
     */
    public ModelAndView switchToMeasure(HttpServletRequest request, HttpServletResponse response) throws Exception
    {
        // Code-behind for box.switchToMeasure(int to, String measure)
        saveCheckpoint(request);
        String actionID = getRollbackActionId(request);

        String thisField = getEncodedStringParam(request, "fs");

        getUnifiedState(request).removeGroup();
        getUnifiedState(request).insertMeasure(getIntParam(request, "to"),thisField);

        //State modified, we must refresh the report
        return generateReport(request, actionID, true);
    }

    /**
     * The measure at "from" is removed first. Then the groups are cleared, so "g" becomes the only
     * group.
     */
    public ModelAndView switchToGroup(HttpServletRequest request, HttpServletResponse response) throws Exception
    {
        // Code-behind for box.switchToGroup(String group, int from)
        saveCheckpoint(request);
        String actionID = getRollbackActionId(request);

        getEncodedStringParam(request, "fs");

        getUnifiedState(request).removeMeasure(getFullMeasureIndex(request, "from"));
        getUnifiedState(request).clearGroups();
        getUnifiedState(request).insertGroup(getEncodedStringParam(request, "g"), 0);

        //State modified, we must refresh the report
        return generateReport(request, actionID, true);
    }

    /**
     * The type string "t" is passed through without decoding, unlike titles and labels.
     */
    public ModelAndView changeType(HttpServletRequest request, HttpServletResponse response) throws Exception
    {
        // Code-behind for chartState.changeType(ChartType type)
        saveCheckpoint(request);
        String actionID = getRollbackActionId(request);

        // Construct action details
        getUnifiedState(request).getChartState().changeType(getStringParam(request, "t"));

        //State modified, we must refresh the report
        return generateReport(request, actionID, true);
    }

    public ModelAndView toggleChartOrientation(HttpServletRequest request, HttpServletResponse response) throws Exception
    {
        // Code-behind for chartState.toggleChartOrientation
        saveCheckpoint(request);
        String actionID = getRollbackActionId(request);

        // Construct action details
        getUnifiedState(request).getChartState().toggleChartOrientation();

        //State modified, we must refresh the report
        return generateReport(request, actionID, true);
    }

    public ModelAndView removeMeasure(HttpServletRequest request, HttpServletResponse response) throws Exception
    {
        // Code-behind for box.removeMeasureNthElem(int index);
        saveCheckpoint(request);
        String actionID = getRollbackActionId(request);

        // Construct action details
        getUnifiedState(request).removeMeasure(getFullMeasureIndex(request, "i"));

        //State modified, we must refresh the report
        return generateReport(request, actionID, true);
    }

    public ModelAndView removeLastMeasure(HttpServletRequest request, HttpServletResponse response) throws Exception
    {
        // Code-behind for box.removeLastMeasure()
        saveCheckpoint(request);
        String actionID = getRollbackActionId(request);

        // Construct action details
        getUnifiedState(request).removeLastMeasure();

        //State modified, we must refresh the report
        return generateReport(request, actionID, true);
    }

    /**
     * Both indexes are converted through getFullMeasureIndex before the move.
     */
    public ModelAndView moveMeasure(HttpServletRequest request, HttpServletResponse response) throws Exception
    {
        // Code-behind for box.moveMeasure(int from, int to);
        saveCheckpoint(request);
        String actionID = getRollbackActionId(request);

        // Construct action details
        getUnifiedState(request).moveMeasure(getFullMeasureIndex(request, "f"), getFullMeasureIndex(request, "t"));

        //State modified, we must refresh the report
        return generateReport(request, actionID, true);
    }

    public ModelAndView setMeasureMask(HttpServletRequest request, HttpServletResponse response) throws Exception
    {
        // Code-behind for box.setMeasureMask(String mask, int index)
        saveCheckpoint(request);
        String actionID = getRollbackActionId(request);

        // Construct action details
        getUnifiedState(request).setMask(getEncodedStringParam(request, "m"), getFullMeasureIndex(request, "i"));

        //State modified, we must refresh the report
        return generateReport(request, actionID, true);
    }

    public ModelAndView setSummaryFunction(HttpServletRequest request, HttpServletResponse response) throws Exception
    {
        // Code-behind for box.setMeasureFunction( mBladeIndex - 1, mItemIndex );
        saveCheckpoint(request);
        String actionID = getRollbackActionId(request);

        // Construct action details
        getUnifiedState(request).setMeasureFunction(getStringParam(request, "f"), getFullMeasureIndex(request, "i"));

        //State modified, we must refresh the report
        return generateReport(request, actionID, true);
    }

    /**
     * The function is set before the mask, and both use the same index from "i".
     */
    public ModelAndView setSummaryFunctionAndMeasureMask(HttpServletRequest request, HttpServletResponse response) throws Exception
    {
        // Code-behind for box.setMeasureFunction( mBladeIndex - 1, mItemIndex );
        saveCheckpoint(request);
        String actionID = getRollbackActionId(request);

        // Construct action details
        getUnifiedState(request).setMeasureFunction(getStringParam(request, "f"), getFullMeasureIndex(request, "i"));
        getUnifiedState(request).setMask(getEncodedStringParam(request, "m"), getFullMeasureIndex(request, "i"));

        //State modified, we must refresh the report
        return generateReport(request, actionID, true);
    }

    /**
     * Width and height are stored as sent, without the minimum check that zoomChart applies.
     */
    public ModelAndView resizeChart(HttpServletRequest request, HttpServletResponse response) throws Exception
    {
        // Code-behind for changing chart width and height
        saveCheckpoint(request);
        String actionID = getRollbackActionId(request);

        // Construct action details
        getUnifiedState(request).getChartState().setChartWidth(getIntParam(request, "w"));
        getUnifiedState(request).getChartState().setChartHeight(getIntParam(request, "h"));

        //State modified, we must refresh the report
        return generateReport(request, actionID, true);
    }

    /**
     * The zoom "z" is added to both dimensions, and a negative value shrinks the chart. Both
     * change only if each result stays above MIN_CHART_DIMENSION. For example, a 300x200 chart
     * with z=-50 becomes 250x150. With z=-170 the height would be exactly 30, so neither dimension
     * changes.
     */
    public ModelAndView zoomChart(HttpServletRequest request, HttpServletResponse response) throws Exception
    {
        // Code-behind for changing chart width and height
        saveCheckpoint(request);
        String actionID = getRollbackActionId(request);

        int zoom = getIntParam(request, "z");
        int chartWidth = getUnifiedState(request).getChartState().getChartWidth();
        int chartHeight = getUnifiedState(request).getChartState().getChartHeight();
        if (chartWidth + zoom > MIN_CHART_DIMENSION && chartHeight + zoom > MIN_CHART_DIMENSION)
        {
            // Construct action details
            getUnifiedState(request).getChartState().setChartWidth(chartWidth + zoom);
            getUnifiedState(request).getChartState().setChartHeight(chartHeight + zoom);
        }

        //State modified, we must refresh the report
        return generateReport(request, actionID, true);
    }

    /**
     * The offsets from "x" and "y" replace the current offsets rather than being added to them.
     */
    public ModelAndView moveChart(HttpServletRequest request, HttpServletResponse response) throws Exception
    {
        // Code-behind for changing chart positioning
        saveCheckpoint(request);
        String actionID = getRollbackActionId(request);

        // Construct action details
        getUnifiedState(request).getChartState().setOffsetX(getIntParam(request, "x"));
        getUnifiedState(request).getChartState().setOffsetY(getIntParam(request, "y"));

        //State modified, we must refresh the report
        return generateReport(request, actionID, true);
    }

    public ModelAndView setChartTitle(HttpServletRequest request, HttpServletResponse response) throws Exception
    {
        // Code-behind for setting chart title
        saveCheckpoint(request);
        String actionID = getRollbackActionId(request);

        // Construct action details
        getUnifiedState(request).getChartState().setChartTitle(getEncodedStringParam(request, "t"));

        //State modified, we must refresh the report
        return generateReport(request, actionID, true);
    }

    /**
     * The legend index "i" is a plain int, and the label "l" is decoded.
     */
    public ModelAndView setLegendLabel(HttpServletRequest request, HttpServletResponse response) throws Exception
    {
        // Code-behind for setting legend label
        saveCheckpoint(request);
        String actionID = getRollbackActionId(request);

        // Construct action details
        getUnifiedState(request).getChartState().setUserLegendLabel(getIntParam(request, "i"), getEncodedStringParam(request, "l"));

        //State modified, we must refresh the report
        return generateReport(request, actionID, true);
    }

    /**
     * Each toggle flips the current setting, so sending the same action twice restores the
     * previous display.
     */
    public ModelAndView toggleLegend(HttpServletRequest request, HttpServletResponse response) throws Exception
    {
        // Code-behind for toggling legend
        saveCheckpoint(request);
        String actionID = getRollbackActionId(request);

        // Construct action details
        getUnifiedState(request).getChartState().toggleLegendDisplay();

        //State modified, we must refresh the report
        return generateReport(request, actionID, true);
    }

    public ModelAndView toggleXAxisLabel(HttpServletRequest request, HttpServletResponse response) throws Exception
    {
        // Code-behind for toggling x-axis label
        saveCheckpoint(request);
        String actionID = getRollbackActionId(request);

        // Construct action details
        getUnifiedState(request).getChartState().toggleDisplayXAxisLabel();

        //State modified, we must refresh the report
        return generateReport(request, actionID, true);
    }

    public ModelAndView toggleYAxisLabel(HttpServletRequest request, HttpServletResponse response) throws Exception
    {
        // Code-behind for toggling y-axis label
        saveCheckpoint(request);
        String actionID = getRollbackActionId(request);

        // Construct action details
        getUnifiedState(request).getChartState().toggleDisplayYAxisLabel();

        //State modified, we must refresh the report
        return generateReport(request, actionID, true);
    }

    public ModelAndView toggle3D(HttpServletRequest request, HttpServletResponse response) throws Exception
    {
        // Code-behind for toggling 3D
        saveCheckpoint(request);
        String actionID = getRollbackActionId(request);

        // Construct action details
        getUnifiedState(request).getChartState().toggle3D();

        //State modified, we must refresh the report
        return generateReport(request, actionID, true);
    }

    public ModelAndView toggleStack(HttpServletRequest request, HttpServletResponse response) throws Exception
    {
        // Code-behind for toggling Stack
        saveCheckpoint(request);
        String actionID = getRollbackActionId(request);

        // Construct action details
        getUnifiedState(request).getChartState().toggleStack();

        //State modified, we must refresh the report
        return generateReport(request, actionID, true);
    }

    public ModelAndView togglePoints(HttpServletRequest request, HttpServletResponse response) throws Exception
    {
        // Code-behind for toggling points
        saveCheckpoint(request);
        String actionID = getRollbackActionId(request);

        // Construct action details
        getUnifiedState(request).getChartState().togglePoints();

        //State modified, we must refresh the report
        return generateReport(request, actionID, true);
    }

    public ModelAndView toggleLines(HttpServletRequest request, HttpServletResponse response) throws Exception
    {
        // Code-behind for toggling lines
        saveCheckpoint(request);
        String actionID = getRollbackActionId(request);

        // Construct action details
        getUnifiedState(request).getChartState().toggleLines();

        //State modified, we must refresh the report
        return generateReport(request, actionID, true);
    }

    public ModelAndView toggleGradient(HttpServletRequest request, HttpServletResponse response) throws Exception
    {
        // Code-behind for toggling gradient
        saveCheckpoint(request);
        String actionID = getRollbackActionId(request);

        // Construct action details
        getUnifiedState(request).getChartState().toggleGradient();

        //State modified, we must refresh the report
        return generateReport(request, actionID, true);
    }

    public ModelAndView toggleBackground(HttpServletRequest request, HttpServletResponse response) throws Exception
    {
        // Code-behind for toggling background
        saveCheckpoint(request);
        String actionID = getRollbackActionId(request);

        // Construct action details
        getUnifiedState(request).getChartState().toggleBackground();

        //State modified, we must refresh the report
        return generateReport(request, actionID, true);
    }
}
