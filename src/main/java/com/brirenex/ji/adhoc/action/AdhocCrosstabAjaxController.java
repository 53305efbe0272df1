/*
 * Handles the crosstab-specific ajax actions of the ad hoc editor, working on editor state held in
 * the HTTP session. Most actions that change the layout follow one pattern: save a checkpoint,
 * read the rollback action id, change the crosstab state, unified state or data strategy, then
 * call generateReport(req, actionID, true) to render the result. The drill-through actions do not
 * change the live editor state. One builds a filtered table-mode clone of it and the other builds
 * an OLAP drill-through result set saved as a temporary report unit. Both store their results in
 * the session. Audit event properties are also refined after the base class has added them.
 */
package com.brirenex.ji.adhoc.action;

import com.brirenex.commons.datarator.WorkingDataSet;
import com.brirenex.commons.dataset.expr.Expression;
import com.brirenex.commons.dataset.expr.ExpressionEvaluator;
import com.brirenex.commons.dimengine.DimensionDataSet;
import com.brirenex.commons.dimengine.Olap4jTreeNode;
import com.brirenex.commons.dimengine.PathExpressionMapper;
import com.brirenex.commons.dimengine.TreePath;
import com.brirenex.commons.query.AxisName;
import com.brirenex.commons.util.Olap4jCellUtil;
import com.brirenex.ji.adhoc.history.UndoManager;
import com.brirenex.jasperserver.api.logging.audit.context.AuditContext;
import com.brirenex.jasperserver.api.logging.audit.domain.AuditEvent;
import com.brirenex.jasperserver.api.logging.audit.domain.AuditEventProperty;
import com.brirenex.jasperserver.api.metadata.common.domain.ResourceContainer;
import com.brirenex.jasperserver.api.metadata.jasperreports.domain.ReportUnit;
import com.brirenex.jasperserver.api.metadata.user.domain.Tenant;
import com.brirenex.ji.adhoc.AdhocColumn;
import com.brirenex.ji.adhoc.AdhocGroup;
import com.brirenex.ji.adhoc.AdhocQueryDimension;
import com.brirenex.ji.adhoc.AdhocQueryLevel;
import com.brirenex.ji.adhoc.AdhocUnifiedState;
import com.brirenex.ji.adhoc.CrosstabSortingState;
import com.brirenex.ji.adhoc.presenter.InteractiveCrosstabEngine;
import com.brirenex.ji.adhoc.query.CompiledQuery;
import com.brirenex.ji.adhoc.strategy.AdhocDataStrategy;
import com.brirenex.ji.adhoc.strategy.SubFilter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;
import org.springframework.security.access.AccessDeniedException;
import org.springframework.web.servlet.ModelAndView;

/**
 * This class handles the ad hoc editor ajax calls that are specific to a crosstab
 *
 */
public class AdhocCrosstabAjaxController extends AdhocCrosstabBaseAjaxController {
    /**
     * Request parameter holding the drill-through filter JSON
     */
    public static final String DRILL_THROUGH_FILTER_EXPRESSION = "drillThroughAdhocFilter";

    /**
     * Compared against the "axis" request parameter by the sorting actions:
     * headerSortControlClicked treats only "column" as the column axis, while
     * headerMeasureSortControlClicked treats only "row" as the row axis and everything else as
     * column.
     */
    public static final String ROW_AXIS = "row";
    public static final String COLUMN_AXIS = "column";

    /**
     * Re-renders the current state without saving a checkpoint or passing a rollback action id.
     */
    public ModelAndView test(HttpServletRequest req, HttpServletResponse res) throws Exception {
		return generateReport(req);
	}

    /**
     * Requires an InteractiveCrosstabEngine already stored in the session under the name from
     * getInteractiveEngineAttributeName(). The view name is taken from that engine's view model,
     * and the model itself is exposed under the key "viewModel".
     */
    public ModelAndView getReportPage(HttpServletRequest req, HttpServletResponse res) throws Exception {
        String iEngineAttrName = getInteractiveEngineAttributeName();
        InteractiveCrosstabEngine iEngine = (InteractiveCrosstabEngine) getSessionAttribute(iEngineAttrName, req);
        return new ModelAndView(iEngine.getCrosstabViewModel().getReportPage(), "viewModel", iEngine.getCrosstabViewModel());
    }

