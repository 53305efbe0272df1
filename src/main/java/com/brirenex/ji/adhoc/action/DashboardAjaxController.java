/*
 * Handles the AJAX requests of the dashboard designer, where each public action takes the servlet
 * request and response and returns the next view. Every action reads and edits the DashboardState
 * held by the interactive engine stored in the session under "dashboardEngine", and renders
 * through generateReport or generateControlsAndReport. Layout edits usually recompute page
 * dimensions and then the next content and control frame positions. Edits that can change
 * parameters call updateDashboardParameters before frame parameter mappings are rebuilt. Each
 * render is wrapped in a "dashboardEditing" audit event. The event is created, then filled with
 * request details, then closed.
 */
package com.brirenex.ji.adhoc.action;

import com.brirenex.jasperserver.api.common.domain.ExecutionContext;
import com.brirenex.jasperserver.api.logging.audit.context.AuditContext;
import com.brirenex.jasperserver.api.logging.audit.domain.AuditEvent;
import com.brirenex.jasperserver.core.util.XSSEscapeUtil;
import com.brirenex.ji.adhoc.AdhocState;
import com.brirenex.ji.adhoc.AdhocUtils;
import com.brirenex.ji.adhoc.DashboardContentFrame;
import com.brirenex.ji.adhoc.DashboardControlFrame;
import com.brirenex.ji.adhoc.DashboardCustomContentFrame;
import com.brirenex.ji.adhoc.DashboardResource;
import com.brirenex.ji.adhoc.DashboardState;
import com.brirenex.ji.adhoc.InteractiveDashboardEngine;
import com.brirenex.ji.adhoc.presenter.InteractiveEngine;
import com.brirenex.ji.adhoc.service.ExistingARUException;
import com.brirenex.ji.adhoc.service.MultipleExistingARUException;
import com.brirenex.jasperserver.war.common.SessionAttributeManager;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.sf.jasperreports.engine.JRReport;

import org.apache.log4j.Logger;
import org.springframework.web.servlet.ModelAndView;

/**
 * Extends the ad hoc AJAX controller and swaps in the dashboard session engine and
 * dashboard-specific audit events.
 */
public class DashboardAjaxController extends AdhocAjaxController
{
	
	/**
	 * Request parameter name that carries the label typed in the save form; also used to build the
	 * resource name of a new dashboard.
	 */
	public static final String DASHBOARD_LABEL = "dbLabel";
	/**
	 * Request parameter name for the repository folder to save into; save throws when it is
	 * absent.
	 */
	public static final String DASHBOARD_FOLDER = "dbFolder";
	/**
	 * Request parameter name for the optional description.
	 */
	public static final String DASHBOARD_DESC = "dbDesc";
	/**
	 * A name prepared from a 120-character label is cut to its first 99 characters.
	 */
	public static final int DASHBOARD_LABEL_MAX_LEN = 99;
	/**
	 * A longer description is cut to its first 250 characters before it is stored.
	 */
	public static final int DASHBOARD_DESC_MAX_LEN = 250;
	
	/**
	 * Text that save puts in place of each encoded tag found in a label, so "&lt;b&gt;Sales" is
	 * stored as "_NO_TAGS_Sales".
	 */
	private static final String TAG_REPLACEMENT = "_NO_TAGS_";
	
	private static final Logger log = Logger.getLogger(AdhocAjaxController.class);
	
	// alternate entry point for testing
	public ModelAndView test(HttpServletRequest req, HttpServletResponse res) throws Exception
	{	
		return generateReport(req);
	}
	
	/**
	 * Names the session attribute that holds this controller's engine; the same literal is used
	 * directly by the other lookups here.
	 */
	protected String getInteractiveEngineAttributeName() {
		return "dashboardEngine";
	}
	
	/**
	 * Renders the "dashboardControls" view inside the same create, fill and close audit sequence
	 * used by the render helpers.
	 */
	public ModelAndView getControlsPage(HttpServletRequest req, HttpServletResponse res) throws Exception
	{
		createAuditEvent();
		addRequestPropertiesToAuditEvent(req);
        ModelAndView responseView = getResponseView("dashboardControls", req);
        closeAuditEvent();
        return responseView;
	}

