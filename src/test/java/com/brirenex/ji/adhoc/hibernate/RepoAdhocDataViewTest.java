/*
 * Turns the sample ad hoc view, and a dashboard whose frame references it, into their persistent
 * forms with copyFromClient. It saves them in one session and transaction, then reads them back by
 * name in a second session and converts them with toClient. A hand-written ReferenceResolver turns
 * each reference it meets into a saved persistent resource and caches non-local ones by URI, so a
 * second reference to the same URI reuses the row. Folders are created on demand and cached by
 * URI. Order matters: the view is saved and cached before the dashboard is copied, so the frame's
 * reference resolves to that row.
 */
package com.brirenex.ji.adhoc.hibernate;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.brirenex.commons.semantic.datasource.SemanticLayerDataSource;
import com.brirenex.commons.semantic.datasource.impl.hibernate.RepoSemanticLayerDataSource;
import com.brirenex.jasperserver.api.metadata.common.domain.FileResource;
import com.brirenex.jasperserver.api.metadata.common.domain.Resource;
import com.brirenex.jasperserver.api.metadata.common.domain.ResourceReference;
import com.brirenex.jasperserver.api.metadata.common.service.impl.InMemoryRepositoryService;
import com.brirenex.jasperserver.api.metadata.common.service.impl.ResourceFactoryImpl;
import com.brirenex.jasperserver.api.metadata.common.service.impl.hibernate.ReferenceResolver;
import com.brirenex.jasperserver.api.metadata.common.service.impl.hibernate.persistent.RepoFileResource;
import com.brirenex.jasperserver.api.metadata.common.service.impl.hibernate.persistent.RepoFolder;
import com.brirenex.jasperserver.api.metadata.common.service.impl.hibernate.persistent.RepoResource;
import com.brirenex.jasperserver.api.metadata.jasperreports.domain.impl.datasource.RepoJdbcDataSource;
import com.brirenex.ji.adhoc.AdhocContext;
import com.brirenex.ji.adhoc.AdhocDataView;
import com.brirenex.ji.adhoc.AdhocUnifiedState;
import com.brirenex.ji.adhoc.service.AdhocDataViewServiceTest;
import com.brirenex.ji.adhoc.service.EasyXMLizer;
import com.brirenex.ji.dashboard.DashboardFoundation;
import com.brirenex.ji.dashboard.DashboardModelResource;
import com.brirenex.ji.dashboard.DashboardNestedResource;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;

import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.junit.Test;
import org.springframework.context.ApplicationContext;

/**
 * The sample ad hoc view, and a dashboard showing it, kept through the program's session factory: turned into their
 * persistent forms, saved with what they refer to, read back in a new session and turned into client resources.
 */
public class RepoAdhocDataViewTest {

