/*
 * Saves the sample domain, plus a French bundle added to it, through the program's Hibernate
 * session factory, then reads it back in a second session. A hand-made ReferenceResolver stands in
 * for the host: it turns each referenced repository resource into its persistent form and saves it
 * in a folder created on first use. The read-back entity is turned into a client domain, and its
 * URI, schema, data source and bundle references are compared with the repository. The schema
 * bytes are compared too.
 */
package com.brirenex.commons.semantic.datasource.impl.hibernate;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.brirenex.commons.semantic.datasource.SemanticLayerDataSource;
import com.brirenex.commons.semantic.datasource.SemanticLayerDataSourceBundle;
import com.brirenex.commons.semantic.datasource.impl.SemanticLayerDataSourceBundleImpl;
import com.brirenex.jasperserver.api.metadata.common.domain.FileResource;
import com.brirenex.jasperserver.api.metadata.common.domain.Resource;
import com.brirenex.jasperserver.api.metadata.common.domain.ResourceReference;
import com.brirenex.jasperserver.api.metadata.common.domain.client.FileResourceImpl;
import com.brirenex.jasperserver.api.metadata.common.service.impl.InMemoryRepositoryService;
import com.brirenex.jasperserver.api.metadata.common.service.impl.ResourceFactoryImpl;
import com.brirenex.jasperserver.api.metadata.common.service.impl.hibernate.ReferenceResolver;
import com.brirenex.jasperserver.api.metadata.common.service.impl.hibernate.persistent.RepoFileResource;
import com.brirenex.jasperserver.api.metadata.common.service.impl.hibernate.persistent.RepoFolder;
import com.brirenex.jasperserver.api.metadata.common.service.impl.hibernate.persistent.RepoResource;
import com.brirenex.jasperserver.api.metadata.jasperreports.domain.impl.datasource.RepoJdbcDataSource;
import com.brirenex.ji.war.ProgramFlows;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;

import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The sample domain kept through the program's session factory: turned into its persistent form with a bundle added,
 * saved with the files and data source it refers to, read back in a new session and turned into a client domain.
 */
public class RepoSemanticLayerDataSourceTest {

    @BeforeClass
    public static void start() throws Exception {
        ProgramFlows.start();
    }

    @AfterClass
    public static void stop() throws Exception {
        ProgramFlows.stop();
    }

    @Test
    public void sampleDomainIsSavedAndReadBackWithItsSchemaBundleAndDataSource() throws Exception {
        // Typed as InMemoryRepositoryService because its implementation class mappings are needed
        // for the read back.
        InMemoryRepositoryService repository = ProgramFlows.root.getBean("concreteRepository", InMemoryRepositoryService.class);
        SessionFactory sessionFactory = ProgramFlows.root.getBean("sessionFactory", SessionFactory.class);
        FileResource bundleFile = new FileResourceImpl();
        bundleFile.setParentFolder("/domains/SampleDomain_files");
        bundleFile.setName("domain_fr.properties");
        bundleFile.setFileType("prop");
        // A one-key bundle mapping customers to Clients, saved so the domain's bundle reference
        // can be resolved.
        bundleFile.setData("customers=Clients".getBytes("UTF-8"));
        repository.saveResource(null, bundleFile);
        SemanticLayerDataSource domain = (SemanticLayerDataSource) repository.getResource(null, "/domains/SampleDomain");
        SemanticLayerDataSourceBundleImpl bundle = new SemanticLayerDataSourceBundleImpl();
        bundle.setLocaleStr("fr");
        bundle.setBundleReference("/domains/SampleDomain_files/domain_fr.properties");
        // The bundle is added only to this fetched instance, which is then persisted through
        // Hibernate below.
        domain.getBundles().add(bundle);

        // The host's part: references resolve to the persistent forms of the repository's resources, saved in their folders.
        Session writing = sessionFactory.openSession();
        writing.beginTransaction();
        Map<String, RepoFolder> folders = new HashMap<String, RepoFolder>();
        // One RepoFolder is created and saved per URI; later calls reuse it. The name is the text
        // after the last slash, so "/domains/SampleDomain_files" gives "SampleDomain_files".
        Function<String, RepoFolder> folder = uri -> folders.computeIfAbsent(uri, key -> {
            RepoFolder repoFolder = new RepoFolder();
            repoFolder.setURI(key);
            repoFolder.setName(key.substring(key.lastIndexOf('/') + 1));
            writing.save(repoFolder);
            return repoFolder;
        });
        ReferenceResolver resolver = new ReferenceResolver() {
            public RepoResource getReference(RepoResource owner, ResourceReference reference, Class persistentReferenceClass) {
                Resource resource = repository.getResource(null, reference.getReferenceURI());
                // A file reference becomes a RepoFileResource, and any other reference a
                // RepoJdbcDataSource, which covers the SampleDB data source here.
                RepoResource repoResource = resource instanceof FileResource ? new RepoFileResource() : new RepoJdbcDataSource();
                // Passing this resolver lets nested references of the referenced resource be
                // resolved the same way.
                repoResource.copyFromClient(resource, this);
                repoResource.setParent(folder.apply(resource.getParentFolder()));
                writing.save(repoResource);
                return repoResource;
            }
        };
        RepoSemanticLayerDataSource repoDomain = new RepoSemanticLayerDataSource();
        // Resolves the schema, data source and bundle references through the resolver, which saves
        // each one as it goes.
        repoDomain.copyFromClient(domain, resolver);
        repoDomain.setParent(folder.apply(domain.getParentFolder()));
        writing.save(repoDomain);
        // Committed before the second session opens, so the rows are in the database when it
        // queries.
        writing.getTransaction().commit();
        writing.close();

        // A separate session, so the entity comes from the database and not from the writing
        // session's cache.
        Session reading = sessionFactory.openSession();
        RepoSemanticLayerDataSource saved = (RepoSemanticLayerDataSource) reading
                .createQuery("from RepoSemanticLayerDataSource where name = ?").setString(0, "SampleDomain").uniqueResult();
        ResourceFactoryImpl clientClasses = new ResourceFactoryImpl();
        // The repository's mappings let toClient build the same client classes the repository
        // uses.
        clientClasses.setImplementationClassMappings(repository.getImplementationClasses());
        SemanticLayerDataSource readBack = (SemanticLayerDataSource) saved.toClient(clientClasses);
        // Read before the session closes, so any lazy loading of the file content happens while it
        // is open.
        byte[] schemaData = saved.getSchemaFile().getData();
        reading.close();

        assertEquals("/domains/SampleDomain", readBack.getURIString());
        assertEquals("/domains/SampleDomain_files/schema.xml", readBack.getSchema().getReferenceURI());
        assertArrayEquals(repository.getResourceData(null, "/domains/SampleDomain_files/schema.xml").getData(), schemaData);
        // Data sources are keyed by alias; here the alias SampleDB maps to /datasources/SampleDB.
        assertEquals("/datasources/SampleDB", readBack.getDataSources().get("SampleDB").getReferenceURI());
        SemanticLayerDataSourceBundle readBundle = (SemanticLayerDataSourceBundle) readBack.getBundles().get(0);
        assertEquals("fr", readBundle.getLocaleStr());
        assertEquals("/domains/SampleDomain_files/domain_fr.properties", readBundle.getBundle().getReferenceURI());
    }
}
