package com.brirenex.ji.adhoc.export.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.brirenex.jasperserver.api.common.domain.impl.ExecutionContextImpl;
import com.brirenex.jasperserver.api.metadata.common.domain.Resource;
import com.brirenex.jasperserver.api.metadata.common.service.RepositoryService;
import com.brirenex.jasperserver.api.metadata.jasperreports.domain.ReportUnit;
import com.brirenex.ji.adhoc.AdhocContext;
import com.brirenex.ji.adhoc.AdhocDataView;
import com.brirenex.ji.adhoc.AdhocReportUnit;
import com.brirenex.ji.adhoc.AdhocReportUnitImpl;
import com.brirenex.ji.adhoc.AdhocUnifiedState;
import com.brirenex.ji.adhoc.metadata.AdhocDomainQueryMetadata;
import com.brirenex.ji.adhoc.service.AdhocEngineServiceImpl;
import com.brirenex.ji.adhoc.service.AdhocUpgradeExecutor;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;

import org.junit.Test;
import org.springframework.context.ApplicationContext;

/**
 * A legacy ad hoc report unit over the sample domain upgraded by the program's upgrade executor into an ad hoc view
 * and a report generated from it.
 */
public class AdhocUpgradeExecutorTest {

    @Test
    public void legacyReportUnitBecomesAViewAndAReportOnIt() throws Exception {
        ApplicationContext context = AdhocContext.get();
        saveLegacyReportUnit(context.getBean("adhocEngineService", AdhocEngineServiceImpl.class), "/public/legacy", "Sales");

        assertEquals(Collections.singletonList("Legacy ad hoc reports were found; they are converted into ad hoc views and reports."),
                context.getBean("adhocUpgradeExecutor", AdhocUpgradeExecutor.class).upgrade());

        RepositoryService repository = context.getBean("concreteRepository", RepositoryService.class);
        AdhocDataView view = (AdhocDataView) repository.getResource(null, "/public/legacy/Sales_AdhocDataView");
        assertEquals("Sales Ad Hoc View", view.getLabel());
        assertEquals("/domains/SampleDomain", view.getDataSource().getReferenceURI());
        Resource report = repository.getResource(null, "/public/legacy/Sales");
        assertFalse(report instanceof AdhocReportUnit);
        assertEquals("/public/legacy/Sales_AdhocDataView", ((ReportUnit) report).getDataSource().getReferenceURI());
    }

    /** Saves a legacy ad hoc report unit: a table of the sample domain's countries with their order quantities. */
    public static void saveLegacyReportUnit(AdhocEngineServiceImpl engine, String folder, String name) throws Exception {
        AdhocDomainQueryMetadata metadata = new AdhocDomainQueryMetadata(engine, "/domains/SampleDomain", Locale.US,
                TimeZone.getTimeZone("UTC"), new HashMap<String, Object>());
        metadata.initQuery(Arrays.asList("customer_country", "order_quantity"), null);
        AdhocUnifiedState state = new AdhocUnifiedState("table");
        state.setFieldManager(metadata);
        state.insertGroup("customers.customer_country", 0);
        state.insertMeasure(0, "orders.order_quantity");
        state.setMaxRows("0");
        AdhocReportUnitImpl legacy = new AdhocReportUnitImpl();
        legacy.setParentFolder(folder);
        legacy.setName(name);
        legacy.setLabel(name);
        legacy.setDataSourceReference("/domains/SampleDomain");
        legacy.setAdhocState(state);
        engine.saveDataView(new ExecutionContextImpl(), legacy);
    }
}
