/*
 * Serves the AJAX edits of an ad hoc table layout, where columns are held as measures and groups
 * as groups in the request's AdhocUnifiedState. Every editing action follows the same order:
 * saveCheckpoint, then getRollbackActionId, then the change to the state, then generateReport with
 * that action id and true. The checkpoint is therefore taken before the state changes. Actions
 * that add, remove or move fields between columns and groups also call afterFieldsStateChanged
 * before rendering. fetchMoreRows instead goes through generateMoreRows, which builds a data
 * strategy and asks the table engine for more rows.
 */
package com.brirenex.ji.adhoc.action;

import com.brirenex.jasperserver.api.metadata.common.service.RepositoryService;
import com.brirenex.jasperserver.war.common.JasperServerUtil;
import com.brirenex.ji.adhoc.AdhocColumn;
import com.brirenex.ji.adhoc.AdhocGroup;
import com.brirenex.ji.adhoc.AdhocUnifiedState;
import com.brirenex.ji.adhoc.presenter.InteractiveEngine;
import com.brirenex.ji.adhoc.presenter.InteractiveTableEngine;
import com.brirenex.ji.adhoc.service.AdhocEngineServiceImpl;
import com.brirenex.ji.adhoc.strategy.AdhocDataStrategy;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.core.io.Resource;
import org.springframework.web.servlet.ModelAndView;

/**
 * The getRepository, getEngine and getConfig accessors use the repository, engineService and
 * config fields that this class inherits. engineService is also used by generateMoreRows.
 */
public class AdhocTableAjaxController extends AdhocAjaxController {

    public ModelAndView test(HttpServletRequest req, HttpServletResponse res) throws ServletException {
        return new ModelAndView("ajaxView");
    }

    public ModelAndView getReportPage(HttpServletRequest req, HttpServletResponse res) throws Exception {

        return getResponseView("tableReport", req);
    }

    /**
     * Appends rows only when the state is a table and the table engine reports that it shows all
     * data. In every other case the method returns null rather than a view.
     */
    public ModelAndView fetchMoreRows(HttpServletRequest req, HttpServletResponse res) throws Exception {

        // Fetch more rows - only done when all data is shown
        if (getUnifiedState(req).forTable() && getInteractiveTableEngine(req).showAllData(getUnifiedState(req))) {
            return generateMoreRows(req);
        }

        return null;

    }

    /**
     * Moves the columns at the positions in "indexes" by "offset". The set of fields stays the
     * same, so afterFieldsStateChanged is not called here.
     */
    public ModelAndView moveColumn(HttpServletRequest req, HttpServletResponse res) throws Exception {

    	this.saveCheckpoint(req);
    	String actionID = this.getRollbackActionId(req);
        
        // Reorder columns
        getUnifiedState(req).moveMeasure(this.getIntArrayParam(req, "indexes"), this.getIntParam(req, "offset"));
        return generateReport(req, actionID, true);

    }

    /**
     * Removes the columns at the positions in "indexes". The field set has changed, so artificial
     * column presence is refreshed before rendering.
     */
    public ModelAndView removeColumn(HttpServletRequest req, HttpServletResponse res) throws Exception {

    	this.saveCheckpoint(req);
    	String actionID = this.getRollbackActionId(req);
    	
        // Remove columns
        getUnifiedState(req).removeMeasure(this.getIntArrayParam(req, "indexes"));
        afterFieldsStateChanged(getUnifiedState(req));
        return generateReport(req, actionID, true);

    }


    /**
     * Moves the group at index "i1" to "i2". Artificial column presence is then refreshed.
     */
    public ModelAndView moveGroup(HttpServletRequest req, HttpServletResponse res) throws Exception {

    	this.saveCheckpoint(req);
    	String actionID = this.getRollbackActionId(req);
    	
        // Reorder a whole group
        getUnifiedState(req).moveGroup(this.getIntParam(req, "i1"), this.getIntParam(req, "i2"));
        afterFieldsStateChanged(getUnifiedState(req));
        return generateReport(req, actionID, true);

    }


    /**
     * Removes the group at index "i" and then refreshes artificial column presence.
     */
    public ModelAndView removeGroup(HttpServletRequest req, HttpServletResponse res) throws Exception {

    	this.saveCheckpoint(req);
    	String actionID = this.getRollbackActionId(req);
    	
        // Remove a whole group
        getUnifiedState(req).removeGroup(this.getIntParam(req, "i"));
        afterFieldsStateChanged(getUnifiedState(req));
        return generateReport(req, actionID, true);

    }



