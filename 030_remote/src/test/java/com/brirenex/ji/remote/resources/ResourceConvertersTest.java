package com.brirenex.ji.remote.resources;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.brirenex.commons.semantic.datasource.SemanticLayerDataSource;
import com.brirenex.commons.semantic.datasource.impl.SemanticLayerDataSourceImpl;
import com.brirenex.jasperserver.api.metadata.common.domain.Resource;
import com.brirenex.jasperserver.api.metadata.common.domain.client.InputControlImpl;
import com.brirenex.jasperserver.api.metadata.common.service.RepositoryService;
import com.brirenex.jasperserver.api.metadata.jasperreports.domain.client.ReportUnitImpl;
import com.brirenex.jasperserver.dto.resources.ClientReportOptions;
import com.brirenex.jasperserver.dto.resources.ClientSemanticLayerDataSource;
import com.brirenex.jasperserver.remote.reports.ReportParametersHelper;
import com.brirenex.jasperserver.remote.resources.converters.ResourceConverterProvider;
import com.brirenex.jasperserver.remote.resources.converters.ToServerConverter;
import com.brirenex.ji.report.options.metadata.ReportOptions;

import java.util.Collections;

import org.eclipse.jetty.servlet.ServletContextHandler;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.web.context.support.XmlWebApplicationContext;

/**
 * 030's resource types to their REST form and back, through the converters the program's resourceConverterProvider
 * hands out for the stored resources.
 */
public class ResourceConvertersTest {

    private static XmlWebApplicationContext program;
    private static RepositoryService repository;
    private static ResourceConverterProvider provider;

    @BeforeClass
    public static void start() {
        program = new XmlWebApplicationContext();
        program.setServletContext(new ServletContextHandler().getServletContext());
        program.setConfigLocation("file:042_war/src/main/webapp/WEB-INF/applicationContext.xml");
        program.refresh();
        repository = program.getBean("concreteRepository", RepositoryService.class);
        provider = program.getBean("resourceConverterProvider", ResourceConverterProvider.class);
    }

    @AfterClass
    public static void stop() {
        program.close();
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static <C> C toClient(Resource resource) {
        return (C) provider.getToClientConverter(resource).toClient(resource, null);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static ToServerConverter converterOf(Resource resource) {
        return (ToServerConverter) provider.getToClientConverter(resource);
    }

    @Test
    @SuppressWarnings("unchecked")
    public void theSampleDomainGoesToItsClientFormAndBack() throws Exception {
        SemanticLayerDataSource domain = (SemanticLayerDataSource) repository.getResource(null, "/domains/SampleDomain");
        ClientSemanticLayerDataSource client = toClient(domain);
        assertEquals("/domains/SampleDomain", client.getUri());
        assertEquals("/domains/SampleDomain_files/schema.xml", client.getSchema().getUri());
        assertEquals("/datasources/SampleDB", client.getDataSource().getUri());

        SemanticLayerDataSource back = (SemanticLayerDataSource) converterOf(domain).toServer(client, new SemanticLayerDataSourceImpl(), null);
        assertEquals("Sample Domain", back.getLabel());
        assertEquals("/domains/SampleDomain_files/schema.xml", back.getSchema().getTargetURI());
        assertEquals(domain.getDataSources().keySet(), back.getDataSources().keySet());
        assertEquals("/datasources/SampleDB", back.getDataSources().values().iterator().next().getTargetURI());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void savedReportOptionsGoToTheirClientFormAndBack() throws Exception {
        InputControlImpl country = new InputControlImpl();
        country.setName("country");
        country.setLabel("Country");
        ReportUnitImpl report = new ReportUnitImpl();
        report.setParentFolder("/reports");
        report.setName("Regions");
        report.setLabel("Regions");
        report.addInputControl(country);
        repository.saveResource(null, report);

        ClientReportOptions sent = new ClientReportOptions().setReportUri("/reports/Regions")
                .setReportParameters(ReportParametersHelper.fromRawParameters(Collections.singletonMap("country", new String[]{"Chile"})));
        sent.setLabel("South America");
        ReportOptions options = (ReportOptions) program.getBean("reportOptionsResourceConverter", ToServerConverter.class).toServer(sent, null);
        assertEquals("Regions_South_America", options.getOptionsName());
        options.setParentFolder("/reports");
        options.setName(options.getOptionsName());
        repository.saveResource(null, options);

        ClientReportOptions client = toClient(repository.getResource(null, "/reports/Regions_South_America"));
        assertEquals("/reports/Regions", client.getReportUri());
        assertEquals("South America", client.getLabel());
        assertArrayEquals(new String[]{"Chile"}, ReportParametersHelper.toRawParameters(client.getReportParameters()).get("country"));
    }
}
