/*
 * Server-side handler for the intelligent chart's ajax actions, built on the crosstab ajax
 * controller. Each overridden axis action (move, insert, hide, switch a group) first inspects the
 * current state and records what must happen to level expansion as request attributes, then calls
 * the inherited action. generateReport reads those attributes in a fixed order, expands or
 * collapses levels in the crosstab state through IntelligentChartUtils, applies time-series and
 * dual-level pie defaults, and then lets the inherited report generation build the model. For
 * non-OLAP data, only the first level of each dimension on an axis counts as a chart level, and
 * expansion runs up to the selected one. updateChartState copies a client JSON chart state into
 * the server state and re-derives expansion from the client's selected levels.
 */
package com.brirenex.ji.adhoc.action;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.brirenex.commons.formula.Field;
import com.brirenex.ji.adhoc.AdhocQueryDimension;
import com.brirenex.ji.adhoc.AdhocQueryLevel;
import com.brirenex.ji.adhoc.AdhocUnifiedState;
import com.brirenex.ji.adhoc.CrosstabStateDelegate;
import com.brirenex.ji.adhoc.IntelligentChartStateDelegate;
import com.brirenex.ji.adhoc.IntelligentChartViewModel;
import com.brirenex.ji.adhoc.strategy.AdhocDataStrategy;
import com.brirenex.ji.adhoc.util.IntelligentChartUtils;

import java.io.StringReader;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;
import org.springframework.web.servlet.ModelAndView;

/**
 * The constants below are request attribute keys. They carry decisions from the action overrides
 * to generateReport within one request, so they must be set before the inherited action runs.
 */
public class AdhocIntelligentChartAjaxController extends AdhocCrosstabBaseAjaxController {

    /**
     * When TRUE, generateReport expands every non-OLAP first level on both axes, up to the last
     * one that is already expanded.
     */
    public final static String ADJUST_LEVELS_EXPANSION = "adjustLevelsExpansion";
    /**
     * When TRUE, generateReport collapses first levels on one axis from a start position onward.
     * It requires IS_ROWS_AXIS and the position attribute, or generateReport throws
     * IllegalStateException.
     */
    public final static String COLLAPSE_LEVELS_NON_OLAP = "collapseLevelsNonOlap";
    /**
     * Holds an Integer start position for the non-OLAP collapse. It is only ever set to 0 here, so
     * the collapse always covers every dimension of the axis.
     */
    public final static String COLLAPSE_LEVELS_NON_OLAP_POSITION = COLLAPSE_LEVELS_NON_OLAP + "Position";
    /**
     * Boolean axis flag read by both the non-OLAP and the OLAP collapse paths; for both, true
     * means the rows axis.
     */
    public final static String IS_ROWS_AXIS = "isRowsAxis";
    /**
     * Holds the first rows-selected AdhocQueryLevel captured before the state changes, so that
     * generateReport can restore the selection afterwards.
     */
    public final static String ROWS_SELECTED_LEVEL = "rowsSelectedLevels";
    /**
     * The columns counterpart of ROWS_SELECTED_LEVEL. It is also captured before the change and
     * restored in generateReport.
     */
    public final static String COLUMNS_SELECTED_LEVEL = "columnsSelectedLevels";
    /**
     * Original name of a removed level. generateReport collapses any first level with that
     * original name on either axis.
     */
    public final static String REMOVED_LEVEL_NAME = "removedLevelName";
    /**
     * OLAP collapse flag. It is acted on only when DIMENSION_NAME and IS_ROWS_AXIS are also
     * present.
     */
    public final static String COLLAPSE_LEVELS_OLAP = "collapseLevelsOlap";
    public final static String DIMENSION_NAME = "dimensionName";
    /**
     * When TRUE, updateViewModel marks the resulting view model as not needing a redraw.
     */
    public final static String DO_NOT_REDRAW = "doNotRedraw";

    @Override
    public ModelAndView moveDimension(HttpServletRequest req, HttpServletResponse res) throws Exception {
        // The dimension's axis is decided by looking it up in the row dimensions; a name not found
        // there is treated as a column dimension. The preparation reads the state before the
        // inherited move changes it.
        String dimensionName = getRequiredEncodedStringParam(req, "dim");
        boolean isRows = hasDimension(this.getCrosstabState(req).getRowDimensions(), dimensionName);
        prepareLevelsForMoveNonOlap(req, dimensionName, isRows);
        return super.moveDimension(req, res);
    }