    /**
     * Inserts every field in "f[]" as columns at index "i" with a single insertMeasure call.
     */
    public ModelAndView insertColumn(HttpServletRequest req, HttpServletResponse res) throws Exception {

    	this.saveCheckpoint(req);
    	String actionID = this.getRollbackActionId(req);
    	
        // Insert the given fields as columns
        final String[] thisField = getEncodedStringParams(req, "f[]");
        	
        getUnifiedState(req).insertMeasure(this.getIntParam(req, "i"), thisField);
        afterFieldsStateChanged(getUnifiedState(req));
        return generateReport(req, actionID, true);

    }


    /**
     * Inserts each field of "f[]" as a group at index "i" and skips fields that already have a
     * group. The check runs again for each field, after the earlier fields of the same request
     * have been inserted.
     */
    public ModelAndView insertGroup(HttpServletRequest req, HttpServletResponse res) throws Exception {

    	this.saveCheckpoint(req);
    	String actionID = this.getRollbackActionId(req);
    	
    	// Create a group, if it doesn't already exist
        String[] splittedFields = getEncodedStringParams(req, "f[]");
        for (String thisField: splittedFields) {
        	if (!getUnifiedState(req).groupAlreadyExists(thisField)) {
            getUnifiedState(req).insertGroup(thisField, this.getIntParam(req, "i"));
        	}
        }
        
        afterFieldsStateChanged(getUnifiedState(req));
        return generateReport(req, actionID, true);

    }

    /**
     * Turns the group at index "from" into a column at index "to". The group is removed by name
     * first. It is added as a measure only when no measure exists for "item", so in that case the
     * group simply disappears. The measure is built from the group object, not from the "item"
     * string.
     */
    public ModelAndView switchToColumn(HttpServletRequest req, HttpServletResponse res) throws Exception {
    	
    	this.saveCheckpoint(req);
    	String actionID = this.getRollbackActionId(req);
    	
    	String thisField = getEncodedStringParam(req, "item");
    	
    	AdhocGroup group = getUnifiedState(req).getGroups().get(getIntParam(req, "from"));
    	
    	getUnifiedState(req).removeGroup(group.getName());
    	
    	if(getUnifiedState(req).getMeasure(thisField) == null){   		          
    		getUnifiedState(req).insertSingleMeasure(getIntParam(req, "to"), group);
    	}
    
    	afterFieldsStateChanged(getUnifiedState(req));
        return generateReport(req, actionID, true);
    }

    /**
     * Turns the column at index "from" into a group at index "to" and carries over its label
     * override. If a group for "item" already exists, the column is only removed.
     */
    public ModelAndView switchToGroup(HttpServletRequest req, HttpServletResponse res) throws Exception {
    	
    	this.saveCheckpoint(req);
    	String actionID = this.getRollbackActionId(req);
    	
    	String thisField = getEncodedStringParam(req, "item");
    	
    	AdhocColumn column = getUnifiedState(req).removeMeasure(getIntParam(req, "from"));
    	
    	if(!getUnifiedState(req).groupAlreadyExists(thisField)) {   		          
    		AdhocGroup group = getUnifiedState(req).insertGroup(column.getFieldName(), getIntParam(req, "to"));
    		group.setLabelOverride(column.getLabelOverride());
    	}
    	
    
    	afterFieldsStateChanged(getUnifiedState(req));
        return generateReport(req, actionID, true);
    }




    /**
     * Sets the width of the column at index "i" to "w".
     */
    public ModelAndView resizeColumn(HttpServletRequest req, HttpServletResponse res) throws Exception {

    	this.saveCheckpoint(req);
    	String actionID = this.getRollbackActionId(req);
    	
        // Reset column width
        getUnifiedState(req).setColumnWidth(this.getIntParam(req, "i"), this.getIntParam(req, "w"));
        return generateReport(req, actionID, true);

    }


