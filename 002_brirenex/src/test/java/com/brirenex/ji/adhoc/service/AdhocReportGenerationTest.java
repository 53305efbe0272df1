package com.brirenex.ji.adhoc.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.brirenex.jasperserver.api.common.domain.impl.ExecutionContextImpl;
import com.brirenex.jasperserver.api.engine.jasperreports.domain.impl.ReportUnitRequest;
import com.brirenex.jasperserver.api.engine.jasperreports.domain.impl.ReportUnitResult;
import com.brirenex.jasperserver.api.engine.jasperreports.service.impl.EngineServiceImpl;
import com.brirenex.jasperserver.api.metadata.common.domain.FileResource;
import com.brirenex.jasperserver.api.metadata.jasperreports.domain.ReportUnit;
import com.brirenex.ji.adhoc.AdhocContext;
import com.brirenex.ji.adhoc.AdhocDataViewImpl;
import com.brirenex.ji.adhoc.AdhocUnifiedState;
import com.brirenex.ji.adhoc.metadata.AdhocDomainQueryMetadata;
import com.brirenex.ji.adhoc.report.ReportDetails;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import net.sf.jasperreports.engine.JRPrintElement;
import net.sf.jasperreports.engine.JRPrintFrame;
import net.sf.jasperreports.engine.JRPrintText;
import net.sf.jasperreports.engine.JasperPrint;

import org.junit.Test;
import org.springframework.aop.framework.Advised;
import org.springframework.context.ApplicationContext;

/**
 * A report generated through the view service from an ad hoc view saved over the sample domain, then run by the
 * program's engine service (behind its licence aspect) with the view as its data source.
 */
public class AdhocReportGenerationTest {

    @Test
    public void reportFromASavedViewIsGeneratedAndFilledWithTheViewData() throws Exception {
        ApplicationContext context = AdhocContext.get();
        AdhocEngineServiceImpl engine = context.getBean("adhocEngineService", AdhocEngineServiceImpl.class);
        AdhocDomainQueryMetadata metadata = new AdhocDomainQueryMetadata(engine, "/domains/SampleDomain", Locale.US,
                TimeZone.getTimeZone("UTC"), new HashMap<String, Object>());
        metadata.initQuery(Arrays.asList("customer_country", "order_quantity"), null);
        AdhocUnifiedState state = new AdhocUnifiedState("table");
        state.setFieldManager(metadata);
        state.insertGroup("customers.customer_country", 0);
        state.insertMeasure(0, "orders.order_quantity");
        AdhocDataViewImpl view = new AdhocDataViewImpl();
        view.setParentFolder("/public/adhoc");
        view.setName("QuantityView");
        view.setLabel("QuantityView");
        view.setDataSourceReference("/domains/SampleDomain");
        view.setAdhocState(state);
        context.getBean("adhocEasyXMLizer", EasyXMLizer.class).saveAdhocStateToResource(view);
        engine.saveDataView(new ExecutionContextImpl(), view);

        ReportUnit report = context.getBean("adhocDataViewService", AdhocDataViewRepositoryService.class)
                .generateReport(new ExecutionContextImpl(), new ReportDetails("QuantityReport", "/public/adhoc/QuantityView", "/public/adhoc"));
        assertEquals("/public/adhoc/QuantityView", report.getDataSource().getReferenceURI());
        String jrxml = new String(((FileResource) report.getMainReport().getLocalResource()).getData(), "UTF-8");
        assertTrue(jrxml.contains("com.brirenex.ji.adhoc.report.data.source"));

        EngineServiceImpl engineService = (EngineServiceImpl) ((Advised) context.getBean("engineService")).getTargetSource().getTarget();
        JasperPrint print = ((ReportUnitResult) engineService.execute(new ExecutionContextImpl(),
                new ReportUnitRequest("/public/adhoc/QuantityReport", new HashMap<String, Object>()))).getJasperPrint();
        List<String> texts = new ArrayList<String>();
        collect(print.getPages().get(0).getElements(), texts);
        // the column header, then each country with the quantities of its orders
        assertEquals(Arrays.asList("orders.order_quantity", "Denmark", "1", "3", "3", "2", "4", "France"), texts.subList(0, 8));
        assertTrue(texts.contains("Norway"));
    }

    private static void collect(List<JRPrintElement> elements, List<String> texts) {
        for (JRPrintElement element : elements) {
            if (element instanceof JRPrintText) {
                texts.add(((JRPrintText) element).getFullText());
            } else if (element instanceof JRPrintFrame) {
                collect(((JRPrintFrame) element).getElements(), texts);
            }
        }
    }
}