    @Test
    public void sampleViewAndItsDashboardAreSavedAndReadBack() throws Exception {
        ApplicationContext context = AdhocContext.get();
        InMemoryRepositoryService repository = context.getBean("concreteRepository", InMemoryRepositoryService.class);
        SessionFactory sessionFactory = context.getBean("sessionFactory", SessionFactory.class);
        EasyXMLizer xmlizer = context.getBean("adhocEasyXMLizer", EasyXMLizer.class);
        // newView puts the view at /public/adhoc/RepoCountryView, the URI the dashboard frame
        // refers to.
        AdhocDataView view = AdhocDataViewServiceTest.newView(context, "RepoCountryView");
        // This creates the view's local "stateXML" resource, whose bytes are compared after the
        // read-back.
        xmlizer.saveAdhocStateToResource(view);
        DashboardFoundation foundation = new DashboardFoundation();
        foundation.setId("default");
        DashboardNestedResource frame = new DashboardNestedResource();
        frame.setId("view");
        frame.setType("adhocDataView");
        frame.setResource(new ResourceReference("/public/adhoc/RepoCountryView"));
        DashboardModelResource dashboard = new DashboardModelResource();
        dashboard.setParentFolder("/public");
        dashboard.setName("RepoCountryDashboard");
        dashboard.setFoundations(Collections.singletonList(foundation));
        // The single foundation "default" is named as the default; the read-back dashboard must
        // report the same name.
        dashboard.setDefaultFoundation("default");
        dashboard.setResources(Collections.singletonList(frame));

        // The host's part: references resolve to the persistent forms of the repository's resources (local ones in
        // their owner's folder), saved in their folders.
        Session writing = sessionFactory.openSession();
        // All saves below share this one transaction, committed only after the dashboard is saved.
        writing.beginTransaction();
        Map<String, RepoFolder> folders = new HashMap<String, RepoFolder>();
        // Each folder URI is saved once and then reused from the map. The name is the text after
        // the last slash, so "/public/adhoc" gives "adhoc" and "/public" gives "public".
        Function<String, RepoFolder> folder = uri -> folders.computeIfAbsent(uri, key -> {
            RepoFolder repoFolder = new RepoFolder();
            repoFolder.setURI(key);
            repoFolder.setName(key.substring(key.lastIndexOf('/') + 1));
            writing.save(repoFolder);
            return repoFolder;
        });
        Map<String, RepoResource> saved = new HashMap<String, RepoResource>();
        ReferenceResolver resolver = new ReferenceResolver() {
            public RepoResource getReference(RepoResource owner, ResourceReference reference, Class persistentReferenceClass) {
                // Only non-local references are served from the cache; a local resource is copied
                // and saved each time it is resolved.
                if (!reference.isLocal() && saved.containsKey(reference.getReferenceURI())) {
                    return saved.get(reference.getReferenceURI());
                }
                // A local reference carries its resource with it; any other is looked up by URI in
                // the in-memory repository.
                Resource resource = reference.isLocal() ? reference.getLocalResource()
                        : repository.getResource(null, reference.getReferenceURI());
                // File resources, such as the view's stateXML, become RepoFileResource, semantic
                // layer data sources become RepoSemanticLayerDataSource, and anything else becomes
                // RepoJdbcDataSource.
                RepoResource repoResource = resource instanceof FileResource ? new RepoFileResource()
                        : resource instanceof SemanticLayerDataSource ? new RepoSemanticLayerDataSource() : new RepoJdbcDataSource();
                // Passing this resolver lets the copied resource resolve its own references
                // through the same cache and folder map.
                repoResource.copyFromClient(resource, this);
                // Local resources go into a folder named by their owner's URI: stateXML of
                // /public/adhoc/RepoCountryView lands in that folder, giving the URI
                // /public/adhoc/RepoCountryView/stateXML that is checked later.
                repoResource.setParent(folder.apply(reference.isLocal() ? owner.getResourceURI() : resource.getParentFolder()));
                writing.save(repoResource);
                // The cache key is the URI after the parent is set, matching the reference URIs
                // looked up at the top of the resolver.
                saved.put(repoResource.getResourceURI(), repoResource);
                return repoResource;
            }
        };
        RepoAdhocDataView repoView = new RepoAdhocDataView();
        // The parent is set before copying because the resolver reads owner.getResourceURI() for
        // local resources, and that URI needs the folder.
        repoView.setParent(folder.apply(view.getParentFolder()));
        repoView.copyFromClient(view, resolver);
        writing.save(repoView);
        // Caching the view here makes the dashboard's frame reference return this row instead of a
        // new lookup and copy.
        saved.put(repoView.getResourceURI(), repoView);
        RepoDashboardModelResource repoDashboard = new RepoDashboardModelResource();
        repoDashboard.setParent(folder.apply(dashboard.getParentFolder()));
        repoDashboard.copyFromClient(dashboard, resolver);
        writing.save(repoDashboard);
        writing.getTransaction().commit();
        writing.close();

        // A second session reads from the database rather than from the first session's objects.
        Session reading = sessionFactory.openSession();
        ResourceFactoryImpl clientClasses = new ResourceFactoryImpl();
        // The factory is given the repository's implementation class mappings so that toClient
        // builds client types from them.
        clientClasses.setImplementationClassMappings(repository.getImplementationClasses());
        // The HQL uses a positional parameter; uniqueResult expects at most one view with this
        // name.
        RepoAdhocDataView savedView = (RepoAdhocDataView) reading
                .createQuery("from RepoAdhocDataView where name = ?").setString(0, "RepoCountryView").uniqueResult();
        AdhocDataView readView = (AdhocDataView) savedView.toClient(clientClasses);
        // The bytes are read before the session closes; they are compared with the original
        // stateXML data below.
        byte[] stateXml = savedView.getResources().get(0).getData();
        DashboardModelResource readDashboard = (DashboardModelResource) ((RepoDashboardModelResource) reading
                .createQuery("from RepoDashboardModelResource where name = ?").setString(0, "RepoCountryDashboard")
                .uniqueResult()).toClient(clientClasses);
        reading.close();

        assertEquals("/domains/SampleDomain", readView.getDataSource().getReferenceURI());
        assertEquals("/public/adhoc/RepoCountryView/stateXML", readView.getResourceLocal("stateXML").getURIString());
        assertArrayEquals(view.getResourceLocal("stateXML").getData(), stateXml);
        // The stored bytes are decoded as UTF-8 and parsed back into a state to check its fields.
        AdhocUnifiedState state = (AdhocUnifiedState) xmlizer.getEasyXML().toObject(new String(stateXml, "UTF-8"));
        assertEquals("customer_country", state.getGroup(0).getFieldName());
        assertEquals("order_quantity", state.getMeasure(0).getFieldName());
        assertEquals("default", readDashboard.getDefaultFoundation());
        assertEquals("view", readDashboard.getResources().get(0).getId());
        assertEquals("/public/adhoc/RepoCountryView", readDashboard.getResources().get(0).getResource().getReferenceURI());
    }
}