    /**
     * Flips the engine's view context: "DESIGNER" becomes "DEMO", and any other value, including
     * "DEMO", becomes "DESIGNER". A null context fails on equals. No checkpoint is saved before
     * the change.
     */
    public ModelAndView toggleDemoMode(HttpServletRequest req, HttpServletResponse res) throws Exception {
        String iEngineAttrName = getInteractiveEngineAttributeName();
        InteractiveCrosstabEngine iEngine = (InteractiveCrosstabEngine) getSessionAttribute(iEngineAttrName, req);
        String oldViewContext = iEngine.getViewContext();
        iEngine.setViewContext(oldViewContext.equals("DESIGNER") ? "DEMO" : "DESIGNER");
        return generateReport(req);
    }

    public ModelAndView removeDimension(HttpServletRequest req, HttpServletResponse res) throws Exception {
		// The checkpoint is saved before any state change and the rollback action id is read after
		// it; every undoable action below keeps this same order.
		saveCheckpoint(req);
		String actionID = getRollbackActionId(req);

		// The "axis" parameter is resolved by isRowAxis with true as its second argument; anything
		// not resolved as row removes from the column groups instead.
		boolean isRow = isRowAxis(getStringParam(req, "axis"), true);
		int pos = getIntParam(req, "pos");

		if (isRow)
			getCrosstabState(req).removeRowGroup(pos, true);
		else
			getCrosstabState(req).removeColumnGroup(pos, true);

		// The action id and the true flag are passed so the rendering is tied to this checkpointed
		// change.
		return generateReport(req, actionID, true);
	}

    public ModelAndView setIncludeAllOnColumns(HttpServletRequest req, HttpServletResponse res) throws Exception {
        saveCheckpoint(req);
        String actionID = getRollbackActionId(req);

        int index = getIntParam(req, "pos");
        Boolean includeAll = getBooleanParam(req, "value");

        AdhocUnifiedState state = getUnifiedState(req);
        // Only the upper bound is checked: a "pos" at or past the number of column groups leaves
        // the state unchanged, but the report is still regenerated and returned.
        if (index < state.getCrosstabState().getColumnGroups().size()) {
            AdhocGroup g = state.getCrosstabState().getColumnGroups().get(index);
            g.setIncludeAll(includeAll);
        }
        return generateReport(req, actionID, true);
    }

    public ModelAndView setIncludeAllOnRows(HttpServletRequest req, HttpServletResponse res) throws Exception {
        saveCheckpoint(req);
        String actionID = getRollbackActionId(req);

        int index = getIntParam(req, "pos");
        Boolean includeAll = getBooleanParam(req, "value");

        AdhocUnifiedState state = getUnifiedState(req);
        // Same bound rule as the column variant, applied to the row groups.
        if (index < state.getCrosstabState().getRowGroups().size()) {
            AdhocGroup g = state.getCrosstabState().getRowGroups().get(index);
            g.setIncludeAll(includeAll);

        }
        return generateReport(req, actionID, true);
    }

	public ModelAndView showRowLevel(HttpServletRequest req, HttpServletResponse res) throws Exception {
		// Both show actions delegate to setLevelVisibility: the first boolean selects the row axis
		// and the second asks for the level to be shown.
		return setLevelVisibility(req, true, true);
	}

	public ModelAndView showColumnLevel(HttpServletRequest req, HttpServletResponse res) throws Exception {
		return setLevelVisibility(req, false, true);
	}

    public ModelAndView expandLevel(HttpServletRequest req, HttpServletResponse res) throws Exception {
        // Both actions share setLevelExpansion and differ only in the expand flag.
        return setLevelExpansion(req, true);
    }

    public ModelAndView collapseLevel(HttpServletRequest req, HttpServletResponse res) throws Exception {
        return setLevelExpansion(req, false);
    }

