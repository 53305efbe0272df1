/*
 * Checks the export beans' copy in both directions against the running program's repository. A
 * bean is filled from a saved resource by additionalCopyFrom with a proxy export handler, then
 * copied onto a fresh object by additionalCopyTo with a proxy import handler. The two proxies turn
 * a reference into a bean holding only its target URI, and back again, so the asserted URIs show
 * which references went through the handlers. The export proxy also records each URI it is asked
 * to mark, which the last checks read. The program is started once for the class and stopped after
 * it.
 */
package com.brirenex.commons.semantic.export;

import static org.junit.Assert.assertEquals;

import com.brirenex.commons.semantic.DataDefinerUnit;
import com.brirenex.commons.semantic.datasource.SemanticLayerDataSource;
import com.brirenex.commons.semantic.datasource.export.SemanticLayerDatasourceBean;
import com.brirenex.commons.semantic.datasource.impl.SemanticLayerDataSourceImpl;
import com.brirenex.commons.semantic.impl.DataDefinerUnitImpl;
import com.brirenex.jasperserver.api.metadata.common.domain.FileResource;
import com.brirenex.jasperserver.api.metadata.common.domain.ResourceReference;
import com.brirenex.jasperserver.api.metadata.common.domain.client.FileResourceImpl;
import com.brirenex.jasperserver.api.metadata.common.service.RepositoryService;
import com.brirenex.jasperserver.export.modules.repository.ResourceExportHandler;
import com.brirenex.jasperserver.export.modules.repository.ResourceImportHandler;
import com.brirenex.jasperserver.export.modules.repository.beans.ResourceReferenceBean;
import com.brirenex.ji.war.ProgramFlows;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The sample domain and a topic on it copied into their export beans and back, as export and import do: references
 * go through the handlers by URI, and a topic's own domainQuery.xml is marked as exported with it.
 */
public class DomainExportBeansTest {

    /**
     * URIs passed to markExported, in call order. JUnit builds a new instance for each test
     * method, so the list starts empty for every test.
     */
    private final List<String> marked = new ArrayList<String>();

    /**
     * A dynamic proxy that answers only two methods; every other method of the handler returns
     * null, and one with a primitive return type would throw NullPointerException on unboxing that
     * null.
     */
    private final ResourceExportHandler export = (ResourceExportHandler) Proxy.newProxyInstance(getClass().getClassLoader(),
            new Class<?>[] {ResourceExportHandler.class}, (proxy, method, args) -> {
                if (method.getName().equals("markExported")) {
                    marked.add((String) args[0]);
                } else if (method.getName().equals("handleReference") && args[0] != null) {
                    // The bean keeps nothing but the reference's target URI as its external URI,
                    // for example /datasources/SampleDB.
                    ResourceReferenceBean bean = new ResourceReferenceBean();
                    bean.setExternalURI(((ResourceReference) args[0]).getTargetURI());
                    return bean;
                }
                return null;
            });

    /**
     * The inverse of the export proxy: a bean's external URI becomes a ResourceReference to that
     * URI, a null bean gives null, and every other method returns null.
     */
    private final ResourceImportHandler importer = (ResourceImportHandler) Proxy.newProxyInstance(getClass().getClassLoader(),
            new Class<?>[] {ResourceImportHandler.class}, (proxy, method, args) ->
                    method.getName().equals("handleReference") && args[0] != null
                            ? new ResourceReference(((ResourceReferenceBean) args[0]).getExternalURI()) : null);

    @BeforeClass
    public static void start() throws Exception {
        ProgramFlows.start();
    }

    @AfterClass
    public static void stop() throws Exception {
        ProgramFlows.stop();
    }

    @Test
    public void domainAndTopicKeepTheirReferencesAndTheTopicsDomainQueryGoesWithIt() throws Exception {
        // The repository is looked up in the root context that start() has loaded, so this only
        // works after the class setup has run.
        RepositoryService repository = ProgramFlows.root.getBean("concreteRepository", RepositoryService.class);
        SemanticLayerDataSource domain = new SemanticLayerDataSourceImpl();
        // The instance initializer of an anonymous subclass runs both copies in order: from the
        // saved domain through export, then into the empty domain through importer.
        new SemanticLayerDatasourceBean() {{
            additionalCopyFrom(repository.getResource(null, "/domains/SampleDomain"), export);
            additionalCopyTo(domain, importer);
        }};
        // The schema comes back as a reference under the domain's _files folder, which shows it
        // passed through handleReference rather than being copied as content.
        assertEquals("/domains/SampleDomain_files/schema.xml", domain.getSchema().getReferenceURI());
        assertEquals("/datasources/SampleDB", domain.getDataSources().get("SampleDB").getReferenceURI());

        // newResource gives the repository's own topic class, and saving it under /public places
        // its local resources under /public/ExportedTopic_files.
        DataDefinerUnit topic = (DataDefinerUnit) repository.newResource(null, DataDefinerUnit.class);
        topic.setParentFolder("/public");
        topic.setName("ExportedTopic");
        topic.setDataSourceReference("/domains/SampleDomain");
        FileResource jrxml = new FileResourceImpl();
        jrxml.setName("slJRXML");
        topic.setMainReport(jrxml);
        FileResource domainQuery = new FileResourceImpl();
        domainQuery.setName("domainQuery.xml");
        // Added as the topic's own resource; this is the file the test expects to see marked.
        topic.addResource(domainQuery);
        repository.saveResource(null, topic);

        DataDefinerUnit imported = new DataDefinerUnitImpl();
        new DataDefinerUnitBean() {{
            // Read back from the repository so the bean copies the saved form, whose local
            // resources carry URIs.
            additionalCopyFrom(repository.getResource(null, "/public/ExportedTopic"), export);
            additionalCopyTo(imported, importer);
        }};
        // The list holds every URI marked in this test, including during the domain copy, so the
        // domain copy marked nothing and the topic copy marked only domainQuery.xml, not slJRXML.
        assertEquals("[/public/ExportedTopic_files/domainQuery.xml]", marked.toString());
        assertEquals("/domains/SampleDomain", imported.getDataSource().getReferenceURI());
        assertEquals("/public/ExportedTopic_files/slJRXML", imported.getMainReport().getReferenceURI());
    }
}
