/*
 * Stores a view in the legacy chart form, reads it back by repository path, and expects it in
 * "ichart" mode. It then converts the reloaded view to an AdhocView and checks the first row-axis
 * level and the chart component's type. The view, the XMLizer and the three services all come from
 * the shared AdhocContext, so the save and the reload reach the same repository.
 */
package com.brirenex.ji.adhoc_engine.migration;

import static org.junit.Assert.assertEquals;

import com.brirenex.jasperserver.api.common.domain.impl.ExecutionContextImpl;
import com.brirenex.ji.adhoc.AdhocContext;
import com.brirenex.ji.adhoc.AdhocDataView;
import com.brirenex.ji.adhoc.AdhocUnifiedState;
import com.brirenex.ji.adhoc.service.AdhocDataViewRepositoryService;
import com.brirenex.ji.adhoc.service.AdhocDataViewServiceTest;
import com.brirenex.ji.adhoc.service.AdhocEngineServiceImpl;
import com.brirenex.ji.adhoc.service.EasyXMLizer;
import com.brirenex.ji.adhoc_engine.AdhocView;
import com.brirenex.ji.adhoc_engine.migration.converter.AdHocViewMigrationConverter;
import com.brirenex.ji.adhoc_engine.query.AppMultiAxisQuery;
import com.brirenex.ji.adhoc_engine.query.group.axis.GroupAxisName;
import com.brirenex.ji.adhoc_engine.view.Component;

import java.util.Locale;
import java.util.TimeZone;

import org.junit.Test;
import org.springframework.context.ApplicationContext;

/**
 * A view stored in the legacy chart form (mode "chart", chart type "1_bar"): loading it through the view service
 * upgrades it to an intelligent chart, and the program's migration converter turns it into an AdhocView.
 */
public class AdHocViewMigrationTest {

    @Test
    public void legacyChartViewLoadsAsAnIntelligentChartAndMigratesToAnAdhocView() throws Exception {
        ApplicationContext context = AdhocContext.get();
        // The reload below expects this view at /public/adhoc/LegacyChartView.
        AdhocDataView saved = AdhocDataViewServiceTest.newView(context, "LegacyChartView");
        AdhocUnifiedState legacy = (AdhocUnifiedState) saved.getAdhocState();
        legacy.setMode("chart");
        legacy.getChartState().setChartType("1_bar");
        // The edited state goes to the XMLizer before the engine service saves the view; the
        // reload then reads a new object from the repository rather than this one.
        context.getBean("adhocEasyXMLizer", EasyXMLizer.class).saveAdhocStateToResource(saved);
        context.getBean("adhocEngineService", AdhocEngineServiceImpl.class).saveDataView(new ExecutionContextImpl(), saved);

        AdhocDataView view = context.getBean("adhocDataViewService", AdhocDataViewRepositoryService.class)
                .getAdhocDataView(new ExecutionContextImpl(), "/public/adhoc/LegacyChartView");
        // The stored mode was "chart"; the reloaded view must report "ichart".
        assertEquals("ichart", view.getAdhocState().getMode());

        // A fixed locale and time zone are passed rather than the JVM defaults.
        AdhocView adhocView = context.getBean("adHocViewMigrationConverter", AdHocViewMigrationConverter.class)
                .convertToAdHocView(view, Locale.US, TimeZone.getTimeZone("UTC"));
        // The cast expects a multi-axis query; any other query type fails the test with a
        // ClassCastException.
        AppMultiAxisQuery query = (AppMultiAxisQuery) adhocView.getQuery();
        assertEquals("customer_country", query.getGroupBy().getAxis(GroupAxisName.ROWS).getItems().get(0).getDimensionName());
        Component chart = adhocView.getComponent().getComponents().get(0);
        assertEquals("chart", chart.getComponentType());
        // "1_bar" must come out as COLUMN_CHART. String.valueOf turns a missing property into
        // "null", which fails the assertion instead of throwing.
        assertEquals("COLUMN_CHART", String.valueOf(chart.getProperty("type")));
    }
}