    public ModelAndView setLevelExpansion(HttpServletRequest req, boolean expand) throws Exception {
        saveCheckpoint(req);
        String actionID = getRollbackActionId(req);

        String dimName = getEncodedStringParam(req, "f");
        String levelName = getEncodedStringParam(req, "level");
        // The decoded "f" parameter names the group, and the cast assumes that group is an
        // AdhocQueryDimension. The strategy then receives the axis that currently holds that
        // dimension together with the level named by "level".
        AdhocQueryDimension qDim = (AdhocQueryDimension) getCrosstabState(req).getGroupByName(dimName);
        AdhocQueryLevel level = qDim.getLevel(levelName);
        getStrategy(req).handleExpandCollapseLevel(getCrosstabState(req).getAxisForDimension(qDim), level, expand);

        return generateReport(req, actionID, true);
    }

    /**
     *  After calling <code>super.addRequestPropertiesToAuditEvent(req);</code>
     *  the "adhocAction" property of the <code>adHocEditing</code> event is refined:
     *  - adding the Measures dimension is reported as "addMeasure"
     *  - the "hide empty rows" setting is reported as "hideEmptyRows" or "showEmptyRows"
     *  - moving a dimension is reported with the moved dimension kind and the target axis
     *
     * @param req
     *
     * @throws Exception
     */
    @Override
    protected void addRequestPropertiesToAuditEvent(HttpServletRequest req) throws Exception {
        // The base class call runs first. The callback below then only rewrites values of
        // properties already present on the "adHocEditing" event.
        super.addRequestPropertiesToAuditEvent(req);

        // FIXME: if there will be another case of customizing the AdHoc event properties, we will need a more robust
        // processing mechanism

        // TODO: move "adHocEditing" value to a JIAuditEventType class or another event type store
        auditContext.doInAuditContext("adHocEditing", new AuditContext.AuditContextCallbackWithEvent() {
            public void execute(AuditEvent auditEvent) {
                // Every property of the event is scanned, but only those typed "adhocAction" are
                // rewritten.
                for (AuditEventProperty property : auditEvent.getAuditEventProperties()) {
                    // TODO: move "adhocAction" value to a JIAuditEventType class or another event type store
                    if ("adhocAction".equals(property.getPropertyType())) {
                        // The action name comes from the monitor's request info, not from the
                        // property's current value, so the branches below key off the dispatched
                        // controller action.
                        String adHocAction = AdhocMonitorHolder.getRequestInfo().getAction();
                        if ("insertDimensionInAxisWithChild".equals(adHocAction)) {
                            String dimension = req.getParameter("dim");
                            if ("Measures".equals(dimension)) {
                                adHocAction = "addMeasure"; // a more intuitive name
                            }
                            // For this action the value is always reset. It becomes "addMeasure"
                            // when the raw "dim" parameter is exactly "Measures" and stays
                            // "insertDimensionInAxisWithChild" otherwise.
                            property.setValue(adHocAction);
                        }
                        else if ("setProperty".equals(adHocAction)) {
                            String propertyName = getStringParam(req, "name");
                            // Only the hideEmptyRows property changes the value; any other
                            // property name leaves the audit value untouched.
                            if ("hideEmptyRows".equals(propertyName)) {
                                Boolean hide = getBooleanParam(req, "value");
                                property.setValue(hide ? "hideEmptyRows" : "showEmptyRows");
                            }
                        } else if ("moveDimension".equals(adHocAction)) {
                            String dim = getStringParam(req, "dim");
                            String axis = getStringParam(req, "axis");
                            // Builds a name from the dimension kind and the capitalised axis, for
                            // example dim "Measures" with axis "column" gives
                            // "moveMeasuresToColumn", and dim "Store" with axis "row" gives
                            // "moveDimensionToRow".
                            StringBuilder actionName = new StringBuilder("move");

                            boolean isMeasures = "Measures".equals(dim);
                            actionName.append(isMeasures ? "Measures" : "Dimension").append("To");
                            actionName.append(axis.substring(0, 1).toUpperCase()).append(axis.substring(1));

                            property.setValue(actionName.toString());
                        }
                    }
                }
            }
        });
    }

