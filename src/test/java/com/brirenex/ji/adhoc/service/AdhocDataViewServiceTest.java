/*
 * newView builds an unsaved table view at /public/adhoc over the sample domain, with one group and
 * one measure; other test classes reuse it. Each test saves its view by writing the state into its
 * resource and then saving through the engine service, using its own view name. The tests then go
 * through three services. The view service loads the view back with its state, field types, spacer
 * columns and runtime bundle. The reference detection service lists a report on a saved view as
 * its dependent. The loading service named by the bean.reportLoadingService setting loads a view
 * with a control.
 */
package com.brirenex.ji.adhoc.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import com.brirenex.jasperserver.api.common.domain.impl.ExecutionContextImpl;
import com.brirenex.jasperserver.api.metadata.common.domain.ResourceLookup;
import com.brirenex.jasperserver.api.metadata.common.service.RepositoryService;
import com.brirenex.jasperserver.api.metadata.jasperreports.domain.ReportUnit;
import com.brirenex.jasperserver.api.metadata.common.domain.ResourceReference;
import com.brirenex.jasperserver.api.metadata.common.domain.client.InputControlImpl;
import com.brirenex.jasperserver.inputcontrols.cascade.CachedEngineService;
import com.brirenex.ji.adhoc.AdhocContext;
import com.brirenex.ji.adhoc.AdhocDataView;
import com.brirenex.ji.adhoc.AdhocDataViewImpl;
import com.brirenex.ji.adhoc.AdhocUnifiedState;
import com.brirenex.ji.adhoc.metadata.IAdhocMetadataFactory;

import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.junit.Test;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ConfigurableApplicationContext;

/**
 * An ad hoc view over the sample domain saved in the repository, then loaded back through the view service; a report
 * built on a saved view is found as the view's dependent; a view's controls load through the view loading service.
 */
public class AdhocDataViewServiceTest {

    /**
     * The returned view is not saved; callers write its state into its resource and save it, and
     * may move it first.
     */
    public static AdhocDataView newView(ApplicationContext context, String name) throws Exception {
        AdhocUnifiedState state = new AdhocUnifiedState("table");
        // The field manager comes from the metadata factory for the sample domain, with null as
        // its second argument, US locale and UTC.
        state.setFieldManager(context.getBean("adhocMetadataFactory", IAdhocMetadataFactory.class)
                .getDatasourceMetadata("/domains/SampleDomain", null, Locale.US, TimeZone.getTimeZone("UTC")));
        state.insertGroup("customer_country", 0);
        state.insertMeasure(0, "order_quantity");
        AdhocDataViewImpl view = new AdhocDataViewImpl();
        view.setParentFolder("/public/adhoc");
        view.setName(name);
        view.setLabel(name);
        view.setDataSourceReference("/domains/SampleDomain");
        view.setAdhocState(state);
        return view;
    }

    @Test
    public void savedViewLoadsBackWithItsStateOverTheDomain() throws Exception {
        ApplicationContext context = AdhocContext.get();
        AdhocDataView saved = newView(context, "CountryView");
        context.getBean("adhocEasyXMLizer", EasyXMLizer.class).saveAdhocStateToResource(saved);
        context.getBean("adhocEngineService", AdhocEngineServiceImpl.class).saveDataView(new ExecutionContextImpl(), saved);

        AdhocDataView view = context.getBean("adhocDataViewService", AdhocDataViewRepositoryService.class)
                .getAdhocDataView(new ExecutionContextImpl(), "/public/adhoc/CountryView");
        AdhocUnifiedState state = (AdhocUnifiedState) view.getAdhocState();
        assertEquals("/domains/SampleDomain", view.getDataSource().getReferenceURI());
        assertEquals("customer_country", state.getGroup(0).getFieldName());
        assertEquals("order_quantity", state.getMeasure(0).getFieldName());
        // The field type comes from the domain metadata attached to the loaded state.
        assertEquals("java.lang.String", state.getFieldManager().findField("customer_country").getType());
        // the state read back makes its spacer columns by the program's column factory (adhocFactory)
        assertEquals("Spacer", state.insertSingleMeasure(-1, "_spacer").getFieldTitle());
        // the view's runtime metadata labels the fields of the view's JRXML through its bundle (MetadataBundleControl)
        assertEquals("customer_country", context.getBean("adhocMetadataFactory", IAdhocMetadataFactory.class)
                .getRuntimeDataViewMetadata("/public/adhoc/CountryView", Locale.US, TimeZone.getTimeZone("UTC")).getBundle().getString("customer_country"));
    }

    @Test
    public void aReportOnAViewIsListedAsTheViewsDependent() throws Exception {
        ApplicationContext context = AdhocContext.get();
        AdhocDataView view = newView(context, "DependedView");
        context.getBean("adhocEasyXMLizer", EasyXMLizer.class).saveAdhocStateToResource(view);
        context.getBean("adhocEngineService", AdhocEngineServiceImpl.class).saveDataView(new ExecutionContextImpl(), view);
        RepositoryService repository = context.getBean("repositoryService", RepositoryService.class);
        // DependentReport is re-pointed at the saved view, while OtherReport keeps the data source
        // ordersReport gives it, so the search must skip it.
        ReportUnit report = AdhocContext.ordersReport(repository, "/public/adhoc", "DependentReport");
        report.setDataSourceReference("/public/adhoc/DependedView");
        repository.saveResource(null, report);
        repository.saveResource(null, AdhocContext.ordersReport(repository, "/public/adhoc", "OtherReport"));

        List<ResourceLookup> dependents = context.getBean("adhocReferenceDetectionService", AdhocReferenceDetectionService.class)
                .findReportUnitReferences(new ExecutionContextImpl(), "/public/adhoc/DependedView", 10);
        // Exactly one dependent is expected, so OtherReport must not be listed.
        assertEquals(1, dependents.size());
        assertEquals("/public/adhoc/DependentReport", dependents.get(0).getURIString());
    }

    @Test
    public void aViewAndItsControlsAreLoadedThroughTheViewLoadingService() throws Exception {
        ApplicationContext context = AdhocContext.get();
        AdhocDataView saved = newView(context, "ControlledView");
        InputControlImpl country = new InputControlImpl();
        country.setName("country");
        country.setLabel("Country");
        // The control is added before the state is written and the view saved, so that it is
        // stored with the view.
        saved.addInputControl(country);
        context.getBean("adhocEasyXMLizer", EasyXMLizer.class).saveAdhocStateToResource(saved);
        context.getBean("adhocEngineService", AdhocEngineServiceImpl.class).saveDataView(new ExecutionContextImpl(), saved);
        // the loading service the program's setting names, as the host's services are given it
        AdHocViewReportLoadingService loading = context.getBean(((ConfigurableApplicationContext) context).getBeanFactory()
                .resolveEmbeddedValue("${bean.reportLoadingService}"), AdHocViewReportLoadingService.class);
        ResourceReference uri = new ResourceReference("/public/adhoc/ControlledView");

        AdhocDataView view = loading.getFinalResource(new ExecutionContextImpl(), uri, AdhocDataView.class);
        // A view loaded through this service must come back with its field manager set.
        assertNotNull(view.getAdhocState().getFieldManager());
        // a view with a group and a measure makes a report of its own
        assertFalse(loading.isDummyReport(new ExecutionContextImpl(), uri));
        // The engine's control list for the loaded view must start with the "country" control
        // added before saving.
        assertEquals("country", context.getBean("cachedEngineService", CachedEngineService.class).getInputControls(view).get(0).getName());
    }
}
