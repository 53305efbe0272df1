/*
 * Starts the web application context from its XML configuration once for the class and closes it
 * after both tests. savedAndLoadedView builds a view over the sample domain whose metadata also
 * holds customers.customer_fax and a calculated fax_label over it. It saves the view, loads it
 * through the view service and requires its references to be unresolved. One test repairs with the
 * default normalization, which removes both fields from groups and metadata and returns true. The
 * other passes DeleteUnresolvedSkippingCalcsAndRefreshMetadata, which removes only the fax field,
 * keeps the calculated one and returns false.
 */
package com.brirenex.ji.adhoc.normalization;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.brirenex.commons.adhoc.AdhocField;
import com.brirenex.jasperserver.api.common.domain.impl.ExecutionContextImpl;
import com.brirenex.jasperserver.api.metadata.common.domain.util.RefSets;
import com.brirenex.ji.adhoc.AdhocDataViewImpl;
import com.brirenex.ji.adhoc.AdhocUnifiedState;
import com.brirenex.ji.adhoc.metadata.AdhocDomainQueryMetadata;
import com.brirenex.ji.adhoc.service.AdhocDataViewRepositoryService;
import com.brirenex.ji.adhoc.service.AdhocEngineServiceImpl;
import com.brirenex.ji.adhoc.service.EasyXMLizer;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;

import org.eclipse.jetty.servlet.ServletContextHandler;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.web.context.support.XmlWebApplicationContext;

/**
 * A view over the sample domain saved with a field the domain no longer holds (and a calculated field over it),
 * loaded back through the view service and repaired through its reference normalization, as the host asks a view
 * to when its data source changed.
 */
public class ViewNormalizationTest {

    /**
     * This context is shared by both tests; start creates it and stop closes it.
     */
    private static XmlWebApplicationContext program;

    @BeforeClass
    public static void start() {
        program = new XmlWebApplicationContext();
        // The web application context is given a servlet context from a Jetty handler before it is
        // refreshed.
        program.setServletContext(new ServletContextHandler().getServletContext());
        // The path is relative to the working directory, so the tests must run from the module
        // root.
        program.setConfigLocation("file:src/main/webapp/WEB-INF/applicationContext.xml");
        program.refresh();
    }

    @AfterClass
    public static void stop() {
        program.close();
    }

    /**
     * Each test passes its own name so that the two saved views do not share a URI.
     */
    private static AdhocDataViewImpl savedAndLoadedView(String name) throws Exception {
        AdhocEngineServiceImpl engine = program.getBean("adhocEngineService", AdhocEngineServiceImpl.class);
        AdhocDomainQueryMetadata metadata = new AdhocDomainQueryMetadata(engine, "/domains/SampleDomain", Locale.US,
                TimeZone.getTimeZone("UTC"), new HashMap<String, Object>());
        metadata.initQuery(Arrays.asList("customer_country", "order_quantity"), null);
        // The fax field is added to the view's metadata only; the check after loading requires it
        // to be reported unresolved.
        metadata.addField(new AdhocField("customers.customer_fax", "java.lang.String"));
        AdhocField faxLabel = new AdhocField("fax_label", "java.lang.String");
        // The expression reads customers.customer_fax, which ties fax_label to the missing field.
        faxLabel.setExpression("concat('fax ', customers.customer_fax)");
        metadata.addField(faxLabel);
        AdhocUnifiedState state = new AdhocUnifiedState("table");
        state.setFieldManager(metadata);
        state.insertGroup("customers.customer_country", 0);
        // The groups become country at 0, fax at 1 and fax_label at 2, with one measure at 0.
        state.insertGroup("customers.customer_fax", 1);
        state.insertGroup("fax_label", 2);
        state.insertMeasure(0, "orders.order_quantity");
        AdhocDataViewImpl view = new AdhocDataViewImpl();
        view.setParentFolder("/public/adhoc");
        view.setName(name);
        view.setLabel(name);
        view.setDataSourceReference("/domains/SampleDomain");
        view.setAdhocState(state);
        program.getBean("adhocEasyXMLizer", EasyXMLizer.class).saveAdhocStateToResource(view);
        engine.saveDataView(new ExecutionContextImpl(), view);

        AdhocDataViewImpl loaded = (AdhocDataViewImpl) program.getBean("adhocDataViewService", AdhocDataViewRepositoryService.class)
                .getAdhocDataView(new ExecutionContextImpl(), "/public/adhoc/" + name);
        // Both tests rely on this precondition: the loaded view has unresolved dependent
        // references.
        assertTrue(RefSets.hasUnresolved(loaded.getDependentReferences()));
        return loaded;
    }

    @Test
    public void theRepairDeletesTheMissingFieldAndTheCalculatedFieldOverItFromStateAndMetadata() throws Exception {
        AdhocDataViewImpl view = savedAndLoadedView("FaxView");
        AdhocUnifiedState state = (AdhocUnifiedState) view.getAdhocState();

        // The default repair reports success and drops the groups from three to one: fax and
        // fax_label go, and country stays at index 0.
        assertTrue(view.normalizeReferences());
        assertEquals(1, state.getNumberOfGroups());
        assertEquals("customers.customer_country", state.getGroup(0).getFieldName());
        assertEquals("orders.order_quantity", state.getMeasure(0).getFieldName());
        assertNull(state.getFieldManager().findField("customers.customer_fax"));
        assertNull(state.getFieldManager().findField("fax_label"));
        assertFalse(RefSets.hasUnresolved(view.getDependentReferences()));
    }

    @Test
    public void theRepairSkippingCalculatedFieldsKeepsThemAndReportsTheViewUnresolved() throws Exception {
        AdhocDataViewImpl view = savedAndLoadedView("FaxLabelView");
        AdhocUnifiedState state = (AdhocUnifiedState) view.getAdhocState();

        // This repair reports the view still unresolved and leaves two groups: fax is removed and
        // fax_label moves from index 2 to index 1.
        assertFalse(view.normalizeReferences(new DeleteUnresolvedSkippingCalcsAndRefreshMetadata()));
        assertEquals(2, state.getNumberOfGroups());
        assertEquals("fax_label", state.getGroup(1).getFieldName());
        assertNull(state.getFieldManager().findField("customers.customer_fax"));
        assertNotNull(state.getFieldManager().findField("fax_label"));
    }
}