    public ModelAndView insertColumnGroup(HttpServletRequest req, HttpServletResponse res) throws Exception {
		saveCheckpoint(req);
		String actionID = getRollbackActionId(req);
		// Inserts the group named by the decoded "f" parameter at index "i"; both trailing
		// arguments are passed as null.
		getCrosstabState(req).insertColumnGroup(getEncodedStringParam(req, "f"), getIntParam(req, "i"), null, null);
		return generateReport(req, actionID, true);
	}

	public ModelAndView insertRowGroup(HttpServletRequest req, HttpServletResponse res) throws Exception {
		saveCheckpoint(req);
		String actionID = getRollbackActionId(req);
		getCrosstabState(req).insertRowGroup(getEncodedStringParam(req, "f"), getIntParam(req, "i"), null, null);
		return generateReport(req, actionID, true);
	}

	public ModelAndView removeColumnGroup(HttpServletRequest req, HttpServletResponse res) throws Exception {
		saveCheckpoint(req);
		String actionID = getRollbackActionId(req);
		// Removes by the index in parameter "i", passing true as the second argument as
		// removeDimension does.
		getCrosstabState(req).removeColumnGroup(getIntParam(req, "i"), true);
		return generateReport(req, actionID, true);
	}

	public ModelAndView removeRowGroup(HttpServletRequest req, HttpServletResponse res) throws Exception {
		saveCheckpoint(req);
		String actionID = getRollbackActionId(req);
		getCrosstabState(req).removeRowGroup(getIntParam(req, "i"), true);
		return generateReport(req, actionID, true);
	}

	public ModelAndView removeInnermostColumnGroup(HttpServletRequest req, HttpServletResponse res) throws Exception {
		saveCheckpoint(req);
		String actionID = getRollbackActionId(req);
		// Takes no parameters; the crosstab state decides which group is innermost.
		getCrosstabState(req).removeInnermostColumnGroup();
		return generateReport(req, actionID, true);
	}

	public ModelAndView removeInnermostRowGroup(HttpServletRequest req, HttpServletResponse res) throws Exception {
		saveCheckpoint(req);
		String actionID = getRollbackActionId(req);
		getCrosstabState(req).removeInnermostRowGroup();
		return generateReport(req, actionID, true);
	}

	public ModelAndView showInUnsafeRowMode(HttpServletRequest req, HttpServletResponse res) throws Exception {
		saveCheckpoint(req);
		String actionID = getRollbackActionId(req);
		// Only switches safe mode off; none of these actions sets it back to true.
		getCrosstabState(req).setSafeRowMode(false);
		return generateReport(req, actionID, true);
	}

	public ModelAndView showInUnsafeColumnMode(HttpServletRequest req, HttpServletResponse res) throws Exception {
		saveCheckpoint(req);
		String actionID = getRollbackActionId(req);
		getCrosstabState(req).setSafeColumnMode(false);
		return generateReport(req, actionID, true);
	}

	public ModelAndView insertMeasure(HttpServletRequest req, HttpServletResponse res) throws Exception {
		saveCheckpoint(req);
		String actionID = getRollbackActionId(req);

        // see if we need to add the Measures column group if it is not present
        if (!getCrosstabState(req).isGroupUsed("Measures")) {
    		int ncols = getCrosstabState(req).getNumberOfColumnGroups();
    		getCrosstabState(req).insertColumnGroup("Measures", ncols, null, null);
        }

		String measure = getStringParam(req, "measure");
		if (measure == null) throw new IllegalArgumentException("measure param is null");

		// The default position is the end of the measure list, for example 3 when three measures
		// exist. A present "pos" parameter overrides it.
		int pos = getUnifiedState(req).getMeasures().size();
		if (getStringParam(req, "pos") != null) {
			pos = getIntParam(req, "pos");
		}
		getUnifiedState(req).insertSingleMeasure(pos, measure);
		return generateReport(req, actionID, true);
	}