    /**
     * The function name comes from "sf" and falls back to "f" when "sf" is absent. If both are
     * missing, setFunction receives null.
     */
    public ModelAndView setColumnSummaryFunction(HttpServletRequest req, HttpServletResponse res) throws Exception {

    	this.saveCheckpoint(req);
    	String actionID = this.getRollbackActionId(req);
    	
        // Set summary function for a column
        AdhocUnifiedState state = getUnifiedState(req);
        AdhocColumn col = state.getMeasure(this.getIntParam(req, "i"));

        String func = this.getStringParam(req, "sf");
        if (func == null) {
            func = this.getStringParam(req, "f");
        }

        JasperServerUtil.getTimezone(req);
        col.setFunction(func);

        return generateReport(req, actionID, true);
    }


    /**
     * Shows or hides the summary of the column at index "i" according to the boolean "visible".
     */
    public ModelAndView updateSummaryVisibility(HttpServletRequest req, HttpServletResponse res) throws Exception {

    	this.saveCheckpoint(req);
    	String actionID = this.getRollbackActionId(req);
    	
        // Set summary visibility for a column
        AdhocUnifiedState state = getUnifiedState(req);
        AdhocColumn col = state.getMeasure(this.getIntParam(req, "i"));

        col.setShowSummary(this.getBooleanParam(req, "visible"));

        return generateReport(req, actionID, true);
    }


    /**
     * Scrolling is reset after the mode changes, so the table renders again from its start.
     */
    public ModelAndView toggleGridMode(HttpServletRequest request, HttpServletResponse response) throws Exception {

    	this.saveCheckpoint(request);
    	String actionID = this.getRollbackActionId(request);
    	
        // Toggle between details, totals or both for the table
        GridMode mode = GridMode.fromString(getStringParam(request, "mode"));
        // TOTALS gives details=false and totals=true, and DETAILS gives details=true and
        // totals=false. Any other mode leaves both true.
        boolean showDetails = !mode.equals(GridMode.TOTALS);
        boolean showTotals = !mode.equals(GridMode.DETAILS);
        toggleDetailsMode(request, getUnifiedState(request), showDetails, showTotals);
        getInteractiveTableEngine(request).resetScroll();

        return generateReport(request, actionID, true);

    }


    /**
     * The mask "m" is passed before the column index "i", which is the reverse of most setters
     * here.
     */
    public ModelAndView setColumnMask(HttpServletRequest req, HttpServletResponse res) throws Exception {

    	this.saveCheckpoint(req);
    	String actionID = this.getRollbackActionId(req);
    	
        // Set column mask
        getUnifiedState(req).setMeasureMask(this.getEncodedStringParam(req, "m"), this.getIntParam(req, "i"));
        return generateReport(req, actionID, true);

    }

    /**
     * Same as setColumnMask but for the group at index "i".
     */
    public ModelAndView setGroupMask(HttpServletRequest req, HttpServletResponse res) throws Exception {

    	this.saveCheckpoint(req);
    	String actionID = this.getRollbackActionId(req);
    	
        // Set group mask
        getUnifiedState(req).setGroupMask(this.getEncodedStringParam(req, "m"), this.getIntParam(req, "i"));
        return generateReport(req, actionID, true);

    }


    /**
     * Sets the label "l" of the group at index "g".
     */
    public ModelAndView setGroupLabel(HttpServletRequest req, HttpServletResponse res) throws Exception {

    	this.saveCheckpoint(req);
    	String actionID = this.getRollbackActionId(req);
    	
        // Set label
        getUnifiedState(req).setGroupLabel(this.getIntParam(req, "g"), this.getEncodedStringParam(req, "l"));
        return generateReport(req, actionID, true);

    }

    /**
     * Updates the header label "l" and the width "w" of the column at index "i" in a single call.
     */
    public ModelAndView setColumnHeader(HttpServletRequest req, HttpServletResponse res) throws Exception {

    	this.saveCheckpoint(req);
    	String actionID = this.getRollbackActionId(req);
    	
        getUnifiedState(req).setColumnHeader(this.getIntParam(req, "i"), this.getEncodedStringParam(req, "l"), this.getIntParam(req, "w"));

        return generateReport(req, actionID, true);
    }


    /**
     * Passes the raw "so" string to the state, which applies the new sort order.
     */
    public ModelAndView resort(HttpServletRequest req, HttpServletResponse res) throws Exception {

    	this.saveCheckpoint(req);
    	String actionID = this.getRollbackActionId(req);
    	
        getUnifiedState(req).resort(this.getStringParam(req, "so"));
        return generateReport(req, actionID, true);

    }