	// add report content to the dashboard - report, image, etc.
	public ModelAndView addContentFrame(HttpServletRequest req, HttpServletResponse res) throws Exception
	{
		// The uri is read first because it is needed both for the report size lookup and for the
		// new frame.
		String uri = getEncodedStringParam(req, "uri");
		
		// If the frame is a report, get the actual width (not the page width) of the report
		String pageDimensions = getReportDimensions(req,uri);
		// The size comes back as "width_height", so index 0 is the width and index 1 the height; a
		// non-report uri gives -1 and -1.
		String dimensions[] = pageDimensions.split("_");
		int reportWidth = Integer.parseInt(dimensions[0]);
		int reportHeight = Integer.parseInt(dimensions[1]);

		// Positions and sizes come from the drop in the browser; the report's own width and height
		// are passed alongside them.
		getDashboardState(req).addContentFrame(
				getEncodedStringParam(req, "type"), 
				getEncodedStringParam(req, "resourceName"), 
				getEncodedStringParam(req, "src"), 
				uri, 
				getIntParam(req, "left"), 
				getIntParam(req, "top"), 
				getIntParam(req, "width"), 
				getIntParam(req, "height"),
				reportWidth,
				reportHeight);

		getDashboardState(req).calculatePageDimensions();
		getDashboardState(req).updateNextContentFramePosition();
		// Parameters are rebuilt after the frame is added, so the new content's parameters are
		// included before its mappings are built.
		updateDashboardParameters(req);
		
		// The cast assumes the frame added just above is a content frame, which is what
		// addContentFrame created.
		DashboardContentFrame dbf = (DashboardContentFrame) getDashboardState(req).getLastAddedFrame();
		dbf.buildParamMappings();
		return generateControlsAndReport(req);
	}
	