	public ModelAndView toggleExpandCollapseForRow(HttpServletRequest req, HttpServletResponse res) throws Exception {
		saveCheckpoint(req);
		String actionID = getRollbackActionId(req);
		// The node path is URL-decoded and passed with the row axis, so the strategy toggles that
		// single row node.
		String nodeToToggle = getEncodedStringParam(req, "nodePath");
        getStrategy(req).
                handleExpandCollapseNode(getCrosstabState(req).getRowAxis(), nodeToToggle);
		return generateReport(req, actionID, true);
	}

	public ModelAndView toggleExpandCollapseForColumn(HttpServletRequest req, HttpServletResponse res) throws Exception {
		saveCheckpoint(req);
		String actionID = getRollbackActionId(req);
		String nodeToToggle = getEncodedStringParam(req, "nodePath");
        // Same as the row toggle, but the node path is resolved against the column axis.
        getStrategy(req).
                handleExpandCollapseNode(getCrosstabState(req).getColumnAxis(), nodeToToggle);
        return generateReport(req, actionID, true);
	}

	public ModelAndView showLabels(HttpServletRequest req, HttpServletResponse res) throws Exception {
		saveCheckpoint(req);
		String actionID = getRollbackActionId(req);
		// The Boolean from "show" is passed straight to the crosstab state.
		getCrosstabState(req).setShowLabels(getBooleanParam(req, "show"));
		return generateReport(req, actionID, true);
	}

    /**
     * Returns the parameter value, or throws IllegalArgumentException with a message such as
     * "measure param is null" when it is absent.
     */
    protected String getRequiredStringParam(HttpServletRequest req, String paramName) {
        String value = getStringParam(req, paramName);
        if(value == null) {
            throw new IllegalArgumentException(paramName + " param is null");
        }
        return value;
    }

    /**
     * @deprecated
     * use headerSortControlClicked instead
     */
    @Deprecated
    public ModelAndView sortControlClicked(HttpServletRequest req, HttpServletResponse res) throws Exception {
        // Clicking cycles a measure through three states: not sorted, then ascending, then
        // descending, then back to not sorted.
        saveCheckpoint(req);
        String actionID = getRollbackActionId(req);
        AdhocUnifiedState unifiedState = getUnifiedState(req);
        int measureIndex = getFullMeasureIndex(req, "i");
        AdhocColumn thisMeasure = unifiedState.getMeasure(measureIndex);
        // When this measure is not the current sorter, all other sorting is cleared, so it becomes
        // the single ascending sort field.
        if (!unifiedState.getCrosstabState().isCrosstabSorter(thisMeasure)) {
            unifiedState.clearSorting();
            unifiedState.addSortField(thisMeasure.getName(), true);
        }
        else if (unifiedState.getCrosstabState().getCrosstabSorter().isAscending()) {
            // Index 0 is the measure's own sort field, because the first branch left it as the
            // only sort field.
            unifiedState.setSortDirection(0, false);
        } else {
            unifiedState.removeSortField(thisMeasure.getName());
        }
        return generateReport(req, actionID, true);
    }

    public ModelAndView headerSortControlClicked(HttpServletRequest req, HttpServletResponse res) throws Exception {
        saveCheckpoint(req);
        String actionID = getRollbackActionId(req);

        String axis = getStringParam(req, "axis");
        String sortType = getStringParam(req, "sortType");
        String dimensionName = getStringParam(req, "dimension");
        String levelName = getStringParam(req, "level");

        // Only the exact value "column" selects the column axis; a missing axis fails here before
        // any sorting change.
        boolean isColumn = axis.equals(COLUMN_AXIS);
        AdhocQueryDimension qDim = (AdhocQueryDimension) getCrosstabState(req).getGroupByName(dimensionName);

        if (log.isDebugEnabled()) {
            log.debug("Axis: " + axis);
            log.debug("Sort Type: " + sortType);
            log.debug("Dimension Name: " + dimensionName);
            log.debug("Level Name: " + levelName);
        }

        // sortType must exactly match a SortingStatus constant name, otherwise valueOf throws
        // IllegalArgumentException. The level is looked up on the dimension named by "dimension".
        getCrosstabSortingState(req).setHeaderSorting(qDim.getLevel(levelName), CrosstabSortingState.SortingStatus.valueOf(sortType), isColumn);

        return generateReport(req, actionID, true);
    }