    /**
     * Builds a data strategy from the state's field manager, the state and its report parameters,
     * then has the table engine return the next rows. The isForTable check comes before the cast
     * to InteractiveTableEngine. Non-table engines get a normal full report render instead.
     */
    protected ModelAndView generateMoreRows(HttpServletRequest req) throws Exception {

        InteractiveEngine iEngine = getDataLayoutInteractionEngine(req);
        if (iEngine.isForTable()) {

            // Fetch table data
            Map reportParameters = new HashMap(iEngine.getState().getReportParameterValues());
            AdhocDataStrategy strategy =  engineService.getDataStrategy(iEngine.getState().getFieldManager(), iEngine.getState(), reportParameters);
            return ((InteractiveTableEngine) iEngine).getInteractiveReportRows(strategy);
        }

        // Otherwise just render what we have
        return generateReport(req);

    }


    /**
     * Runs after each change to which fields are columns or groups, so that artificial columns
     * match the new layout.
     */
    private void afterFieldsStateChanged(AdhocUnifiedState state) {
        updateArtificialColumnPresence(state);
    }

    private static String uriDecode(final String s) {
        if (s == null) {
            return null;
        }
        final StringBuffer sbuf = new StringBuffer();
        final int l = s.length();
        int ch = -1;
        int sumb = 0;
        int more = -1;
        for (int i = 0; i < l; i++) {
            /* Get next byte b from URL segment s */
            int b;
            switch (ch = s.charAt(i)) {
                case '%':
                    ch = s.charAt(++i);
                    final int hb = (Character.isDigit((char) ch) ? ch - '0' : 10 + Character.toLowerCase((char) ch) - 'a') & 0xF;
                    ch = s.charAt(++i);
                    final int lb = (Character.isDigit((char) ch) ? ch - '0' : 10 + Character.toLowerCase((char) ch) - 'a') & 0xF;
                    b = hb << 4 | lb;
                    break;
                case '+':
                    b = ' ';
                    break;
                default:
                    b = ch;
            }
            /* Decode byte b as UTF-8, sumb collects incomplete chars */
            if ((b & 0xc0) == 0x80) {	// 10xxxxxx (continuation byte)
                sumb = sumb << 6 | b & 0x3f;	// Add 6 bits to sumb
                if (--more == 0) {
                    sbuf.append((char) sumb); // Add char to sbuf
                }
            } else if ((b & 0x80) == 0x00) {	// 0xxxxxxx (yields 7 bits)
                sbuf.append((char) b);	// Store in sbuf
            } else if ((b & 0xe0) == 0xc0) {	// 110xxxxx (yields 5 bits)
                sumb = b & 0x1f;
                more = 1;	// Expect 1 more byte
            } else if ((b & 0xf0) == 0xe0) {	// 1110xxxx (yields 4 bits)
                sumb = b & 0x0f;
                more = 2;	// Expect 2 more bytes
            } else if ((b & 0xf8) == 0xf0) {	// 11110xxx (yields 3 bits)
                sumb = b & 0x07;
                more = 3;	// Expect 3 more bytes
            } else if ((b & 0xfc) == 0xf8) {	// 111110xx (yields 2 bits)
                sumb = b & 0x03;
                more = 4;	// Expect 4 more bytes
            } else {	// 1111110x (yields 1 bit)
                sumb = b & 0x01;
                more = 5;	// Expect 5 more bytes
            }
            /* We don't test if the UTF-8 encoding is well-formed */
        }
        return sbuf.toString();
    }


    /**
     * Casts the request's engine to the table engine. Callers use it only for table state.
     */
    private InteractiveTableEngine getInteractiveTableEngine(HttpServletRequest req) {

        return (InteractiveTableEngine)getDataLayoutInteractionEngine(req);
    }

    @Override
    public RepositoryService getRepository() {
        return repository;
    }

    @Override
    public void setRepository(RepositoryService repository) {
        this.repository = repository;
    }

    @Override
    public AdhocEngineServiceImpl getEngine() {
        return engineService;
    }

    @Override
    public void setEngine(AdhocEngineServiceImpl engine) {
        engineService = engine;
    }

    @Override
    public Resource getConfig() {
        return config;
    }

    @Override
    public void setConfig(Resource config) {
        this.config = config;
    }

}
