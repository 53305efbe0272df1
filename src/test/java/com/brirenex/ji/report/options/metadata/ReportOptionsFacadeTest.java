/*
 * Builds only the host repository context, wires a facade to its concreteRepository bean and saves
 * options labelled Q1 east for /reports/Sales. It then reads them back both through the repository
 * and through the facade's lookups. Try-with-resources closes the context at the end.
 */
package com.brirenex.ji.report.options.metadata;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.brirenex.jasperserver.api.common.domain.impl.ExecutionContextImpl;
import com.brirenex.jasperserver.api.metadata.common.service.RepositoryService;

import java.util.Collections;
import java.util.Map;

import org.junit.Test;
import org.springframework.context.support.ClassPathXmlApplicationContext;

/**
 * Report options saved by the facade are kept by the host repository of the program's context.
 */
public class ReportOptionsFacadeTest {

    @Test
    public void savedOptionsComeBackFromTheRepository() {
        try (ClassPathXmlApplicationContext context = new ClassPathXmlApplicationContext("applicationContext-host.xml")) {
            RepositoryService repository = context.getBean("concreteRepository", RepositoryService.class);
            ReportOptionsFacade facade = new ReportOptionsFacade();
            facade.setRepository(repository);
            Map<String, Object> values = Collections.<String, Object>singletonMap("country", "USA");

            // The label Q1 east becomes the name Q1_east in the report's folder, giving
            // /reports/Q1_east.
            ReportOptions saved = facade.saveOptions(new ExecutionContextImpl(), "/reports/Sales", "Q1 east", values, false);

            // The repository is called here with a null execution context.
            ReportOptions stored = (ReportOptions) repository.getResource(null, saved.getURIString(), ReportOptions.class);
            assertEquals("/reports/Q1_east", stored.getURIString());
            assertEquals("Q1 east", stored.getLabel());
            assertEquals("/reports/Sales", stored.getReport().getReferenceURI());
            assertEquals(values, stored.getInputValues());
            assertTrue(facade.reportOptionsExists(null, saved.getURIString()));
            // The lookup by folder and label returns an array whose first entry is the saved
            // options.
            assertEquals(saved.getURIString(), facade.getFolderOptions("/reports", "Q1 east")[0].getURIString());
        }
    }
}
