/*
 * Starts the root web context once for the class and takes the engine service's target object out
 * of its proxy. It also stores two report units: Orders over /datasources/SampleDB and BigOrders
 * over Orders. The tests run reports through the engine, count the printed elements keyed "order",
 * and read input-control defaults before and after a data snapshot is saved. The static context
 * and engine are shared by all tests. The third test adds units to the same repository.
 */
package com.brirenex.ji.engine;

import static org.junit.Assert.assertEquals;

import com.brirenex.jasperserver.api.common.domain.ExecutionContext;
import com.brirenex.jasperserver.api.common.domain.impl.ExecutionContextImpl;
import com.brirenex.jasperserver.api.engine.jasperreports.domain.impl.ReportUnitRequest;
import com.brirenex.jasperserver.api.engine.jasperreports.domain.impl.ReportUnitResult;
import com.brirenex.jasperserver.api.engine.jasperreports.service.DataSnapshotService;
import com.brirenex.jasperserver.api.metadata.common.domain.FileResource;
import com.brirenex.jasperserver.api.metadata.common.domain.client.InputControlImpl;
import com.brirenex.jasperserver.api.metadata.common.service.RepositoryService;
import com.brirenex.jasperserver.api.metadata.jasperreports.domain.ReportUnit;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import net.sf.jasperreports.data.cache.ColumnDataCacheHandler;
import net.sf.jasperreports.data.cache.DataCacheHandler;
import net.sf.jasperreports.engine.JRPrintElement;
import net.sf.jasperreports.engine.JRPrintPage;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.SimpleReportContext;

import org.eclipse.jetty.servlet.ServletContextHandler;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.aop.framework.Advised;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.web.context.support.XmlWebApplicationContext;

/**
 * Reports run by the program's engine service (the engineService bean of the root context, behind the licence aspect)
 * over the sample database: a report unit on /datasources/SampleDB, and one whose data source is that report unit,
 * which takes its input controls from it, with the values of its kept data snapshot as their defaults.
 */
public class ProEngineServiceImplTest {

    /**
     * Opened in start() and closed in stop(), so every test uses the same beans and repository.
     */
    private static ConfigurableApplicationContext program;
    private static ProEngineServiceImpl engine;
    /**
     * JUnit makes a new instance for each test method, so each test gets its own execution
     * context.
     */
    private final ExecutionContext context = new ExecutionContextImpl();

    @BeforeClass
    public static void start() throws Exception {
        XmlWebApplicationContext root = new XmlWebApplicationContext();
        // The web context needs a servlet context before refresh; a bare Jetty
        // ServletContextHandler supplies one. The config path is relative, so the tests must run
        // from the project root.
        root.setServletContext(new ServletContextHandler().getServletContext());
        root.setConfigLocation("file:src/main/webapp/WEB-INF/applicationContext.xml");
        root.refresh();
        program = root;
        // The bean is an AOP proxy; its target source gives the ProEngineServiceImpl itself, so
        // the tests call it without the proxy's advice. getTarget() may throw, hence the method's
        // throws clause.
        engine = (ProEngineServiceImpl) ((Advised) program.getBean("engineService")).getTargetSource().getTarget();

        RepositoryService repository = program.getBean("concreteRepository", RepositoryService.class);
        saveReportUnit(repository, "Orders", "orders.jrxml", "/datasources/SampleDB");
        // BigOrders names /reports/engine/Orders, the unit stored just before, as its data source.
        saveReportUnit(repository, "BigOrders", "big-orders.jrxml", "/reports/engine/Orders");
    }

    /**
     * Wraps a jrxml from the test resources as the main report of a new unit under
     * /reports/engine, which refers to its data source by URI. The unit is saved with a null
     * execution context and returned, so a caller can add controls and save it again.
     */
    private static ReportUnit saveReportUnit(RepositoryService repository, String name, String jrxml, String dataSourceURI) throws Exception {
        FileResource main = (FileResource) repository.newResource(null, FileResource.class);
        main.setName(jrxml);
        main.setLabel(jrxml);
        main.setFileType("jrxml");
        // Throws an IOException if the jrxml is not in the test resource folder.
        main.setData(Files.readAllBytes(Paths.get("src/test/resources/com/brirenex/ji/engine", jrxml)));
        ReportUnit unit = (ReportUnit) repository.newResource(null, ReportUnit.class);
        unit.setParentFolder("/reports/engine");
        unit.setName(name);
        unit.setLabel(name);
        unit.setMainReport(main);
        unit.setDataSourceReference(dataSourceURI);
        repository.saveResource(null, unit);
        return unit;
    }