    /**
     * Linear scan comparing dimension names with equals; returns false for an empty list.
     */
    private boolean hasDimension(List<AdhocQueryDimension> dimensions, String dimensionName) {
        for (AdhocQueryDimension dimension : dimensions) {
            if (dimension.getName().equals(dimensionName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Treats a move as a removal from the current axis (non-OLAP only). It flags a whole-axis
     * collapse if the moved dimension's first level is the only selected level. It snapshots the
     * first selected level of each axis so the selection can be restored, and it records the moved
     * dimension's first level as removed.
     */
    private void prepareLevelsForMoveNonOlap(HttpServletRequest req, String dimensionName, boolean isRows) throws Exception {
        AdhocDataStrategy strategy = this.getStrategy(req);
        if (!strategy.isOLAP()) {
            // getNonOlapLevel throws IllegalStateException if the dimension is not on the given
            // axis, so a mismatched axis flag stops the action before the inherited move runs.
            setupNonOlapLevelsCollapsingOnRemove(req, isRows, getNonOlapLevel(req, dimensionName, isRows).getName());
            req.setAttribute(ADJUST_LEVELS_EXPANSION, Boolean.TRUE);
            AdhocUnifiedState unifiedState = getUnifiedState(req);
            List<AdhocQueryLevel> rowsSelectedLevels = unifiedState.getIntelligentChartState().getRowsSelectedLevels();
            List<AdhocQueryLevel> columnsSelectedLevels = unifiedState.getIntelligentChartState().getColumnsSelectedLevels();
            // Only the first selected level is kept; an empty list leaves the attribute unset, and
            // generateReport then skips restoring that axis.
            if (!rowsSelectedLevels.isEmpty()) {
                req.setAttribute(ROWS_SELECTED_LEVEL, rowsSelectedLevels.get(0));
            }
            if (!columnsSelectedLevels.isEmpty()) {
                req.setAttribute(COLUMNS_SELECTED_LEVEL, columnsSelectedLevels.get(0));
            }
            CrosstabStateDelegate crosstabState = getCrosstabState(req);
            // Both axes are scanned. Because REMOVED_LEVEL_NAME holds a single value, a later
            // match overwrites an earlier one.
            for (AdhocQueryDimension dimension : crosstabState.getRowDimensions()) {
                if (dimension.getName().equals(dimensionName)) {
                    prepareLevelForRemoveNonOlap(req, dimension.getLevelsForSelectedHierarchy().get(0).getOriginalName());
                }
            }
            for (AdhocQueryDimension dimension : crosstabState.getColumnDimensions()) {
                if (dimension.getName().equals(dimensionName)) {
                    prepareLevelForRemoveNonOlap(req, dimension.getLevelsForSelectedHierarchy().get(0).getOriginalName());
                }
            }
        }
    }

    /**
     * Prepares level removal event to be processed and use by
     * {@link #generateReport(HttpServletRequest)}
     * <p/>
     * Sets attribute 'removedLevelName' in the request.
     *
     * @param req       HTTP request
     * @param levelName level name
     */
    public void prepareLevelForRemoveNonOlap(HttpServletRequest req, String levelName) {
        // Overwrites any previously recorded name; only one removed level per request is
        // processed.
        req.setAttribute(REMOVED_LEVEL_NAME, levelName);
    }

    /**
     * Returns the first level of the selected hierarchy for the named dimension on the given axis.
     * A dimension with no levels would fail at get(0).
     */
    private AdhocQueryLevel getNonOlapLevel(HttpServletRequest req, String dimensionName, boolean isRows) {
        List<AdhocQueryDimension> dimensions = getDimensions(req, isRows);
        for (AdhocQueryDimension dimension : dimensions) {
            if (dimension.getName().equals(dimensionName)) {
                // For non-OLAP data, the first level of the selected hierarchy is the one expanded
                // or collapsed.
                return dimension.getLevelsForSelectedHierarchy().get(0);
            }
        }
        throw new IllegalStateException("No dimension found for specified dimension name '" + dimensionName + "' " +
                "in " + (isRows ? "rows" : "columns") + " axis.");
    }

    @Override
    public ModelAndView moveRowGroup(HttpServletRequest req, HttpServletResponse res) throws Exception {
        // The position parameter "f" indexes the row dimensions; see
        // prepareLevelsForMoveWithinAxisNonOlap.
        prepareLevelsForMoveWithinAxisNonOlap(req, this.getCrosstabState(req).getRowDimensions(), true);
        return super.moveRowGroup(req, res);
    }

    @Override
    public ModelAndView moveColumnGroup(HttpServletRequest req, HttpServletResponse res) throws Exception {
        // Same as moveRowGroup, but the position indexes the column dimensions.
        prepareLevelsForMoveWithinAxisNonOlap(req, this.getCrosstabState(req).getColumnDimensions(), false);
        return super.moveColumnGroup(req, res);
    }

    private void prepareLevelsForMoveWithinAxisNonOlap(HttpServletRequest req, List<AdhocQueryDimension> dimensions, boolean isRows)
            throws Exception {
        AdhocDataStrategy strategy = this.getStrategy(req);
        if (!strategy.isOLAP()) {
            // Parameter "f" is the dimension's current position on the axis. Positions at or past
            // the list size are rejected with IllegalStateException before the state is touched.
            int dimensionPosition = getIntParam(req, "f");
            if (dimensionPosition >= dimensions.size()) {
                throw new IllegalStateException("Dimension position " + dimensionPosition + " is out of bounds.");
            }
            // Delegates to the cross-axis preparation: moving within an axis is handled like
            // removing the dimension from that axis and restoring the selection afterwards.
            prepareLevelsForMoveNonOlap(req, dimensions.get(dimensionPosition).getName(), isRows);
        }
    }

    @Override
    public ModelAndView insertDimensionInAxisWithChild(HttpServletRequest req, HttpServletResponse res) throws Exception {
        AdhocDataStrategy strategy = this.getStrategy(req);
        // Non-OLAP inserts always request expansion adjustment, and may also suppress the redraw.
        if (!strategy.isOLAP()) {
            req.setAttribute(ADJUST_LEVELS_EXPANSION, Boolean.TRUE);
            setRedrawOptionForNonOlapInsert(req);
        }
        return super.insertDimensionInAxisWithChild(req, res);
    }

    /**
     * Decides whether a non-OLAP insert can leave the chart unchanged. This applies only to a
     * non-measure field outside a dual-level pie. If the target axis has no selected level (grand
     * total), or the insert lands after the selected level, the levels shown at the selection do
     * not change and DO_NOT_REDRAW is set.
     */
    private void setRedrawOptionForNonOlapInsert(HttpServletRequest req) {
        AdhocUnifiedState unifiedState = this.getUnifiedState(req);
        List<AdhocQueryLevel> rowsSelectedLevels = unifiedState.getIntelligentChartState().getRowsSelectedLevels();
        List<AdhocQueryLevel> columnsSelectedLevels = unifiedState.getIntelligentChartState().getColumnsSelectedLevels();
        String axis = this.getStringParam(req, "axis");
        // The client may send several names as "dim[]" or one as "dim". Only the first name
        // decides the field kind.
        String[] dim = req.getParameterMap().containsKey("dim[]") ? this.getRequiredEncodedStringParams(req, "dim[]") : new String[]{this.getRequiredEncodedStringParam(req, "dim")};
        Field.Kind fieldType = this.getFieldTypeForInsert(req, dim[0]);
        int pos = this.getIntParam(req, "pos");

        boolean isRowAxis = this.isRowAxis(axis, true);
        // Measure fields and dual-level pies leave DO_NOT_REDRAW unset, so those inserts always
        // redraw.
        if (fieldType != Field.Kind.MEASURE && (!IntelligentChartUtils.isDualLevelPie(unifiedState))) {
            if (isRowAxis && rowsSelectedLevels.isEmpty() ||
                    (!isRowAxis) && columnsSelectedLevels.isEmpty()) {
                req.setAttribute(DO_NOT_REDRAW, Boolean.TRUE);
            } else if (isRowAxis && insertedAfterSelected(unifiedState.getCrosstabState().getRowDimensions(),
                    rowsSelectedLevels.get(0),
                    pos)) {
                req.setAttribute(DO_NOT_REDRAW, Boolean.TRUE);
            } else if ((!isRowAxis) && insertedAfterSelected(unifiedState.getCrosstabState().getColumnDimensions(),
                    columnsSelectedLevels.get(0),
                    pos)) {
                req.setAttribute(DO_NOT_REDRAW, Boolean.TRUE);
            }
        }
    }

    /**
     * Returns true when the insert position lies after the selected level. Position -1 returns
     * true directly. Example: dimensions [A, B, C] with B selected gives position 1; inserting at
     * 2 gives 1 < 2, true; inserting at 1 or 0 gives false. If the selected level is not on the
     * axis, its position equals the list size.
     */
    private boolean insertedAfterSelected(List<AdhocQueryDimension> dimensions,
                                          AdhocQueryLevel selectedLevel,
                                          int insertPosition) {
        if (insertPosition == -1) {
            return true;
        }
        int selectedLevelPosition = 0;
        for (AdhocQueryDimension dimension : dimensions) {
            // Levels are matched by original name on each dimension's first level; the count stops
            // at the first match.
            if (dimension.getLevelsForSelectedHierarchy().get(0).getOriginalName().equals(selectedLevel.getOriginalName())) {
                break;
            }
            selectedLevelPosition++;
        }
        return selectedLevelPosition < insertPosition;
    }

    @Override
    public ModelAndView hideColumnLevel(HttpServletRequest req, HttpServletResponse res) throws Exception {
        // The hide preparation and the redraw decision both read the state before the inherited
        // hide modifies it.
        prepareLevelsForHide(req, false);
        setRedrawOptionForNonOlapHide(req, false);
        return super.hideColumnLevel(req, res);
    }

    @Override
    public ModelAndView hideRowLevel(HttpServletRequest req, HttpServletResponse res) throws Exception {
        prepareLevelsForHide(req, true);
        setRedrawOptionForNonOlapHide(req, true);
        return super.hideRowLevel(req, res);
    }

    /**
     * Works like the insert decision, but for hiding a level. Parameter "f" names the group and
     * "level" names the level within it. Measure dimensions leave DO_NOT_REDRAW unset. An axis
     * without a selection, or a removal after the selected level, suppresses the redraw.
     */
    private void setRedrawOptionForNonOlapHide(HttpServletRequest req, boolean isRow) {
        AdhocUnifiedState unifiedState = this.getUnifiedState(req);
        List<AdhocQueryLevel> rowsSelectedLevels = unifiedState.getIntelligentChartState().getRowsSelectedLevels();
        List<AdhocQueryLevel> columnsSelectedLevels = unifiedState.getIntelligentChartState().getColumnsSelectedLevels();

        String dim = this.getEncodedStringParam(req, "f");

        String level = this.getEncodedStringParam(req, "level");

        AdhocQueryDimension qDim;

        if (isRow) {
            // The inherited group lookup is cast to AdhocQueryDimension; a null result would fail
            // at isMeasureDimension below.
            qDim = (AdhocQueryDimension) this.getCrosstabState(req).getRowGroup(dim);
        } else {
            qDim = (AdhocQueryDimension) this.getCrosstabState(req).getColumnGroup(dim);
        }

        if (!qDim.isMeasureDimension()) {
            if (isRow && rowsSelectedLevels.isEmpty() ||
                    (!isRow) && columnsSelectedLevels.isEmpty()) {
                req.setAttribute(DO_NOT_REDRAW, Boolean.TRUE);
            } else if (isRow && removedAfterSelected(unifiedState.getCrosstabState().getRowDimensions(),
                    rowsSelectedLevels.get(0),
                    qDim.getLevel(level))) {
                req.setAttribute(DO_NOT_REDRAW, Boolean.TRUE);
            } else if ((!isRow) && removedAfterSelected(unifiedState.getCrosstabState().getColumnDimensions(),
                    columnsSelectedLevels.get(0),
                    qDim.getLevel(level))) {
                req.setAttribute(DO_NOT_REDRAW, Boolean.TRUE);
            }
        }
    }

    /**
     * Compares the axis positions of the selected and the removed level by original name on each
     * dimension's first level. Example: dimensions [A, B, C] with selected A (0) and removed C (2)
     * give 0 < 2, true. A level that is not found gets position equal to the list size.
     */
    private boolean removedAfterSelected(List<AdhocQueryDimension> dimensions,
                                         AdhocQueryLevel selectedLevel,
                                         AdhocQueryLevel removedLevel) {

        int selectedLevelPosition = 0;
        for (AdhocQueryDimension dimension : dimensions) {
            if (dimension.getLevelsForSelectedHierarchy().get(0).getOriginalName()
                    .equals(selectedLevel.getOriginalName())) {
                break;
            }
            selectedLevelPosition++;
        }
        int removedLevelPosition = 0;
        for (AdhocQueryDimension dimension : dimensions) {
            if (dimension.getLevelsForSelectedHierarchy().get(0).getOriginalName()
                    .equals(removedLevel.getOriginalName())) {
                break;
            }
            removedLevelPosition++;
        }

        return selectedLevelPosition < removedLevelPosition;
    }


    /**
     * OLAP hides check whether the removed level is a selected one in dimension "f". Non-OLAP
     * hides flag a possible whole-axis collapse and record the level as removed.
     */
    private void prepareLevelsForHide(HttpServletRequest req, boolean isRows) throws Exception {
        AdhocDataStrategy strategy = this.getStrategy(req);
        String levelName = getEncodedStringParam(req, "level");
        if (strategy.isOLAP()) {
            String dimensionName = getEncodedStringParam(req, "f");
            prepareLevelForRemoveOlap(req, isRows, dimensionName, levelName);
        } else {
            setupNonOlapLevelsCollapsingOnRemove(req, isRows, levelName);
            prepareLevelForRemoveNonOlap(req, levelName);
        }
    }

    /**
     * Prepares level removal event to be processed and use by
     * {@link #generateReport(javax.servlet.http.HttpServletRequest)}.
     * <p/>
     * If the removed level is one of the selected levels on the axis, sets the
     * 'collapseLevelsOlap', 'dimensionName' and 'isRowsAxis' attributes in the request,
     * so that all the levels of the dimension get collapsed before report generation.
     *
     * @param req           HTTP request
     * @param isRowsAxis    defines the axis of the dimension
     * @param dimensionName dimension name
     * @param levelName     level name
     * @throws Exception a problem
     */
    private void prepareLevelForRemoveOlap(HttpServletRequest req,
                                           boolean isRowsAxis,
                                           String dimensionName,
                                           String levelName) throws Exception {
        // Both parameters are validated before any state is read; blank values throw
        // IllegalStateException.
        if (StringUtils.isBlank(dimensionName)) {
            throw new IllegalStateException("Dimension request parameter is not specified.");
        }
        if (StringUtils.isBlank(levelName)) {
            throw new IllegalStateException("Level request parameter is not specified.");
        }
        AdhocUnifiedState unifiedState = getUnifiedState(req);
        List<AdhocQueryLevel> selectedLevels;
        if (isRowsAxis) {
            selectedLevels = unifiedState.getIntelligentChartState().getRowsSelectedLevels();
        } else {
            selectedLevels = unifiedState.getIntelligentChartState().getColumnsSelectedLevels();
        }

        // check whether the removed level is a selected one
        for (AdhocQueryLevel selectedLevel: selectedLevels) {
            // A match requires both the level name and the owning dimension name. The OLAP
            // comparison uses getName, not the original name used in the non-OLAP paths.
            if (selectedLevel.getName().equals(levelName) &&
                    selectedLevel.getQueryDimension().getName().equals(dimensionName)) {
                req.setAttribute(COLLAPSE_LEVELS_OLAP, Boolean.TRUE);
                req.setAttribute(DIMENSION_NAME, dimensionName);
                req.setAttribute(IS_ROWS_AXIS, isRowsAxis);
            }
        }

    }

    @Override
    public ModelAndView switchToColumnGroup(HttpServletRequest req, HttpServletResponse res) throws Exception {
        // The index "i" is resolved on the rows axis, the axis the group leaves; switchToRowGroup
        // resolves it on columns.
        prepareLevelsForSwitch(req, true);
        return super.switchToColumnGroup(req, res);
    }

    @Override
    public ModelAndView switchToRowGroup(HttpServletRequest req, HttpServletResponse res) throws Exception {
        prepareLevelsForSwitch(req, false);
        return super.switchToRowGroup(req, res);
    }

    /**
     * Non-OLAP only: resolves the dimension at index "i" and uses its name as the level name for
     * the collapse check and the removal record. Out-of-range indexes throw IllegalStateException
     * from getNonOlapLevel.
     */
    private void prepareLevelsForSwitch(HttpServletRequest req, boolean isRows) throws Exception {
        AdhocDataStrategy strategy = this.getStrategy(req);
        if (!strategy.isOLAP()) {
            req.setAttribute(ADJUST_LEVELS_EXPANSION, Boolean.TRUE);
            int groupIndex = getIntParam(req, "i");
            String levelName = getNonOlapLevel(req, groupIndex, isRows);
            setupNonOlapLevelsCollapsingOnRemove(req, isRows, levelName);
            prepareLevelForRemoveNonOlap(req, levelName);
        }
    }

    /**
     * Adjusts levels expansion for ICC (intelligent chart component) chart state.
     * For non-OLAP connections on both axes all the levels up to the last
     * expanded one get expanded.
     *
     * @param req HTTP request
     * @throws Exception a problem
     */
    private void adjustLevelExpansion(HttpServletRequest req) throws Exception {
        // Runs for the rows axis first and then for the columns axis. OLAP strategies are left
        // unchanged here.
        CrosstabStateDelegate crosstabState = this.getUnifiedState(req).getCrosstabState();
        AdhocDataStrategy strategy = this.getStrategy(req);
        if (!strategy.isOLAP()) {
            adjustLevelExpansion(crosstabState, crosstabState.getRowDimensions(), strategy);
            adjustLevelExpansion(crosstabState, crosstabState.getColumnDimensions(), strategy);
        }
    }

    /**
     * Example: first levels A, B, C in axis order, with only B expanded. The last expanded level
     * is B, so A and B are expanded and the loop stops; C keeps its state. If no level is
     * expanded, nothing changes.
     */
    private void adjustLevelExpansion(CrosstabStateDelegate crosstabState,
                                      List<AdhocQueryDimension> dimensions,
                                      AdhocDataStrategy strategy) throws Exception {
        AdhocQueryLevel level = getLastExpandedLevelForNonOlap(dimensions);
        // expand every level up to and including the last expanded one
        if (level != null) {
            for (AdhocQueryDimension dimension : dimensions) {
                // Expansion happens before the name check, so the matching level itself is also
                // expanded.
                IntelligentChartUtils.expandCollapseLevel(strategy, crosstabState, dimension.getLevelsForSelectedHierarchy().get(0), true);
                if (dimension.getLevelsForSelectedHierarchy().get(0).getOriginalName()
                        .equals(level.getOriginalName())) {
                    break;
                }
            }
        }
    }

    /**
     * Scans all dimensions and keeps the last expanded first level in axis order. Returns null
     * when none is expanded.
     */
    private AdhocQueryLevel getLastExpandedLevelForNonOlap(List<AdhocQueryDimension> dimensions) {
        AdhocQueryLevel level = null;
        for (AdhocQueryDimension dimension : dimensions) {
            AdhocQueryLevel currentLevel = dimension.getLevelsForSelectedHierarchy().get(0);
            if (currentLevel.isExpanded()) {
                level = currentLevel;
            }
        }
        return level;
    }

    /**
     * Processes level remove events.
     * See description of {@link #prepareLevelForRemoveOlap(javax.servlet.http.HttpServletRequest, boolean, String, String)}
     * and {@link #prepareLevelForRemoveNonOlap(javax.servlet.http.HttpServletRequest, String)}
     * for detail explanation.
     *
     * @param req HTTP request
     * @throws Exception a problem
     */
    @Override
    protected ModelAndView generateReport(HttpServletRequest req) throws Exception {

        // ICC (intelligent chart component) specific events processor (remove level)
        Object removedLevelName = req.getAttribute(REMOVED_LEVEL_NAME);
        // Steps run in a fixed order: collapse the removed level, collapse whole axes, re-expand
        // up to the last expanded level, then restore the saved selections. Later steps override
        // earlier ones, so restoring a selection wins over the collapses.
        if (removedLevelName != null) {
            collapseRemovedLevelForNonOlap(req, (String) removedLevelName);
        }
        Object collapseLevelsNonOlap = req.getAttribute(COLLAPSE_LEVELS_NON_OLAP);
        // Attribute values are cast directly; they are expected to be the Boolean, Integer, String
        // and AdhocQueryLevel values set by the preparation methods.
        if (collapseLevelsNonOlap != null && (Boolean) collapseLevelsNonOlap) {
            Object isRowsAxis = req.getAttribute(IS_ROWS_AXIS);
            Object collapsePosition = req.getAttribute(COLLAPSE_LEVELS_NON_OLAP_POSITION);
            if (isRowsAxis == null) {
                throw new IllegalStateException("Attribute '" + IS_ROWS_AXIS + "' should be specified.");
            }
            if (collapsePosition == null) {
                throw new IllegalStateException("Attribute '" + COLLAPSE_LEVELS_NON_OLAP_POSITION + "' should be specified.");
            }
            collapseAllLevelsForNonOlap(req, (Boolean) isRowsAxis, (Integer) collapsePosition);
        }

        // ICC (intelligent chart component) specific events processor (remove level)
        Object collapseLevelsOlap = req.getAttribute(COLLAPSE_LEVELS_OLAP);
        if (collapseLevelsOlap != null && (Boolean) collapseLevelsOlap) {
            Object dimensionName = req.getAttribute(DIMENSION_NAME);
            Object isRowsAxis = req.getAttribute(IS_ROWS_AXIS);
            // If the dimension name or the axis flag is missing, the OLAP collapse is silently
            // skipped, unlike the non-OLAP branch, which throws.
            if (dimensionName != null && isRowsAxis != null) {
                collapseAllLevelsForOlap(req, (Boolean) isRowsAxis, (String) dimensionName);
            }
        }

        // ICC (intelligent chart component) specific events processor
        Object adjustLevelExpansion = req.getAttribute(ADJUST_LEVELS_EXPANSION);
        if (adjustLevelExpansion != null && (Boolean) adjustLevelExpansion) {
            adjustLevelExpansion(req);
        }

        // ICC (intelligent chart component) specific events processor (regain the level selection)
        Object rowsSelectedLevel = req.getAttribute(ROWS_SELECTED_LEVEL);
        // Restores the rows selection captured before the action; it is skipped if that level no
        // longer exists on the rows axis.
        if (rowsSelectedLevel != null) {
            selectNonOlapLevelIfExists(req, (AdhocQueryLevel) rowsSelectedLevel, true);
        }
        // ICC (intelligent chart component) specific events processor (regain the level selection)
        Object columnsSelectedLevel = req.getAttribute(COLUMNS_SELECTED_LEVEL);
        if (columnsSelectedLevel != null) {
            selectNonOlapLevelIfExists(req, (AdhocQueryLevel) columnsSelectedLevel, false);
        }

        // default expansion for time series on the first row dimension

        AdhocUnifiedState state = (AdhocUnifiedState) getState(req);
        // Time-series and heat-map time-series defaults apply only to non-OLAP data with a valid
        // configuration, and are always based on the first row dimension.
        boolean isTimeSeries = IntelligentChartUtils.isTimeSeries(state);
        boolean isTimeSeriesHeatMap = IntelligentChartUtils.isHeatMapTimeSeries(state);
        if ((isTimeSeries &&
                !getStrategy(req).isOLAP() &&
                IntelligentChartUtils.isCorrectTimeSeriesConfiguration(state)) ||
                (isTimeSeriesHeatMap &&
                        !getStrategy(req).isOLAP() &&
                        IntelligentChartUtils.isCorrectHeatMapTimeSeriesConfiguration(state))) {
            IntelligentChartUtils.adjustTimeSeriesExpansion(getStrategy(req), state,
                    getDimensions(req, true).get(0));
        }

        boolean isDualLevelPie = IntelligentChartUtils.isDualLevelPie(state);
        // Dual-level pie expansion is applied after the time-series step and receives all row
        // dimensions.
        if (isDualLevelPie && IntelligentChartUtils.isCorrectDualLevelPieConfiguration(state)) {
            IntelligentChartUtils.adjustDualLevelPieExpansion(getStrategy(req), state, getDimensions(req, true));
        }

        // The inherited report generation runs only after all expansion changes, and its result
        // then goes through the redraw check.
        return updateViewModel(req, super.generateReport(req));
    }

    /**
     * When DO_NOT_REDRAW is TRUE, clears the redraw flag on the "viewModel" entry. Any other model
     * type, or a missing entry, throws IllegalStateException. The class checked is the
     * view-package IntelligentChartViewModel, not the imported one.
     */
    private ModelAndView updateViewModel(HttpServletRequest req, ModelAndView modelAndView) {
        Object doNotRedraw = req.getAttribute(DO_NOT_REDRAW);
        if (doNotRedraw != null && (Boolean)doNotRedraw) {
            Object viewModel = modelAndView.getModel().get("viewModel");
            if (viewModel instanceof com.brirenex.ji.adhoc.view.IntelligentChartViewModel) {
                com.brirenex.ji.adhoc.view.IntelligentChartViewModel intelligentChartViewModel = (com.brirenex.ji.adhoc.view.IntelligentChartViewModel) viewModel;
                intelligentChartViewModel.setRedrawRequired(false);
            } else {
                throw new IllegalStateException("View model should be of " + com.brirenex.ji.adhoc.view.IntelligentChartViewModel.class.getName() + " type.");
            }
        }
        return modelAndView;
    }

    /**
     * Collapses every level of the selected hierarchy of each dimension with the given name on the
     * chosen axis, including non-visible ones.
     */
    private void collapseAllLevelsForOlap(HttpServletRequest req, boolean isRowsAxis, String dimensionName)
            throws Exception {
        CrosstabStateDelegate crosstabState = getCrosstabState(req);
        AdhocDataStrategy strategy = getStrategy(req);
        List<AdhocQueryDimension> dimensions = getDimensions(req, isRowsAxis);
        for (AdhocQueryDimension dimension: dimensions) {
            if (dimension.getName().equals(dimensionName)) {
                for (AdhocQueryLevel level: dimension.getLevelsForSelectedHierarchy()) {
                    IntelligentChartUtils.expandCollapseLevel(strategy, crosstabState, level, false);
                }
            }
        }
    }

    /**
     * Restores a non-OLAP selection if the level still exists on the axis. Example: first levels
     * A, B, C with B selected: A and B are expanded and C is collapsed. If the level is absent,
     * nothing changes.
     */
    private void selectNonOlapLevelIfExists(HttpServletRequest req, AdhocQueryLevel selectedLevel, boolean isRowsAxis) throws Exception {
        CrosstabStateDelegate crosstabState = getCrosstabState(req);
        AdhocDataStrategy strategy = getStrategy(req);
        List<AdhocQueryDimension> dimensions = getDimensions(req, isRowsAxis);
        boolean isSelectedLevelFound = false;
        for (AdhocQueryDimension dimension : dimensions) {
            if (dimension.getLevelsForSelectedHierarchy().get(0).getOriginalName().equals(selectedLevel.getOriginalName())) {
                isSelectedLevelFound = true;
            }
        }
        if (isSelectedLevelFound) {
            boolean doExpand = true;
            for (AdhocQueryDimension dimension : dimensions) {
                // Expansion happens before the match check, so the selected level itself stays
                // expanded and only the levels after it collapse. This call uses
                // getLevels().get(0), while the match uses the selected hierarchy.
                IntelligentChartUtils.expandCollapseLevel(strategy, crosstabState, dimension.getLevels().get(0), doExpand);
                if (dimension.getLevelsForSelectedHierarchy().get(0).getOriginalName().equals(selectedLevel.getOriginalName())) {
                    doExpand = false;
                }
            }
        }
    }

    /**
     * See {@link #prepareLevelForRemoveNonOlap(javax.servlet.http.HttpServletRequest, String)} description.
     *
     * @param req       HTTP request
     * @param levelName removed level name
     * @throws Exception a problem
     */
    private void collapseRemovedLevelForNonOlap(HttpServletRequest req, String levelName) throws Exception {
        // The removed name is searched on both axes, because a move or switch may already have
        // placed the level on the other axis.
        AdhocDataStrategy strategy = getStrategy(req);
        CrosstabStateDelegate crosstabState = getCrosstabState(req);
        collapseLevelIfFound(levelName, strategy, crosstabState, crosstabState.getRowDimensions());
        collapseLevelIfFound(levelName, strategy, crosstabState, crosstabState.getColumnDimensions());
    }

    /**
     * Collapses each dimension whose first level's original name equals the given name; several
     * matches are all collapsed.
     */
    private void collapseLevelIfFound(String levelName, AdhocDataStrategy strategy,
                                      CrosstabStateDelegate crosstabState, List<AdhocQueryDimension> dimensions) throws Exception {
        for (AdhocQueryDimension dimension : dimensions) {
            AdhocQueryLevel level = dimension.getLevelsForSelectedHierarchy().get(0);
            if (level.getOriginalName().equals(levelName)) {
                IntelligentChartUtils.expandCollapseLevel(strategy, crosstabState, level, false);
            }
        }
    }

    /**
     * Validates the index against the axis and returns the dimension's name, not a level name. A
     * negative index, or any index on an empty axis, throws IllegalStateException.
     */
    private String getNonOlapLevel(HttpServletRequest req, int dimensionIndex, boolean isRows) {
        List<AdhocQueryDimension> dimensions = getDimensions(req, isRows);
        if (dimensionIndex < dimensions.size() && dimensionIndex >= 0 && dimensions.size() != 0) {
            return dimensions.get(dimensionIndex).getName();
        } else {
            throw new IllegalStateException("There is no dimension in the state which was specified in the request by index " + dimensionIndex + ".");
        }
    }

    /**
     * If the removed level is the only selected level on the axis, marks all the levels
     * of the axis to be collapsed on server side before report generation.
     *
     * @param req        HTTP request
     * @param isRowsAxis defines the axis
     * @param levelName  removed level name
     * @throws Exception a problem
     */
    private void setupNonOlapLevelsCollapsingOnRemove(HttpServletRequest req, boolean isRowsAxis, String levelName) throws Exception {
        // Non-OLAP only. It flags a whole-axis collapse from position 0 only when exactly one
        // level is selected on the axis and that level is the one being removed. A blank level
        // name throws IllegalStateException, but only on non-OLAP strategies.
        AdhocDataStrategy strategy = this.getStrategy(req);
        AdhocUnifiedState unifiedState = getUnifiedState(req);
        if (!strategy.isOLAP()) {
            List<AdhocQueryLevel> selectedLevels;
            if (isRowsAxis) {
                selectedLevels = unifiedState.getIntelligentChartState().getRowsSelectedLevels();
            } else {
                selectedLevels = unifiedState.getIntelligentChartState().getColumnsSelectedLevels();
            }
            if (StringUtils.isBlank(levelName)) {
                throw new IllegalStateException("Level request parameter is not specified.");
            }
            if (selectedLevels.size() == 1 && selectedLevels.get(0).getOriginalName().equals(levelName)) {
                req.setAttribute(COLLAPSE_LEVELS_NON_OLAP, Boolean.TRUE);
                req.setAttribute(COLLAPSE_LEVELS_NON_OLAP_POSITION, 0);
                req.setAttribute(IS_ROWS_AXIS, isRowsAxis);
            }
        }
    }

    /**
     * Collapses the first level of each dimension at or after the given position. With position 0,
     * as set in this class, every dimension on the axis is collapsed.
     */
    private void collapseAllLevelsForNonOlap(HttpServletRequest req, boolean isRowsAxis, int position)
            throws Exception {
        CrosstabStateDelegate crosstabState = getCrosstabState(req);
        List<AdhocQueryDimension> dimensions = getDimensions(req, isRowsAxis);
        int currentPosition = 0;
        for (AdhocQueryDimension dimension : dimensions) {
            if (currentPosition >= position) {
                IntelligentChartUtils.expandCollapseLevel(getStrategy(req), crosstabState,
                        dimension.getLevelsForSelectedHierarchy().get(0), false);
            }
            currentPosition++;
        }
    }


    public ModelAndView updateChartState(HttpServletRequest req, HttpServletResponse res) throws Exception {
        // A checkpoint is saved before the chart state is changed.
        this.saveCheckpoint(req);
        String chartStateString = getEncodedStringParam(req, "chartState");
        ObjectMapper mapper = new ObjectMapper();
        // The JSON is read first into a HashMap and then converted to ChartState. Malformed JSON
        // makes the Jackson call throw before any server state is modified.
        Map chartStateMap = mapper.readValue(new StringReader(chartStateString), HashMap.class);
        IntelligentChartViewModel.ChartState clientChartState =
                mapper.convertValue(chartStateMap, IntelligentChartViewModel.ChartState.class);
        IntelligentChartStateDelegate intelligentChartState = this.getUnifiedState(req).getIntelligentChartState();
        AdhocDataStrategy strategy = this.getStrategy(req);
        mapClientStateToServerState(clientChartState, intelligentChartState, strategy);
        // Regenerates the report directly, so any request attributes set earlier in this request
        // are also processed.
        return this.generateReport(req);
    }

    /**
     * Copies each chart display property from the client state to the server state. It then
     * rebuilds level expansion from the client's selected levels, columns before rows, using the
     * OLAP or non-OLAP rules.
     */
    private void mapClientStateToServerState(IntelligentChartViewModel.ChartState clientState,
                                             IntelligentChartStateDelegate serverState,
                                             AdhocDataStrategy strategy) throws Exception {
        serverState.setTypeString(clientState.getChartType());
        serverState.setShowMeasureOnValueAxis(clientState.getShowMeasureOnValueAxis());
        serverState.setShowXAxisLabels(clientState.isShowXAxisLabels());
        serverState.setXAxisStep(clientState.getXAxisStep());
        serverState.setShowYAxisLabels(clientState.isShowYAxisLabels());
        serverState.setYAxisStep(clientState.getYAxisStep());
        serverState.setLabelOffset(clientState.getLabelOffset());
        serverState.setXAxisRotation(clientState.getXAxisRotation());
        serverState.setRotateAllLevels(clientState.isRotateAllLevels());
        serverState.setYAxisRotation(clientState.getYAxisRotation());
        serverState.setThousandSeparator(clientState.getThousandSeparator());
        serverState.setDecimalPoint(clientState.getDecimalPoint());
        serverState.setInvertedAxis(clientState.isInvertedAxis());
        serverState.setShowDataPoints(clientState.getShowDataPoints());
        serverState.setShowLabels(clientState.isShowLabels());
        serverState.setRotation(clientState.getRotation());
        serverState.setAlignment(clientState.getAlignment());
        serverState.setSingleAxisComboChart(clientState.isSingleAxisComboChart());
        serverState.setDonnutInnerSize(clientState.getDonnutInnerSize());
        serverState.setLegend(clientState.getLegend());
        serverState.setLegendBorder(clientState.isLegendBorder());
        serverState.setShowSingleMeasuresLabels(clientState.isShowSingleMeasuresLabels());
        serverState.setAutoScaleFonts(clientState.isAutoScaleFonts());
        serverState.setGaugesMinValue(clientState.getGaugesMinValue());
        serverState.setGaugesMaxValue(clientState.getGaugesMaxValue());
        serverState.setColor1Stop(clientState.getColor1Stop());
        serverState.setColor2Stop(clientState.getColor2Stop());
        serverState.setColor3Stop(clientState.getColor3Stop());

        // auto-expand levels
        CrosstabStateDelegate crosstabState = serverState.getUnifiedState().getCrosstabState();
        if (strategy.isOLAP()) {
            updateOlapLevelsExpansion(clientState.getColumnsSelectedLevels(), crosstabState.getColumnDimensions(), crosstabState, strategy);
            updateOlapLevelsExpansion(clientState.getRowsSelectedLevels(), crosstabState.getRowDimensions(), crosstabState, strategy);
        } else {
            updateNonOlapLevelsExpansion(clientState.getColumnsSelectedLevels(), crosstabState.getColumnDimensions(), crosstabState, strategy);
            updateNonOlapLevelsExpansion(clientState.getRowsSelectedLevels(), crosstabState.getRowDimensions(), crosstabState, strategy);
        }
    }

    /**
     * OLAP rule: client levels correspond, in order, to the non-measure dimensions, and each must
     * name the same dimension or IllegalStateException is thrown. Visible levels are expanded up
     * to and including the selected one and collapsed after it. Example: Year, Quarter, Month with
     * Quarter selected: Year and Quarter expand, Month collapses. Hidden levels are left as they
     * are.
     */
    private void updateOlapLevelsExpansion(List<IntelligentChartViewModel.Level> selectedLevels,
                                           List<AdhocQueryDimension> dimensions,
                                           CrosstabStateDelegate crosstabState,
                                           AdhocDataStrategy strategy) throws Exception {
        checkForConsistency(selectedLevels, dimensions);
        int dimensionIndex = 0;
        for (AdhocQueryDimension dimension : dimensions) {
            if (!isMeasureDimension(dimension)) {
                IntelligentChartViewModel.Level selectedLevel = selectedLevels.get(dimensionIndex);
                if (!dimension.getName().equals(selectedLevel.getDimension())) {
                    throw new IllegalStateException("Server side and client side are not synchronized");
                }
                boolean isSelectedLevelReached = false;
                for (AdhocQueryLevel level : dimension.getLevelsForSelectedHierarchy()) {
                    if (level.isVisible()) {
                        // doExpand is computed before the match test, which is why the selected
                        // level itself is expanded.
                        boolean doExpand = !isSelectedLevelReached;
                        if (!isSelectedLevelReached && level.getOriginalName().equals(selectedLevel.getName())) {
                            isSelectedLevelReached = true;
                        }
                        IntelligentChartUtils.expandCollapseLevel(strategy, crosstabState, level, doExpand);
                    }
                }
                dimensionIndex++;
            }
        }
    }

    /**
     * Throws when the number of client selected levels differs from the number of non-measure
     * dimensions, so the indexed access in updateOlapLevelsExpansion stays within bounds.
     */
    private void checkForConsistency(List<IntelligentChartViewModel.Level> selectedLevels,
                                     List<AdhocQueryDimension> dimensions) {
        int dimensionsCount = 0;
        for (AdhocQueryDimension dimension : dimensions) {
            if (!isMeasureDimension(dimension)) {
                dimensionsCount++;
            }
        }
        if (selectedLevels.size() != dimensionsCount) {
            throw new IllegalStateException("" +
                    "Client and server states are not synchronized. " +
                    "Number of OLAP dimensions should be the same on the client and on the server.");
        }
    }

    /**
     * Non-OLAP rule: more than one selected level throws. An empty list means grand total, and the
     * first level of every non-measure dimension is collapsed. With one selected level, each
     * dimension up to and including its position is expanded and the rest are collapsed. Example:
     * selected at 1 in [A, B, C] expands A and B and collapses C.
     */
    private void updateNonOlapLevelsExpansion(List<IntelligentChartViewModel.Level> selectedLevels,
                                              List<AdhocQueryDimension> dimensions,
                                              CrosstabStateDelegate crosstabState,
                                              AdhocDataStrategy strategy) throws Exception {
        if (selectedLevels.size() > 1) {
            throw new IllegalStateException("For non-OLAP selected levels list should be empty (grand total) or " +
                    "contain exactly one level.");
        }
        if (selectedLevels.size() == 0) { // grand total
            for (AdhocQueryDimension dimension : dimensions) {
                if (!isMeasureDimension(dimension)) {
                    IntelligentChartUtils.expandCollapseLevel(strategy, crosstabState, dimension.getLevelsForSelectedHierarchy().get(0), false);
                }
            }
        } else { // one level is selected
            int selectedLevelPosition = getNonOlapSelectedLevelPosition(dimensions, selectedLevels.get(0));
            int nonMeasureDimensionIndex = 0;
            for (AdhocQueryDimension dimension : dimensions) {
                IntelligentChartUtils.expandCollapseLevel(strategy, crosstabState,
                        dimension.getLevelsForSelectedHierarchy().get(0),
                        nonMeasureDimensionIndex <= selectedLevelPosition);
                // The counter advances for every dimension, Measures included, matching the
                // positions counted by getNonOlapSelectedLevelPosition.
                nonMeasureDimensionIndex++;
            }
        }
    }

    /**
     * Returns the index of the first dimension whose first level's name (not original name) equals
     * the client level name. Throws IllegalStateException if there is none.
     */
    private int getNonOlapSelectedLevelPosition(List<AdhocQueryDimension> dimensions, IntelligentChartViewModel.Level selectedLevel) {
        int position = 0;
        for (AdhocQueryDimension dimension : dimensions) {
            if (dimension.getLevelsForSelectedHierarchy().get(0).getName().equals(selectedLevel.getName())) {
                return position;
            }
            position++;
        }
        throw new IllegalStateException("Selected level not found");
    }

    private boolean isMeasureDimension(AdhocQueryDimension dimension) {
        // A measure dimension is recognised only by the exact name "Measures".
        return "Measures".equals(dimension.getName());
    }

    /**
     * Returns the live dimension list of the chosen axis from the unified crosstab state.
     */
    private List<AdhocQueryDimension> getDimensions(HttpServletRequest req, boolean isRows) {
        List<AdhocQueryDimension> dimensions;
        if (isRows) {
            dimensions = this.getUnifiedState(req).getCrosstabState().getRowDimensions();
        } else {
            dimensions = this.getUnifiedState(req).getCrosstabState().getColumnDimensions();
        }
        return dimensions;
    }

    private JSONObject createStatus(String status) throws JSONException {
        // Builds a JSON object with a single "status" entry.
        return (new JSONObject()).put("status", status);
    }

    /*
    * The chart is not redrawn on saving.
    * */
    @Override
    public ModelAndView save(HttpServletRequest req, HttpServletResponse res) throws Exception {
        // The flag takes effect only when this request's response is built through updateViewModel
        // in generateReport.
        req.setAttribute(DO_NOT_REDRAW, Boolean.TRUE);
        return super.save(req, res);
    }

    /*
    * The chart is not redrawn on toggling the title bar.
    * */
    @Override
    public ModelAndView toggleTitleBar(HttpServletRequest req, HttpServletResponse res) throws Exception {
        // Same as save: marks the response as not needing a chart redraw before delegating.
        req.setAttribute(DO_NOT_REDRAW, Boolean.TRUE);
        return super.toggleTitleBar(req, res);
    }

    /*
    * The chart is not redrawn on setting the report title.
    * */
    @Override
    public ModelAndView setTitle(HttpServletRequest req, HttpServletResponse res) throws Exception {
        // Same as save: a title change sets DO_NOT_REDRAW before the inherited action runs.
        req.setAttribute(DO_NOT_REDRAW, Boolean.TRUE);
        return super.setTitle(req, res);
    }

}