    public ModelAndView headerMeasureSortControlClicked(HttpServletRequest req, HttpServletResponse res) throws Exception {
        saveCheckpoint(req);
        String actionID = getRollbackActionId(req);
        String sortType = getStringParam(req, "sortType");
        String axis = getStringParam(req, "axis");

        // here we are identifying only two axis: row and column, when we are in fact using three constants.
        // if we are not in row axis, sortMeasureHeaders method will assume our measure is on the column axis. so here,
        // we just need to check if it's row or any other (like the measures dimension)
        getCrosstabSortingState(req).sortMeasureHeaders(sortType, axis.equals(ROW_AXIS));

        return generateReport(req, actionID, true);
    }

    public ModelAndView groupSortControlClicked(HttpServletRequest req, HttpServletResponse res) throws Exception {
        saveCheckpoint(req);
        String actionID = getRollbackActionId(req);

        String axis = getStringParam(req, "axis");
        String sortType = getStringParam(req, "sortType");
        String path = getStringParam(req, "path");
        String levelName = getStringParam(req, "level");

        if (log.isDebugEnabled()){
            log.debug("Axis :" + axis);
            log.debug("Sort Type :" + sortType);
            log.debug("Path :" + path);
            log.debug("Level Name :" + levelName);
        }

        // The axis parameter is read only for logging. The sort is always set through
        // setColumnSorting with the level name, the parsed tree path and the sort type.
        getCrosstabSortingState(req).setColumnSorting(levelName, new TreePath(path), sortType);

        return generateReport(req, actionID, true);
    }

    public ModelAndView prepareDrillTableState(HttpServletRequest req, HttpServletResponse res) throws Exception{
        AdhocDataStrategy strategy = getStrategy(req);
        CompiledQuery compiledQuery = getDataLayoutInteractionEngine(req).getCompiledQuery();

        // Sub-filters are initialised on the live state before it is deep-cloned, so the clone
        // starts from the same filter list while later drill-through edits touch only the clone.
        strategy.initSubFilterList(getUnifiedState(req), getUnifiedState(req).getReportParameterValues());

        AdhocUnifiedState clonedState = getUnifiedState(req).deepClone();
        String drillThroughJsonString = getStringParam(req, DRILL_THROUGH_FILTER_EXPRESSION);
        // With a missing or empty drill-through parameter, nothing is stored in the session and
        // only the success response is returned.
        if (drillThroughJsonString != null && drillThroughJsonString.length() > 0) {
            WorkingDataSet wds = compiledQuery.getWorkingDataSet();
            DimensionDataSet dds = compiledQuery.getDimensionDataSet(wds, clonedState.usingFullDataSet());
            ExpressionEvaluator evaluator = wds.getExpressionEvaluator();
            JSONObject quickSliceJsonObject = new JSONObject(drillThroughJsonString);
            JSONArray jsonPathList = quickSliceJsonObject.getJSONArray("pathList");
            // pathList holds the row path at index 0 and the column path at index 1; an empty
            // string means no restriction on that axis.
            String rowPath = jsonPathList.getString(0);
            String colPath = jsonPathList.getString(1);
            List<Expression> drillThroughExpr = new ArrayList<Expression>();

            if (rowPath.length() > 0) {
                // Maps a single row path to a filter expression; the true flag selects the row
                // axis, while the column call below passes false.
                Expression rowExpression = new PathExpressionMapper(dds).getUnionOfPathExpressions(true, Collections.singletonList(rowPath));
                drillThroughExpr.add(rowExpression);
            }

            if (colPath.length() > 0) {
                Expression colExpression = new PathExpressionMapper(dds).getUnionOfPathExpressions(false, Collections.singletonList(colPath));
                drillThroughExpr.add(colExpression);
            }

            for (Expression expr : drillThroughExpr) {
                if (expr != null) {
                    // splitAnd breaks each path expression into its conjuncts, so a row path
                    // meaning A AND B becomes two DRILL_THROUGH sub-filters. Each can replace or
                    // add an entry on its own.
                    List<Expression> filters = evaluator.splitAnd(expr);
                    for (Expression f : filters) {
                        clonedState.replaceOrAddSubFilter(new SubFilter(SubFilter.Source.DRILL_THROUGH, null, null, f),
                                evaluator, strategy);
                    }
                }
            }

            // Filters are applied first. The clone is then turned into a plain detail table: fresh
            // undo history, table mode, no groups, details and totals shown, no crosstab state and
            // no row limit.
            clonedState.applyFilters();
            clonedState.setUndoManager(new UndoManager());
            clonedState.setMode("table");
            clonedState.removeAllGroups();
            clonedState.setShowTableDetails(true);
            clonedState.setShowTableTotals(true);
            clonedState.setCrosstabState(null);
            clonedState.setMaxRows(null);

            toggleDetailsMode(req, clonedState, true, true);

            // The prepared clone is kept only in the session under "preparedState"; the ajax
            // response carries no state.
            req.getSession().setAttribute("preparedState", clonedState);
        }
        JSONObject response = new JSONObject();
        // success is true whenever no exception was thrown, including when no drill-through filter
        // was given.
        response.put("success", true);
        return new ModelAndView("modules/adhoc/ajaxresponse", "ajaxResponseModel", response.toString());
    }