    @AfterClass
    public static void stop() {
        program.close();
    }

    /**
     * Counts the elements keyed "order" over all pages. "order".equals(...) skips elements with a
     * null key.
     */
    private static int orderLines(JasperPrint print) {
        int lines = 0;
        for (JRPrintPage page : print.getPages()) {
            for (JRPrintElement element : page.getElements()) {
                if ("order".equals(element.getKey())) {
                    lines++;
                }
            }
        }
        return lines;
    }

    @Test
    public void reportUnitFillsWithTheOrdersOfItsQuery() {
        Map<String, Object> parameters = new HashMap<String, Object>();
        // With minQuantity 4 the Orders fill is expected to print 10 order lines.
        parameters.put("minQuantity", 4);
        ReportUnitRequest request = new ReportUnitRequest("/reports/engine/Orders", parameters);

        ReportUnitResult result = (ReportUnitResult) engine.execute(context, request);

        assertEquals("Orders", result.getJasperPrint().getName());
        assertEquals(10, orderLines(result.getJasperPrint()));
        // The result carries the id of the request that produced it.
        assertEquals(request.getId(), result.getRequestId());
    }

    @Test
    public void reportUnitOverAReportUnitRunsOnTheDataSourceAtTheEndOfTheChain() {
        ReportUnitResult result = (ReportUnitResult) engine.execute(context,
                new ReportUnitRequest("/reports/engine/BigOrders", Collections.singletonMap("minQuantity", 5)));

        assertEquals("BigOrders", result.getJasperPrint().getName());
        // Run with minQuantity 5, BigOrders prints 5 lines. Its main report still resolves to the
        // one named "Orders".
        assertEquals(5, orderLines(result.getJasperPrint()));
        assertEquals("Orders", engine.getMainJasperReport(context, "/reports/engine/BigOrders").getName());
    }

    @Test
    public void reportOverAReportTakesItsControlsWithTheSnapshotsValuesAsDefaults() throws Exception {
        RepositoryService repository = program.getBean("concreteRepository", RepositoryService.class);
        // The unit is returned, so a minQuantity control can be added to it and the unit saved
        // again.
        ReportUnit orders = saveReportUnit(repository, "OrdersWithControl", "orders.jrxml", "/datasources/SampleDB");
        InputControlImpl minQuantity = new InputControlImpl();
        minQuantity.setName("minQuantity");
        minQuantity.setLabel("Minimum quantity");
        orders.addInputControl(minQuantity);
        repository.saveResource(null, orders);
        saveReportUnit(repository, "BigOrdersOnControl", "big-orders.jrxml", "/reports/engine/OrdersWithControl");
        String uri = "/reports/engine/BigOrdersOnControl";
        // Before any snapshot exists, the control's default is 1. The unit is read from the
        // repository fresh each time.
        assertEquals(1, engine.getReportInputControlsInformation(context,
                (ReportUnit) repository.getResource(null, uri), null).getInputControlInformation("minQuantity").getDefaultValue());

        ReportUnitRequest run = new ReportUnitRequest(uri, Collections.singletonMap("minQuantity", 5));
        run.setReportContext(new SimpleReportContext());
        // A ColumnDataCacheHandler in the report context lets the fill keep its data in that
        // context. The snapshot service then saves it from the same context, which is why the
        // context is set before execute and reused after.
        run.getReportContext().setParameterValue(DataCacheHandler.PARAMETER_DATA_CACHE_HANDLER, new ColumnDataCacheHandler());
        engine.execute(context, run);
        program.getBean("dataSnapshotService", DataSnapshotService.class).saveAutoReportDataSnapshot(context,
                run.getReportContext(), (ReportUnit) repository.getResource(null, uri));

        // After the snapshot taken with minQuantity 5, the default must be 5.
        assertEquals(5, engine.getReportInputControlsInformation(context,
                (ReportUnit) repository.getResource(null, uri), null).getInputControlInformation("minQuantity").getDefaultValue());
    }
}
