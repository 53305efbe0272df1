/*
 * Dashboard flavour of the interactive engine. It builds a fresh DashboardViewModel on each
 * generateViewModel call, carries generic data over from any previous model, runs the inherited
 * commonViewModelInit, and then copies layout, frame, sizing, refresh and parameter values from
 * the DashboardState held in the inherited state field. getReportPage hands back whichever dynamic
 * page setContentForControls or setContentForStateOnly last picked, and returns null until one of
 * them has run. A dashboard compiles no query.
 */
package com.brirenex.ji.adhoc;

import com.brirenex.jasperserver.war.util.CalendarFormatProvider;
import com.brirenex.ji.adhoc.presenter.InteractiveEngine;
import com.brirenex.ji.adhoc.query.CompiledQuery;
import com.brirenex.ji.adhoc.strategy.AdhocDataStrategy;
import com.google.common.base.Optional;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class InteractiveDashboardEngine extends InteractiveEngine
{

    /**
     * Page name returned by getReportPage; it stays null until setContentForControls or
     * setContentForStateOnly assigns it.
     */
    private String dynamicContent;
    protected CalendarFormatProvider calendarFormatProvider;

    /**
     * Casts the inherited state, so it throws ClassCastException if this engine was given a state
     * of another type.
     */
    public DashboardState getDashboardState()
    {
        return (DashboardState) state;
    }

    public DashboardViewModel getDashboardDataSet()
    {
        return (DashboardViewModel) getViewModel();
    }

    /**
     * The flag is ignored, so detailed and plain lookups both use the same key.
     */
    public String getViewType(boolean detailed)
    {
        return "dashboard";
    }

    /**
     * The strategy argument is not used. The new model must be stored in the viewModel field
     * before commonViewModelInit and updateDataSetFromState run, because both reach it through
     * getViewModel rather than a parameter.
     */
    public ViewModel generateViewModel(AdhocDataStrategy strategy) throws Exception
    {
        final ViewModel oldViewModel = viewModel;

        viewModel = new DashboardViewModel();

        // On the first call there is no old model, so nothing is copied and commonViewModelInit is
        // told to fill messages, locale and time zone itself.
        if(oldViewModel != null)
            viewModel.copyGenericDataFromOldViewModel(oldViewModel);

        commonViewModelInit(oldViewModel != null);

        updateDataSetFromState((DashboardState) state);

        return viewModel;
    }

    /**
     * The display group is ignored, so this gives the same result as the one-argument form.
     */
    public ViewModel generateViewModel(AdhocDataStrategy strategy, Map displayGroup) throws Exception
    {
        return generateViewModel(strategy);
    }

    // A dashboard has no query of its own.
    public Optional<CompiledQuery> recompileQuery(AdhocDataStrategy strategy) throws Exception
    {
        return Optional.absent();
    }

    public String getReportPage()
    {
        return getDynamicContent();
    }

    public String getDynamicContent()
    {
        return dynamicContent;
    }

    public void setContentForControls()
    {
        // The page is looked up by key through getResponsePage, so the result is whatever the
        // engine service maps that key to.
        dynamicContent = getResponsePage("dashboardControls");
    }

    public void setContentForStateOnly()
    {
        dynamicContent = getResponsePage("dashboardState");
    }

    /**
     * Builds a map whose iteration order follows getOrderedParamNames rather than the state's
     * parameter map. For example, order [b, a] with parameters {a, b, c} yields b then a, and c is
     * dropped. A listed name with no parameter is kept with a null value, and a name listed twice
     * keeps its first position.
     */
    private LinkedHashMap<String, DashboardParameter> getParameterLinkedList(DashboardState state)
    {
        Map<String, DashboardParameter> stateParamMap = state.getDashboardParameters();
        LinkedHashMap<String, DashboardParameter> result = new LinkedHashMap<String, DashboardParameter>();

        Iterator<String> it = state.getOrderedParamNames().iterator();
        while(it.hasNext())
        {
            String nextName = it.next();
            result.put(nextName, stateParamMap.get(nextName));
        }

        return result;

    }
    
    /**
     * Assumes generateViewModel has already put a DashboardViewModel into the field; any other
     * model type makes the cast fail.
     */
    private void updateDataSetFromState(DashboardState state)
    {
    	DashboardViewModel dashboardViewModel = (DashboardViewModel)getViewModel();
    	
        dashboardViewModel.setState(state);
        
        dashboardViewModel.setCalendarDatePattern(state.getCalendarDatePattern());
        dashboardViewModel.setCalendarDateTimePattern(state.getCalendarDateTimePattern());

        dashboardViewModel.setTitle(state.getTitle());

        dashboardViewModel.setLayoutSize(state.getLayoutSize());
        dashboardViewModel.setOversized(state.getIsOversized());
        // Inverted on purpose: cannotResize is true when the state reports that proportional
        // resizing did not happen as requested.
        dashboardViewModel.setCannotResize(! state.getProportionallyResizedAsRequested()) ;
        dashboardViewModel.setContentFrames(state.getContentFrames());
        dashboardViewModel.setControlFrames(state.getControlFrames());
        dashboardViewModel.setTextFrames(state.getTextFrames());
        dashboardViewModel.setClickableFrames(state.getClickableFrames());
        dashboardViewModel.setGridSize(state.getGridSize());
        
        dashboardViewModel.setPaperSize(state.getPaperSize());

        dashboardViewModel.setLayoutLeft(state.getLayoutLeft());
        dashboardViewModel.setLayoutTop(state.getLayoutTop());
        // The view model's layout width and height come from the state's content size, not from
        // the layout size set above.
        dashboardViewModel.setLayoutWidth(state.getContentWidth());
        dashboardViewModel.setLayoutHeight(state.getContentHeight());
        dashboardViewModel.setNextContentFrameName(state.getNextFrameName("contentType"));
        dashboardViewModel.setNextContentFrameLeft(state.getNextContentFrameLeft());
        dashboardViewModel.setNextContentFrameTop(state.getNextContentFrameTop());
        dashboardViewModel.setNextContentFrameWidth(state.getNextContentFrameWidth());
        dashboardViewModel.setNextContentFrameHeight(state.getNextContentFrameHeight());
        dashboardViewModel.setNextNonContentFrameLeft(state.getNextNonContentFrameLeft());
        dashboardViewModel.setNextNonContentFrameTop(state.getNextNonContentFrameTop());
        dashboardViewModel.setNextNonContentFrameWidth(state.getNextNonContentFrameWidth());
        dashboardViewModel.setNextNonContentFrameHeight(state.getNextNonContentFrameHeight());
        dashboardViewModel.setDisplayNextContentFrameCue(state.getDisplayNextContentFrameCue());
        dashboardViewModel.setResyncRequired(state.getResyncRequired());
        dashboardViewModel.setAutoRefreshOptions(state.getAutoRefreshOptions());
        dashboardViewModel.setLayoutSizeOptions(state.getNominalScreenSizeOptions());
        dashboardViewModel.useAbsoluteSizing(state.getUseAbsoluteSizing());
        // Passes the ordered copy so the view sees parameters in the state's declared order.
        dashboardViewModel.setDashboardParameters(getParameterLinkedList(state));
        dashboardViewModel.setClickableControlIDs((state.getAddedClickableControlIDs()));
        dashboardViewModel.setConversionFactor(state.getConversionFactor());
        
    }
}