    public ModelAndView prepareDrillTableStateOLAP(HttpServletRequest req, HttpServletResponse res) throws Exception{
        AdhocDataStrategy strategy = getStrategy(req);
        CompiledQuery compiledQuery = getDataLayoutInteractionEngine(req).getCompiledQuery();
        strategy.initSubFilterList(getUnifiedState(req), getUnifiedState(req).getReportParameterValues());

        String drillThroughJsonString = getStringParam(req, DRILL_THROUGH_FILTER_EXPRESSION);

        JSONObject response = new JSONObject();

        WorkingDataSet wds = compiledQuery.getWorkingDataSet();
        // The OLAP path always asks for the full data set, unlike the table drill-through, which
        // follows the state's usingFullDataSet setting.
        DimensionDataSet dds = compiledQuery.getDimensionDataSet(wds, true);

        // Here the drill-through parameter is required: a missing value fails in the JSONObject
        // constructor.
        JSONObject quickSliceJsonObject = new JSONObject(drillThroughJsonString);

        JSONArray jsonPathList = quickSliceJsonObject.getJSONArray("pathList");

        String rowPath = jsonPathList.getString(0);
        String colPath = jsonPathList.getString(1);

        Olap4jTreeNode rowNode = (Olap4jTreeNode) dds.getNodeByPath(AxisName.ROWS, rowPath);
        Olap4jTreeNode colNode = (Olap4jTreeNode) dds.getNodeByPath(AxisName.COLUMNS, colPath);

        // The measure cell is looked up at the intersection of the column node and the row node,
        // in that argument order.
        org.olap4j.Cell theCell = dds.getMeasureCell(colNode, rowNode);

        java.sql.ResultSet rs = Olap4jCellUtil.drillThroughExtended(theCell);
        // Both the drill-through result set and the source cell are kept in the session alongside
        // the saved temporary report.
        req.getSession().setAttribute("DRILL_RESULT_SET", rs);
        req.getSession().setAttribute("DRILL_CELL", theCell);

        String tempARUName = saveTempDRU(req, res, rs);
        // The client receives the temporary report's path without the tenant folder prefix.
        response.put("tempARUName", tempARUName);
        return new ModelAndView("modules/adhoc/ajaxresponse", "ajaxResponseModel", response.toString());
    }