	/**
	 * Returns "width_height" in report units, or "-1_-1" when the uri cannot be loaded as a report
	 * or the load fails. Example: a 595 by 842 page with left and right margins of 20 gives
	 * "555_842".
	 */
	private String getReportDimensions(HttpServletRequest req, String reportUri) {
		String r = "-1_-1";
	
		ExecutionContext ex = exContext(req);
		try
		{
			// load the main report to read its page size and margins
			JRReport re = engineService.getMainJasperReport(ex, reportUri);
			if (re != null) {
				int width = re.getPageWidth();
				int height = re.getPageHeight();
				int horizontalMargin = re.getRightMargin() + re.getLeftMargin();
				int verticalMargin = re.getTopMargin() + re.getBottomMargin();
				
				// the width is reduced by the horizontal margins; the height stays the page height
				width = width - horizontalMargin;
				
				r = width + "_" + height;
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
			log.error("Not a valid report URI");
		}
		return r;
	}
	
	public ModelAndView updateCustomContentFrame(HttpServletRequest req, HttpServletResponse res) throws Exception
	{
		String frameName = getStringParam(req, "frameName");
		// Only the src value is passed through the XSS filter; the mapping string, position and
		// size go to the state as read.
		getDashboardState(req).updateCustomContentFrame(frameName, XSSEscapeUtil.cleanXSS(getEncodedStringParam(req, "src")), getEncodedStringParam(req,"paramMappingsString"), getIntParam(req, "left"), getIntParam(req, "top"), getIntParam(req, "width"), getIntParam(req, "height"));
		
		getDashboardState(req).calculatePageDimensions();
		getDashboardState(req).updateNextContentFramePosition();
		updateDashboardParameters(req);
		
		// The frame is looked up again by name after the update, and its mappings are built only
		// after parameters were rebuilt above.
		DashboardCustomContentFrame dbf = (DashboardCustomContentFrame) getDashboardState(req).getFrame(frameName);
		dbf.buildParamMappings();
		
		return generateControlsAndReport(req);
	}

	// replace the content of a dashboard frame with another resource
	public ModelAndView replaceFrame(HttpServletRequest req, HttpServletResponse res) throws Exception
	{
		// The frame keeps its name and gets the new uri as its content.
		getDashboardState(req).replaceFrame(
				getEncodedStringParam(req, "uri"),
				getEncodedStringParam(req, "name")
				);

		updateDashboardParameters(req);
		// Runs after the parameter list is rebuilt, so pruning works against the parameters of the
		// new content.
		getDashboardState(req).deleteUnsupportedControlFrames();
		return generateControlsAndReport(req);
	}
	
	// move the dashboard frames (content or controls)
	public ModelAndView moveFrames(HttpServletRequest req, HttpServletResponse res) throws Exception
	{
		// Clears the resync flag before the move, in the same way addControlFrame does, so this
		// layout change does not trigger sync mode.
		getDashboardState(req).setResyncRequired(false);
		// paramString carries the new positions of one or more frames in one value, decoded by the
		// state.
		getDashboardState(req).moveFrames(getStringParam(req, "paramString"));

		getDashboardState(req).calculatePageDimensions();
		getDashboardState(req).updateNextContentFramePosition();
		getDashboardState(req).updateNextControlFramePosition();
		
		// A move only changes layout, so only the state is re-rendered and the controls are not
		// rebuilt.
		return generateReport(req);
	}

	// resize the dashboard frames (content or control)
	public ModelAndView resizeFramesAndRenderControls(HttpServletRequest req, HttpServletResponse res) throws Exception
	{
		// Same resize path as resizeFrames, but it clears the resync flag first and also
		// re-renders the controls.
		getDashboardState(req).setResyncRequired(false);
		getDashboardState(req).resizeFrames(getStringParam(req, "paramString"));

		getDashboardState(req).calculatePageDimensions();
		getDashboardState(req).updateNextContentFramePosition();
		getDashboardState(req).updateNextControlFramePosition();
		
		return generateControlsAndReport(req);
	}
	
	/**
	 * Resizes without touching the resync flag and re-renders the state only.
	 */
	public ModelAndView resizeFrames(HttpServletRequest req, HttpServletResponse res) throws Exception
	{
		getDashboardState(req).resizeFrames(getStringParam(req, "paramString"));

		getDashboardState(req).calculatePageDimensions();
		getDashboardState(req).updateNextContentFramePosition();
		getDashboardState(req).updateNextControlFramePosition();
		
		return generateReport(req);
	}
	
	// delete dashboard frames
	public ModelAndView deleteFrames(HttpServletRequest req, HttpServletResponse res) throws Exception
	{
		// names may list several frames; afterward parameters are rebuilt and control frames
		// without a matching parameter are removed.
		getDashboardState(req).deleteFrames(getStringParam(req, "names"));
		updateDashboardParameters(req);
		getDashboardState(req).deleteUnsupportedControlFrames();
		getDashboardState(req).calculatePageDimensions();
		getDashboardState(req).updateNextContentFramePosition();
		getDashboardState(req).updateNextControlFramePosition();
		
		return generateControlsAndReport(req);
	}

	// reset the dashboard
	public ModelAndView reset(HttpServletRequest req, HttpServletResponse res) throws Exception
	{
		// The layout origin is always updated, even when no re-entry work is pending.
		getDashboardState(req).setLayoutLeft(getIntParam(req, "layoutLeft"));
		getDashboardState(req).setLayoutTop(getIntParam(req, "layoutTop"));
		
		// The re-entry work runs only once: the flag is cleared at the end of the block, so later
		// resets only update the origin.
		if(getDashboardState(req).getNeedsReentryInit())
		{
			getDashboardState(req).adjustPageSizeForNewLayout();
			getDashboardState(req).calculatePageDimensions();
			getDashboardState(req).updateNextContentFramePosition();
			getDashboardState(req).updateNextControlFramePosition();
			updateDashboardParameters(req);
			// Mappings are restored only after parameters were rebuilt, so they attach to the
			// current parameter set.
			getDashboardState(req).restoreAllParameterMappings();
			getDashboardState(req).setNeedsReentryInit(false);
		}
		return generateReport(req);
	}

	// toggle scroll bars on a dashboard frame
	public ModelAndView toggleScrollBars(HttpServletRequest req, HttpServletResponse res) throws Exception
	{
		// Flips each named frame's scroll bar setting, whereas setScrollBars below sets them all
		// to one given value.
		getDashboardState(req).toggleScrollBars(getStringParam(req, "names"));
		
		return generateReport(req);
	}
	
	public ModelAndView setScrollBars(HttpServletRequest req, HttpServletResponse res) throws Exception
	{
		getDashboardState(req).setScrollBars(getStringParam(req, "names"), getBooleanParam(req, "showScrollBars"));
		
		return generateReport(req);
	}
	
	// auto refresh timer on a dashboard frame
	public ModelAndView setAutoRefresh(HttpServletRequest req, HttpServletResponse res) throws Exception
	{
		// paramString carries the frame and refresh settings, which the state decodes.
		getDashboardState(req).setAutoRefresh(getStringParam(req, "paramString"));
		
		return generateReport(req);
	}

	// use absolute sizing flag
	public ModelAndView toggleAbsoluteSizing(HttpServletRequest req, HttpServletResponse res) throws Exception
	{
		getDashboardState(req).toggleAbsoluteSizing();

		// Only the switch to relative sizing needs the full layout recalculation; the switch to
		// absolute sizing re-renders as is.
		if (!getDashboardState(req).getUseAbsoluteSizing()) // toggled from absolute sizing to relative sizing, so reset the height and width of drop targets 
			return setLayoutSize(req, res);
		return generateReport(req);
	}

	// set layout size and recalculate the frame dimensions
	public ModelAndView setLayoutSize(HttpServletRequest req, HttpServletResponse res) throws Exception
	{
		// The flag stays set while the layout is recalculated and is cleared just before
		// rendering.
		getDashboardState(req).setNewLayoutSizeRequested(true);
		
		// dashboard layout properties 
		if(!getDashboardState(req).getUseAbsoluteSizing())
		{
			// In relative mode, percentages are taken from the current actual sizes before the
			// layout size changes, so they reflect the old layout.
			getDashboardState(req).setFramePercentageDimensionsFromActualDimensions();
		}
		String newLayoutSize = getStringParam(req, "size");
		// Without a "size" parameter the current layout size is kept, and the page is still
		// recalculated.
		if (newLayoutSize != null) {
			getDashboardState(req).setLayoutSize(getStringParam(req, "size"));
		}
		
		getDashboardState(req).adjustPageSizeForNewLayout(); 
		getDashboardState(req).calculatePageDimensions();
		if(!getDashboardState(req).getUseAbsoluteSizing())
		{
			// The actual sizes are rebuilt from the saved percentages against the new page, and
			// the page dimensions are recomputed from the resized frames.
			getDashboardState(req).setFrameActualDimensionsFromPercentageDimensions();
			getDashboardState(req).calculatePageDimensions();
		}
		getDashboardState(req).updateNextContentFrameSize();
		getDashboardState(req).updateNextContentFramePosition();
		getDashboardState(req).updateNextControlFramePosition();
		
		getDashboardState(req).setNewLayoutSizeRequested(false);
		return generateReport(req);
	}
	@Override
	public ModelAndView setTitle(HttpServletRequest req, HttpServletResponse res) throws Exception
	{
		// The title is passed through the XSS filter before it is stored, and the page dimensions
		// are recomputed after it is set.
		getDashboardState(req).setTitle(XSSEscapeUtil.cleanXSS(getEncodedStringParam(req, "title")));

		getDashboardState(req).calculatePageDimensions();
		
		return generateReport(req);
	}

	public ModelAndView addControlFrame(HttpServletRequest req, HttpServletResponse res)
	throws Exception
	{
		// add the control frame
		getDashboardState(req).setResyncRequired(false); // if adding a frame, don't trigger sync mode
		getDashboardState(req).addControlFrame(getStringParam(req, "name"), getIntParam(req, "left"), getIntParam(req, "top"), getIntParam(req, "width"), getIntParam(req, "height"));
		getDashboardState(req).calculatePageDimensions();
		getDashboardState(req).updateNextContentFramePosition();
		getDashboardState(req).updateNextControlFramePosition();
		// All mappings are rebuilt because a new control frame can feed parameters of any content
		// frame.
		getDashboardState(req).rebuildAllParameterMappings();

		return generateControlsAndReport(req);
	}	
	
	public ModelAndView updateControlValues(HttpServletRequest req, HttpServletResponse res)
	throws Exception
	{		
		// Same session engine that getDashboardState reads, fetched here for its ad hoc action.
		InteractiveEngine iEngine = (InteractiveEngine) getSessionAttribute("dashboardEngine", req);
		
		DashboardState state = getDashboardState(req);
		Map<String, String[]> controlFrameValues = new HashMap<String, String[]>();
		
		// Only control frames whose parameter appears in the request are collected; an absent
		// parameter is left out of the map rather than cleared. getParameterValues keeps every
		// value of a multi-select.
		for (DashboardControlFrame frame : state.getControlFrames()) {
			if (req.getParameter(frame.getParamName()) != null)
				controlFrameValues.put(frame.getParamName(), req.getParameterValues(frame.getParamName()));
		}
		
		// The client key from the session attribute manager is passed along with the values and
		// the state.
		iEngine.getAdhocAction().setFiltersForDashboard(controlFrameValues, state, SessionAttributeManager.getInstance().getClientKeyAsString(req));
		return generateReport(req);
	}
		
	public ModelAndView addTextLabelFrame(HttpServletRequest req, HttpServletResponse res)
	throws Exception
	{
		// add the text label frame
		getDashboardState(req).addTextLabelFrame(XSSEscapeUtil.cleanXSS(getEncodedStringParam(req, "label")), getIntParam(req, "left"), getIntParam(req, "top"), getIntParam(req, "width"), getIntParam(req, "height"));
		getDashboardState(req).calculatePageDimensions();
		getDashboardState(req).updateNextContentFramePosition();
		getDashboardState(req).updateNextControlFramePosition();

		return generateControlsAndReport(req);
	}
	
	public ModelAndView addFreeTextFrame(HttpServletRequest req, HttpServletResponse res)
	throws Exception
	{
		// add the free text frame
		getDashboardState(req).addFreeTextFrame(XSSEscapeUtil.cleanXSS(getEncodedStringParam(req, "label")), getIntParam(req, "left"), getIntParam(req, "top"), getIntParam(req, "width"), getIntParam(req, "height"));
		getDashboardState(req).calculatePageDimensions();
		getDashboardState(req).updateNextContentFramePosition();
		getDashboardState(req).updateNextControlFramePosition();

		return generateControlsAndReport(req);
	}
	
	public ModelAndView setTextLabel(HttpServletRequest req, HttpServletResponse res)
	throws Exception
	{
		// update the text label frame
		getDashboardState(req).setTextLabel(getStringParam(req, "name"), XSSEscapeUtil.cleanXSS(getEncodedStringParam(req, "label")), getIntParam(req, "width"));
		getDashboardState(req).calculatePageDimensions();
		getDashboardState(req).updateNextContentFramePosition();
		getDashboardState(req).updateNextControlFramePosition();

		return generateControlsAndReport(req);
	}

	public ModelAndView setTextFontSize(HttpServletRequest req, HttpServletResponse res)
	throws Exception
	{
		// update the text label frame
		getDashboardState(req).setTextFontSize(getStringParam(req, "name"), getIntParam(req, "size"));
		getDashboardState(req).calculatePageDimensions();
		getDashboardState(req).updateNextContentFramePosition();
		getDashboardState(req).updateNextControlFramePosition();

		return generateControlsAndReport(req);
	}

	public ModelAndView addButtonFrame(HttpServletRequest req, HttpServletResponse res)
	throws Exception
	{
		// add the button frame
		getDashboardState(req).addButtonFrame(getStringParam(req, "id"), getIntParam(req, "left"), getIntParam(req, "top"), getIntParam(req, "width"), getIntParam(req, "height"));
		getDashboardState(req).calculatePageDimensions();
		getDashboardState(req).updateNextContentFramePosition();
		getDashboardState(req).updateNextControlFramePosition();

		return generateControlsAndReport(req);
	}

	// reset parameter values for all frames in dashboard
	public ModelAndView resetParamValues(HttpServletRequest req, HttpServletResponse res) throws Exception
	{
		// Controls are re-rendered as well, so they show the reset values.
		getDashboardState(req).resetParamValues();
		
		return generateControlsAndReport(req);
	}
	
	public ModelAndView save(HttpServletRequest req, HttpServletResponse res)
	throws Exception
	{
		// Get Fields coming from the form in the UI
		String dashboardFolder = getEncodedStringParam(req, DASHBOARD_FOLDER);
		String dashboardLabel  = getEncodedStringParam(req, DASHBOARD_LABEL);
		String dashboardDesc   = getEncodedStringParam(req, DASHBOARD_DESC);
		// Anything other than "true" (ignoring case), including a missing value, means overwrite
		// was not confirmed.
		boolean overwriteOK = Boolean.parseBoolean(getStringParam(req, "aruOverwrite"));
		
		DashboardResource dashboard = (DashboardResource) getSessionAttribute("dashboardReport", req);
		// No "dashboardReport" in the session means the dashboard was never saved in this session.
		final boolean isNew = (dashboard == null); 

		//copy parameter information from the control frame to the parameter reference
		//objects in DashboardState
		getDashboardState(req).updateParamDefaults();
		// Both steps run before any naming checks, so the state is updated even if the save later
		// fails on a name clash.
		getDashboardState(req).saveAllParameterMappings();
		
		if (isNew)
		{
			dashboard = (DashboardResource) getRepository().newResource(exContext(req), DashboardResource.class);
			// The resource name is derived from the label; an empty result aborts the save.
			String dashboardName = AdhocUtils.prepareResourceName(dashboardLabel);
			if (dashboardName == null || dashboardName.length() == 0){
				throw new Exception("missing dbName parameter");
			}
			if (dashboardName.length() > DASHBOARD_LABEL_MAX_LEN){
				dashboardName = dashboardName.substring(0,DASHBOARD_LABEL_MAX_LEN);
			}
			dashboard.setName(dashboardName);
		}
		else
		{
			// name and label fields can be updated later. Label and folder field changes require setting the
			// version to -1
			if (!dashboard.getLabel().equals(dashboardLabel) 
					|| !dashboard.getParentFolder().equals(dashboardFolder) ) {
				dashboard.setVersion(-1);
			}
		}
		// A missing label falls back to the resource name, so the later label checks never see
		// null.
		if (dashboardLabel == null) {
			dashboardLabel = dashboard.getName();
		}
		if (dashboardFolder == null){
			throw new Exception("missing dashboardFolder parameter");
		}
		
		// Check for XSS attack
		String scriptRegex = "&lt;/?\\s*\\w+\\s*&gt;";
		
		// The label is URL-decoded before the search, because the pattern looks for HTML-encoded
		// tags such as "&lt;script&gt;".
		String decodedLabel = URLDecoder.decode(dashboardLabel, "UTF-8");

		Pattern regexPattern = Pattern.compile(scriptRegex);
		Matcher matcher = regexPattern.matcher(decodedLabel);
		// When a tag is found, the stored label becomes the decoded text with each tag replaced;
		// otherwise the label is kept as received, without decoding.
		if (matcher.find()){
			// Replace tag with TAG_REPLACEMENT 
			dashboardLabel = matcher.replaceAll(TAG_REPLACEMENT);
			
			log.warn("Possible cross site scripting attempt. \n Label with possible javascript or html was used. \nTag used: " + decodedLabel);
		} 

		dashboard.setLabel(dashboardLabel);
		// The state's property map gets the same label, so it matches the resource label after the
		// tag check.
		getDashboardState(req).getPropertyMap().put("dashboardName",dashboardLabel);
		if (dashboardDesc != null && dashboardDesc.length() > DASHBOARD_DESC_MAX_LEN) {
			dashboardDesc = dashboardDesc.substring(0,DASHBOARD_DESC_MAX_LEN);
		}
		dashboard.setDescription(dashboardDesc);
		dashboard.setParentFolder(dashboardFolder);
		
		// Looks up the names of resources in the target folder that already use this label.
		List resourcesWithMatchingLabel = engineService.getNamesWithLabel(dashboardFolder, dashboardLabel);
		int fileCount = resourcesWithMatchingLabel.size();
		
		// If a dashboard with the same label exists and overwriting was not confirmed, throw an error;
		// a different one if the existing dashboard is used as content of this dashboard
		if (fileCount == 1) {
			String dashboardName = (String) resourcesWithMatchingLabel.get(0);
			if (!overwriteOK) {
				
				String dashboardURI = dashboardFolder + "/" + dashboardName;
				
				List<DashboardContentFrame> frames = getDashboardState(req).getRepositoryContentFrames();
				if (frames != null) {
					for (DashboardContentFrame frame : frames) {
						Map properties = frame.getPropertyMap();
						String resourceURI = (String) properties.get("dashFrameURI");
						if (dashboardURI.equals(resourceURI))
							throw new MultipleExistingARUException(dashboardFolder);
					}
				}
				
				throw new ExistingARUException(dashboardURI);
			}
			// With overwrite confirmed, the existing resource's name is reused so the save
			// replaces it.
			dashboard.setName(dashboardName);
		}
		// More than one match cannot be resolved by a single overwrite, so it fails whether or not
		// overwrite was confirmed.
		if (fileCount > 1)
			throw new MultipleExistingARUException(dashboardFolder);
		// This is reached without a confirmed overwrite only when no resource has the label, so a
		// fresh unused name is generated.
		if (!overwriteOK) {
			dashboard.setName(engineService.getNewNonExistingID(dashboardFolder, dashboardLabel));
		}
		
		// Only a new resource gets the current state attached here; an existing one is saved with
		// the state it already carries.
		if (isNew) {
			AdhocState state = getDashboardState(req);
			dashboard.setAdhocState(state);
		}

		engineService.saveDashboard(exContext(req), dashboard);
		// The reloaded resource replaces the session copy, which the audit code later reads for
		// its URI.
		dashboard = refetchDashboard(exContext(req), dashboard);
		setSessionAttribute("dashboardReport", dashboard, req);
		return generateReport(req);
	}
	
	public ModelAndView saveTempDashboard(HttpServletRequest req, HttpServletResponse res)
	throws Exception
	{
		// The temporary name is created once per session and reused, so each call replaces the
		// same temporary resource.
		String tempDashboardName = (String) getSessionAttribute("tempDashboardName", req);
		if (tempDashboardName == null) 
		{
			tempDashboardName = "aru" + System.currentTimeMillis();
			setSessionAttribute("tempDashboardName", tempDashboardName, req);
		}
		
		DashboardResource dashboard = (DashboardResource) getRepository().newResource(exContext(req),DashboardResource.class);
		dashboard.setParentFolder(engineService.getTempFolderName());
		dashboard.setName(tempDashboardName);
		dashboard.setLabel(tempDashboardName);
		
		// The state to store comes from getState, read before the parameter defaults and mappings
		// are copied below.
		AdhocState state = getState(req);
		//copy parameter information from the control frame to the parameter reference
		//objects in DashboardState
		getDashboardState(req).updateParamDefaults();
		getDashboardState(req).saveAllParameterMappings();
		dashboard.setAdhocState(state);

		// Any earlier temporary dashboard at the same URI is deleted before the new one is saved.
		DashboardResource oldTempDashboard = (DashboardResource)getRepository().getResource(exContext(req), dashboard.getURIString());
		if (oldTempDashboard != null)
		{
			getRepository().deleteResource(exContext(req), oldTempDashboard.getURIString());
		}
		engineService.saveDashboard(exContext(req), dashboard);
		return generateReport(req);
	}
	
	/**
	 * Reloads the saved dashboard from the repository and gives it the state of the original.
	 * 
	 * @param ctx
	 * @param origReport
	 * @return the reloaded dashboard resource
	 */
	private DashboardResource refetchDashboard(ExecutionContext ctx, DashboardResource origReport)
	{
		// The state is taken from the object before the reload and put back on the fresh resource,
		// so the session copy keeps the in-memory state.
		AdhocState savedState = origReport.getAdhocState();
		DashboardResource newDashboardResource = (DashboardResource) getRepository().getResource(ctx, origReport.getURIString());
		newDashboardResource.setAdhocState(savedState);
		
		return newDashboardResource;
	}

	/**
	 * Rebuilds the dashboard parameter list from scratch by walking every content frame. A
	 * LinkedHashSet collects names in first-seen order and ignores duplicates, so a name shared by
	 * two frames appears once, at its first position.
	 */
	public void updateDashboardParameters(HttpServletRequest req) throws Exception 
	{
		getDashboardState(req).clearParameters();

		LinkedHashSet<String> orderedParamNames = new LinkedHashSet<String>();
		
		Iterator framesIt = getDashboardState(req).getContentFrames().iterator();
		while (framesIt.hasNext())
		{
			InteractiveEngine iEngine = (InteractiveEngine) getSessionAttribute("dashboardEngine", req);  
			DashboardContentFrame thisFrame = (DashboardContentFrame) framesIt.next();
			// Frames whose content has no parameters add no names but still trigger the
			// control-value update below.
			if (thisFrame.contentSupportsParameters())
			{
				DashboardState dashboardState = getDashboardState(req);
				iEngine.getAdhocAction().initDashboardParameters(exContext(req), thisFrame, dashboardState, orderedParamNames);
			}
			((DashboardState) iEngine.getState()).updateParamsWithControlFrameValues(false);
		}	
		
		getDashboardState(req).setOrderedParamNames(orderedParamNames);
	}
	
	/**
	 * Same audit wrapping as generateReport, but it asks the engine to prepare content for the
	 * controls as well as the state.
	 */
	protected ModelAndView generateControlsAndReport(HttpServletRequest req) throws Exception
	{
		createAuditEvent();
		addRequestPropertiesToAuditEvent(req);
		InteractiveDashboardEngine iEngine = (InteractiveDashboardEngine) getSessionAttribute("dashboardEngine", req);
		iEngine.setContentForControls();
		// The first argument is passed as null for every dashboard render here.
		ModelAndView interactiveReport = iEngine.getInteractiveReport(null, req);
		closeAuditEvent();
		return interactiveReport;
	}
	
	/**
	 * Renders only the state content; actions whose edit cannot change controls use this path.
	 */
	protected ModelAndView generateReport(HttpServletRequest req) throws Exception
	{
		createAuditEvent();
		addRequestPropertiesToAuditEvent(req);
		InteractiveDashboardEngine iEngine = (InteractiveDashboardEngine) getSessionAttribute("dashboardEngine", req);
		iEngine.setContentForStateOnly();
		ModelAndView interactiveReport = iEngine.getInteractiveReport(null, req);
		closeAuditEvent();
		return interactiveReport;
	}
	
	protected InteractiveEngine getInteractiveEngine(HttpServletRequest req)
	{
		return (InteractiveEngine) getSessionAttribute("dashboardEngine", req);
	}
	
	/**
	 * Every action reads the state through the session engine, so a missing engine attribute makes
	 * these actions fail.
	 */
	private DashboardState getDashboardState(HttpServletRequest req)
	{
		return (DashboardState) getInteractiveEngine(req).getState();
	}
	
	/**
	 * This is the method called by a session heartbeat in the browser. At the
	 * moment, it performs no real action.
	 * 
	 * @param req the servlet request
	 * @param res the servlet response
	 * @return ModelAndView the next page to go to  
	 * @exception Exception if the report cannot be generated
	 */
	public ModelAndView tryToKeepServerAlive( HttpServletRequest req, HttpServletResponse res ) throws Exception
	{
		log.debug("Keeping server alive..");
		return generateReport(req);
	}
	
	/** 
	 * Sets the conversion factor of this dashboard from the "conversionFactor"
	 * request parameter; an unparsable value is logged and ignored.
	 * 
	 * @param req
	 * @param res
	 * @return ModelandView
	 * @exception Exception if the report cannot be generated
	 */
	public ModelAndView setConversionFactor( HttpServletRequest req, HttpServletResponse res ) throws Exception
	{
		// The -1 starting value is never stored: the state changes only when parsing succeeded.
		float conversionFactor = -1f;
		boolean conversionSuccess = false;
		
		String queryParameter = getStringParam(req, "conversionFactor");
		try {
			conversionFactor = Float.parseFloat(queryParameter);
			conversionSuccess = true;
		} catch (NumberFormatException numberException) {
			log.error("Unable to parse conversion factor for dashboard mode change");
		} finally {
			// The flag is checked in finally, so a parse failure leaves the state's factor
			// unchanged while the request still renders.
			if (conversionSuccess) {
				DashboardState dashboardState = getDashboardState(req);
				dashboardState.setConversionFactor(conversionFactor);
			}
		}
		
		return generateReport(req);
	}
	
	/** 
	 * Switches the dashboard to proportional (relative) sizing, applying the
	 * conversion and growth factors from the request to the frames.
	 * 
	 * @param req
	 * @param res
	 * @return ModelandView
	 * @exception Exception if the report cannot be generated
	 */
	public ModelAndView convertToProportionalMode( HttpServletRequest req, HttpServletResponse res ) throws Exception
	{
		DashboardState dashboardState = getDashboardState(req);
		// A parse failure returns -1, which is treated as a factor of 1, so frames are resized
		// without scaling.
		float sizeFactor = setSizeConversionFactorOnState(req, dashboardState);
		// Growth factors are stored only when both parts parse; otherwise the state keeps its
		// previous values.
		setGrowthFactorOnState(req, dashboardState);
		if (sizeFactor == -1)
			sizeFactor = 1f;
		
		dashboardState.useAbsoluteSizing(false);
		dashboardState.resizeAndMoveFrames(sizeFactor);
		
		return generateReport(req);
	}
	
	/** 
	 * Switches the dashboard to fixed (absolute) sizing, applying the conversion
	 * factor from the request to the frames and then resetting it to 1.
	 * 
	 * @param req
	 * @param res
	 * @return ModelandView
	 * @exception Exception if the report cannot be generated
	 */
	public ModelAndView convertToFixedMode( HttpServletRequest req, HttpServletResponse res ) throws Exception
	{
		DashboardState dashboardState = getDashboardState(req);
		float sizeFactor = setSizeConversionFactorOnState(req, dashboardState);
		dashboardState.useAbsoluteSizing(true);
		if (sizeFactor == -1)
			sizeFactor = 1f;
		
		dashboardState.useAbsoluteSizing(true);
		// After the frames are scaled, the stored factor is set to 1, so a later conversion starts
		// from the fixed sizes.
		dashboardState.resizeAndMoveFrames(sizeFactor);
		dashboardState.setConversionFactor(1); // fixed mode is set as is -- no conversion factor is to be kept
		
		return generateReport(req);
	}
	
	/**
	 * Parses "conversionFactor", stores it on the state when valid, and returns it; "1.5" stores
	 * and returns 1.5, and an unparsable value returns -1 and stores nothing.
	 */
	private float setSizeConversionFactorOnState(HttpServletRequest req,
			DashboardState dashboardState) {
		float conversionFactor = -1f;
		boolean conversionSuccess = false;
		
		String queryParameter = getStringParam(req, "conversionFactor");
		try {
			conversionFactor = Float.parseFloat(queryParameter);
			conversionSuccess = true;
		} catch (NumberFormatException numberException) {
			log.error("Unable to parse conversion factor for dashboard mode change");
			// The finally block still runs after this return, but the flag is false, so nothing is
			// stored.
			return conversionFactor;
		} finally {
			if (conversionSuccess) {
				dashboardState.setConversionFactor(conversionFactor);
			}
		}
		return conversionFactor;
	}
	

	/**
	 * Expects "growthFactor" as "width_height"; "1.2_0.8" stores 1.2 for width and 0.8 for height.
	 * If either part fails to parse, neither is stored.
	 */
	private void setGrowthFactorOnState(HttpServletRequest req,
			DashboardState dashboardState) {
		float widthGrowthFactor = -1f;
		float heightGrowthFactor = -1f;
		
		boolean conversionSuccess = false;
		
		String queryParameter = getStringParam(req, "growthFactor");
		String[] paramValues = queryParameter.split("_");
		try {
			widthGrowthFactor = Float.parseFloat(paramValues[0]);
			heightGrowthFactor = Float.parseFloat(paramValues[1]);
			conversionSuccess = true;
		} catch (NumberFormatException numberException) {
			log.error("Unable to parse conversion factor for dashboard mode change");
			return;
		} finally {
			if (conversionSuccess) {
				dashboardState.setWidthGrowthFactor(widthGrowthFactor);
				dashboardState.setHeightGrowthFactor(heightGrowthFactor);
			}
		}
	}
	
	@Override
	@SuppressWarnings("unchecked")
	protected void createAuditEvent() {
		// Starts a new "dashboardEditing" event that the two methods below look up by the same
		// type name.
		auditContext.doInAuditContext( new AuditContext.AuditContextCallback() {
			@Override
			public void execute() {
				auditContext.createAuditEvent("dashboardEditing");
			}
		});
	}
	@SuppressWarnings("unchecked")
	@Override
	protected void addRequestPropertiesToAuditEvent(final HttpServletRequest req) throws Exception {
		// Fills the open "dashboardEditing" event with the dashboard URI, when a saved dashboard
		// is in the session, and the current action, session and step identifiers.
		auditContext.doInAuditContext("dashboardEditing", new AuditContext.AuditContextCallbackWithEvent(){
			@Override
			public void execute(AuditEvent auditEvent) {
				
				DashboardResource dashboard = (DashboardResource) getSessionAttribute("dashboardReport", req);
				if (dashboard!=null && dashboard.getURIString()!=null){
					auditEvent.setResourceUri(dashboard.getURIString());
					auditContext.setResourceTypeToAuditEvent(DashboardResource.class.getName(), auditEvent);
				}				
				auditContext.addPropertyToAuditEvent("dashboardAction", AdhocMonitorHolder.getRequestInfo().getAction(), auditEvent);
				// The monitor's hash code is recorded as the session identifier.
				auditContext.addPropertyToAuditEvent("dashboardSessionId", AdhocMonitorHolder.getMonitor().hashCode(), auditEvent);
				auditContext.addPropertyToAuditEvent("dashboardStepId", AdhocMonitorHolder.getMonitor().getAuditStepId(), auditEvent);
				
				// Only a request that adds a report unit as a content frame also records the
				// decoded report uri.
				if("addContentFrame".equals(AdhocMonitorHolder.getRequestInfo().getAction()) && 
						"com.brirenex.jasperserver.api.metadata.jasperreports.domain.ReportUnit".equals(req.getParameter("type")))
				{
					try {
						auditContext.addPropertyToAuditEvent("reportUri", URLDecoder.decode(req.getParameter("uri"), "UTF-8"), auditEvent);
					} catch (UnsupportedEncodingException e) {
						// The callback cannot throw checked exceptions, so the encoding failure is
						// rethrown unchecked.
						throw new RuntimeException(e);
					}
				}
			}
				
		});
	}
	
	@SuppressWarnings("unchecked")
	@Override
	protected void closeAuditEvent() {
		// Closes the event opened by createAuditEvent; the render helpers call it last, after the
		// view is built.
		auditContext.doInAuditContext("dashboardEditing", new AuditContext.AuditContextCallbackWithEvent(){
			@Override
			public void execute(AuditEvent auditEvent) {
				auditContext.closeAuditEvent(auditEvent);
			}
		});
	}
}
