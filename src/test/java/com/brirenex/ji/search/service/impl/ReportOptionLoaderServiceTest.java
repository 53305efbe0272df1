/*
 * Checks that the repository-tree loader lists a report's saved option sets as that report's
 * children. A child context for applicationContext-041.xml is built under a parent that wraps the
 * host context and adds a hand-made options service over the host's repository. Two reports are
 * saved and one option set is stored on Sales. The loader bean must then return exactly that
 * option set for Sales and nothing for Stock.
 */
package com.brirenex.ji.search.service.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.brirenex.jasperserver.api.common.domain.impl.ExecutionContextImpl;
import com.brirenex.jasperserver.api.metadata.common.domain.ResourceLookup;
import com.brirenex.jasperserver.api.metadata.common.service.RepositoryService;
import com.brirenex.jasperserver.api.metadata.jasperreports.domain.client.ReportUnitImpl;
import com.brirenex.ji.report.options.metadata.ReportOptionsFacade;
import com.brirenex.ji.report.options.metadata.ReportOptionsLookup;

import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.springframework.context.support.ClassPathXmlApplicationContext;
import org.springframework.context.support.GenericApplicationContext;

/**
 * Report options are shown as the children of their report in the repository tree.
 */
public class ReportOptionLoaderServiceTest {

    @Test
    public void optionsAreTheChildrenOfTheirReport() {
        try (ClassPathXmlApplicationContext host = new ClassPathXmlApplicationContext("applicationContext-host.xml")) {
            RepositoryService repository = host.getBean("concreteRepository", RepositoryService.class);
            // The options service, as the options part registers it.
            ReportOptionsFacade options = new ReportOptionsFacade();
            options.setRepository(repository);
            // Wrapping the host lets beans in applicationContext-041.xml resolve both the host's
            // beans and the options singleton registered below. The parent is refreshed before it
            // is handed to the child context.
            GenericApplicationContext parent = new GenericApplicationContext(host);
            parent.getBeanFactory().registerSingleton("reportOptionsService", options);
            parent.refresh();
            try (ClassPathXmlApplicationContext context =
                         new ClassPathXmlApplicationContext(new String[] {"applicationContext-041.xml"}, parent)) {
                for (String name : new String[] {"Sales", "Stock"}) {
                    ReportUnitImpl report = new ReportUnitImpl();
                    report.setParentFolder("/reports");
                    report.setName(name);
                    report.setLabel(name);
                    // The reports are saved with a null execution context. Their URIs become
                    // parent folder plus name, /reports/Sales and /reports/Stock.
                    repository.saveResource(null, report);
                }
                // One option set named East with no values is saved on Sales. Stock is left
                // without any.
                options.saveOptions(new ExecutionContextImpl(), "/reports/Sales", "East", Collections.emptyMap(), false);
                ReportOptionLoaderService loader = context.getBean("reportOptionLoaderService", ReportOptionLoaderService.class);

                assertTrue(loader.hasChildren("/reports/Sales"));
                List<ResourceLookup> children = loader.getChildren("/reports/Sales");
                assertEquals(1, children.size());
                // The option's lookup URI sits in the report's folder under the option name, not
                // under the report's own path.
                assertEquals("/reports/East", children.get(0).getURIString());
                // Each child is a ReportOptionsLookup that still points back to the report it
                // belongs to.
                assertEquals("/reports/Sales", ((ReportOptionsLookup) children.get(0)).getReportURI());
                // A report with no saved options reports no children and yields an empty list
                // rather than null.
                assertFalse(loader.hasChildren("/reports/Stock"));
                assertTrue(loader.getChildren("/reports/Stock").isEmpty());
            }
        }
    }
}
