/*
 * Checks the parameters that two discovery strategy beans report for resources saved in the
 * program's repository. One test saves an ad hoc view with a helper from another test class. It
 * expects both the view and a report unit whose data source is that view to yield the view's
 * single control. The other test saves a sales report, points it at a JDBC data source and expects
 * the report's three parameters. describe flattens each result to one string, so a single equality
 * check covers ids, labels, value types, URIs and their order.
 */
package com.brirenex.ji.remote.discovery.strategy;

import static org.junit.Assert.assertEquals;

import com.brirenex.jasperserver.api.engine.scheduling.quartz.ReportOptionsExecutionJobTest;
import com.brirenex.jasperserver.api.metadata.common.domain.FileResource;
import com.brirenex.jasperserver.api.metadata.common.service.RepositoryService;
import com.brirenex.jasperserver.api.metadata.jasperreports.domain.ReportUnit;
import com.brirenex.jasperserver.dto.discovery.Parameter;
import com.brirenex.jasperserver.remote.discovery.DiscoveryStrategy;
import com.brirenex.ji.adhoc.AdhocDataView;
import com.brirenex.ji.adhoc.service.AdhocInputControlsTest;

import java.util.List;

import org.eclipse.jetty.servlet.ServletContextHandler;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.web.context.support.XmlWebApplicationContext;

/**
 * Parameters of saved ad hoc views and of a report unit over one, discovered by the program's strategies.
 */
public class ParameterDiscoveryTest {

    /**
     * One web application context, built over an unstarted Jetty servlet context, serves both
     * tests and is closed after them.
     */
    private static XmlWebApplicationContext context;

    @BeforeClass
    public static void start() {
        context = new XmlWebApplicationContext();
        context.setServletContext(new ServletContextHandler().getServletContext());
        context.setConfigLocation("file:src/main/webapp/WEB-INF/applicationContext.xml");
        context.refresh();
    }

    @AfterClass
    public static void stop() {
        context.close();
    }

    /**
     * Each parameter becomes id|label|valueType|uri followed by a space, so expected strings end
     * in a space and a null field appears as "null".
     */
    private static String describe(List<Parameter> parameters) {
        StringBuilder text = new StringBuilder();
        for (Parameter parameter : parameters) {
            text.append(parameter.getId()).append('|').append(parameter.getLabel()).append('|')
                    .append(parameter.getValueType()).append('|').append(parameter.getUri()).append(' ');
        }
        return text.toString();
    }

    @Test
    public void viewAndReportUnitOverItGetTheViewsControlsAsParameters() throws Exception {
        // The expected text below shows the saved view carries one control, minQuantity, an
        // Integer labelled "Least quantity".
        AdhocInputControlsTest.saveOrdersView(context, "/public/adhoc/DiscoveredOrdersView");
        RepositoryService repository = context.getBean("concreteRepository", RepositoryService.class);
        AdhocDataView view = (AdhocDataView) repository.getResource(null, "/public/adhoc/DiscoveredOrdersView");

        DiscoveryStrategy<AdhocDataView> viewStrategy = context.getBean("adhocViewDiscoveryStrategy", DiscoveryStrategy.class);
        String expected = "minQuantity|Least quantity|java.lang.Integer|/public/adhoc/DiscoveredOrdersView ";
        assertEquals(expected, describe(viewStrategy.discoverParameters(view)));
        // a table view has no output parameters
        assertEquals(0, viewStrategy.discoverOutputParameters(view).size());

        // a report unit whose data source is the view takes the view's parameters
        ReportUnit unit = (ReportUnit) repository.newResource(null, ReportUnit.class);
        unit.setName("OrdersReport");
        unit.setDataSourceReference("/public/adhoc/DiscoveredOrdersView");
        // The main report is a new, empty file resource, while the expected parameters are exactly
        // the view's.
        unit.setMainReport((FileResource) repository.newResource(null, FileResource.class));
        DiscoveryStrategy<ReportUnit> unitStrategy = context.getBean("reportUnitDiscoveryStrategy", DiscoveryStrategy.class);
        assertEquals(expected, describe(unitStrategy.discoverParameters(unit)));
        // After discovery, the unit's data source holds the view itself as a local resource at the
        // view's URI.
        assertEquals("/public/adhoc/DiscoveredOrdersView", unit.getDataSource().getLocalResource().getURIString());
    }

    @Test
    public void reportUnitOnAJdbcDataSourceGetsItsJrxmlsParameters() throws Exception {
        RepositoryService repository = context.getBean("concreteRepository", RepositoryService.class);
        ReportOptionsExecutionJobTest.saveSalesReport(repository, "/public/discovery");
        ReportUnit unit = (ReportUnit) repository.getResource(null, "/public/discovery/Sales");
        // The data source is changed on the loaded unit only; the unit is not saved back to the
        // repository.
        unit.setDataSourceReference("/datasources/SampleDB");
        DiscoveryStrategy<ReportUnit> unitStrategy = context.getBean("reportUnitDiscoveryStrategy", DiscoveryStrategy.class);

        // The expected text lists three String parameters, country, region and city in that order,
        // each with the unit's URI.
        assertEquals("country|country|java.lang.String|/public/discovery/Sales region|region|java.lang.String|/public/discovery/Sales "
                + "city|city|java.lang.String|/public/discovery/Sales ", describe(unitStrategy.discoverParameters(unit)));
        assertEquals(0, unitStrategy.discoverOutputParameters(unit).size());
    }
}