    private String saveTempDRU(HttpServletRequest req, HttpServletResponse res, java.sql.ResultSet resultSet) throws Exception {
        // Without a tenant id from the engine service, the "organizations" tenant is used.
        String tenantId = engineService.getTenantId();
        Tenant tenant = null;
        if (tenantId != null) {
            tenant = tenantService.getTenant(null, tenantId);
        } else {
            tenant = tenantService.getTenant(null, "organizations");
        }


        String tempDRUName = (String) getSessionAttribute("tempAruName", req);
        StringBuilder tempDRUFullAbsoluteName = new StringBuilder();
        // A tenant folder of "/" contributes an empty prefix, so the absolute name does not start
        // with a double slash.
        tempDRUFullAbsoluteName.append("/".equals(tenant.getTenantFolderUri()) ? "" : tenant.getTenantFolderUri());
        // The temporary name is created once per session and reused by later drill-throughs. For
        // example, tenant folder "/t1", temp folder "/temp" and name "x" give the absolute name
        // "/t1/temp/x".
        if (tempDRUName == null) {
            tempDRUName = createUniqueName();
            tempDRUFullAbsoluteName.append(engineService.getTempFolderName()).append("/").append(tempDRUName);
            setSessionAttribute("tempAruName", tempDRUName, req);
            setSessionAttribute("tempAruAbsoluteName", tempDRUFullAbsoluteName.toString(), req);
        }

        // The state property stores the temp-folder path without the tenant prefix, the same form
        // the method returns.
        getState(req).setProperty("tempAruName", engineService.getTempFolderName()+"/"+tempDRUName);

        ReportUnit drillReport = (ReportUnit) getRepository().newResource(exContext(req), ReportUnit.class);

        drillReport.setParentFolder(engineService.getTempFolderName());
        drillReport.setName(tempDRUName);
        drillReport.setLabel(tempDRUName);

        ResourceContainer oldTempReport = null;

        boolean generateNewName = false;
        // Three outcomes: if the name is held by an inaccessible resource, a new unique name is
        // generated; if an accessible resource already exists, it is deleted so the save can reuse
        // the name; if nothing exists, the save goes ahead directly.
        try {
            oldTempReport = (ResourceContainer) getRepository().getResource(exContext(req), drillReport.getURIString());
        } catch (AccessDeniedException e) {
            // the name is taken by a resource we cannot access, so a new name is needed
            generateNewName = true;
        }
        if (generateNewName) {
            tempDRUName = createUniqueName();
            tempDRUFullAbsoluteName = new StringBuilder();
            tempDRUFullAbsoluteName.append("/".equals(tenant.getTenantFolderUri()) ? "" : tenant.getTenantFolderUri());
            tempDRUFullAbsoluteName.append(engineService.getTempFolderName()).append("/").append(tempDRUName);
            // The session names are replaced so that later drill-throughs reuse the newly
            // generated name instead of the blocked one.
            setSessionAttribute("tempAruName", tempDRUName, req);
            setSessionAttribute("tempAruAbsoluteName", tempDRUFullAbsoluteName.toString(), req);
            drillReport.setName(tempDRUName);
            drillReport.setLabel(tempDRUName);
        } else if (oldTempReport != null) {
            getRepository().deleteResource(exContext(req), drillReport.getURIString());
        }

        // The report unit is saved with the result set before temporary permissions are applied to
        // it.
        engineService.saveDRU(exContext(req), drillReport, resultSet);
        engineService.setTempPerms(drillReport);
        return engineService.getTempFolderName() + "/" + tempDRUName;
    }

    /**
     * Joins the non-null values of columns 1 to colCount of the current row, each followed by
     * three spaces. Nulls are skipped entirely, so values "a", null, 5 give "a   5   ".
     */
    private String printRSRow(java.sql.ResultSet rs, int colCount) throws Exception {
        StringBuffer sb = new StringBuffer();
        for (int i = 1; i <= colCount; i++) {
            Object o = rs.getObject(i);
            if (o != null) {
                sb.append(o.toString()).append("   ");
            }
        }
        return sb.toString();
    }

}
