/*
 * Walks a repository resource and each local resource it references, setting every visited
 * resource's version to -1 and, for file and content resources, loading their bytes from the
 * repository into the object. prepareResource is the dispatcher: it tests the resource against
 * each known type with separate ifs rather than else-ifs, so a resource implementing several types
 * goes through every matching step. The type-specific methods pull out the references that type
 * holds and pass them to prepareResourceReference, which recurses into prepareResource only for
 * references marked local. The repository service is used here only to fetch stored data by URI.
 */
package com.brirenex.ji.remote.util;

import com.brirenex.commons.semantic.datasource.SemanticLayerDataSource;
import com.brirenex.jasperserver.api.metadata.common.domain.ContentResource;
import com.brirenex.jasperserver.api.metadata.common.domain.FileResource;
import com.brirenex.jasperserver.api.metadata.common.domain.InputControl;
import com.brirenex.jasperserver.api.metadata.common.domain.InputControlsContainer;
import com.brirenex.jasperserver.api.metadata.common.domain.Query;
import com.brirenex.jasperserver.api.metadata.common.domain.Resource;
import com.brirenex.jasperserver.api.metadata.common.domain.ResourceContainer;
import com.brirenex.jasperserver.api.metadata.common.domain.ResourceReference;
import com.brirenex.jasperserver.api.metadata.common.service.RepositoryService;
import com.brirenex.jasperserver.api.metadata.jasperreports.domain.ReportUnit;
import com.brirenex.jasperserver.api.metadata.olap.domain.MondrianConnection;
import com.brirenex.jasperserver.api.metadata.olap.domain.MondrianXMLADefinition;
import com.brirenex.jasperserver.api.metadata.olap.domain.OlapUnit;
import com.brirenex.ji.adhoc.AdhocDataView;
import com.brirenex.ji.dashboard.DashboardModelResource;
import com.brirenex.ji.dashboard.DashboardNestedResource;
import com.brirenex.ji.ja.security.domain.SecureMondrianConnection;

import java.util.Collection;

public class ResourceUtil {


    /**
     * Public entry point that changes the given resource in place. The resource must not be null,
     * because setVersion is called on it before any check.
     */
    public static void prepareResourceToSaveAsLocal(RepositoryService repositoryService, Resource resource) {
        prepareResource(repositoryService, resource);
    }

    private static void prepareResourceReferenceCollection(RepositoryService repositoryService, Collection<ResourceReference> references) {
        // A null collection is skipped. Null elements inside it are skipped by the null check in
        // prepareResourceReference.
        if (references != null) {
            for (ResourceReference reference : references) {
                prepareResourceReference(repositoryService, reference);
            }
        }
    }

    private static void prepareResourceReference(RepositoryService repositoryService, ResourceReference reference) {
        // Only embedded local resources are visited and changed. A reference that is not local is
        // left as it is, so the recursion stops at it.
        if (reference != null && reference.isLocal()) {
            prepareResource(repositoryService, reference.getLocalResource());
        }
    }

    private static void prepareResource(RepositoryService repositoryService,  Resource resource) {
        // Runs before any type-specific step, so the top resource and every nested local resource
        // reached through the references get the same version value.
        resource.setVersion(-1);

        // These checks are independent and all of them run. A type that implements several of
        // these interfaces is prepared once for each matching interface.
        if (resource instanceof ResourceContainer){
            prepareResourceContainer(repositoryService, (ResourceContainer)resource);
        }
        if (resource instanceof InputControlsContainer){
            prepareInputControlsContainer(repositoryService, (InputControlsContainer)resource);
        }

        if (resource instanceof DashboardModelResource){
            prepareDashboardModelResource(repositoryService, (DashboardModelResource)resource);
        }

        if (resource instanceof AdhocDataView) {
            prepareAdhocView(repositoryService, (AdhocDataView) resource);
        }

        if (resource instanceof ReportUnit) {
            prepareReportUnit(repositoryService, (ReportUnit) resource);
        }

        if (resource instanceof InputControl) {
            prepareInputControl(repositoryService, (InputControl) resource);
        }

        if (resource instanceof Query) {
            prepareQuery(repositoryService, (Query) resource);
        }

        if (resource instanceof OlapUnit) {
            prepareOlapUnit(repositoryService, (OlapUnit) resource);
        }

        if (resource instanceof SemanticLayerDataSource) {
            prepareSemanticLayerDataSource(repositoryService, (SemanticLayerDataSource) resource);
        }
        if (resource instanceof MondrianConnection) {
            prepareMondrianConnection(repositoryService, (MondrianConnection) resource);
        }
        if (resource instanceof SecureMondrianConnection) {
            prepareSecureMondrianConnection(repositoryService, (SecureMondrianConnection) resource);
        }
        if (resource instanceof MondrianXMLADefinition) {
            prepareMondrianXMLADefinition(repositoryService, (MondrianXMLADefinition) resource);
        }
        if (resource instanceof FileResource) {
            prepareFileResource(repositoryService, (FileResource) resource);
        }
        if (resource instanceof ContentResource) {
            prepareContentResource(repositoryService, (ContentResource) resource);
        }
    }


    /**
     * Only the connection reference is followed. A local connection then has its own data source
     * and schema prepared through prepareMondrianConnection.
     */
    private static void prepareMondrianXMLADefinition(RepositoryService repositoryService, MondrianXMLADefinition resource) {
        prepareResourceReference(repositoryService, resource.getMondrianConnection());
    }

    private static void prepareSecureMondrianConnection(RepositoryService repositoryService, SecureMondrianConnection resource) {
        prepareResourceReferenceCollection(repositoryService, resource.getAccessGrants());
    }

    private static void prepareMondrianConnection(RepositoryService repositoryService, MondrianConnection resource) {
        prepareResourceReference(repositoryService, resource.getDataSource());
        prepareResourceReference(repositoryService, resource.getSchema());
    }

    private static void prepareSemanticLayerDataSource(RepositoryService repositoryService, SemanticLayerDataSource resource) {
        prepareResourceReference(repositoryService, resource.getSchema());
        prepareResourceReference(repositoryService, resource.getSecurityFile());
        // Each key is looked up again in the map. The map itself must not be null, but a null
        // value is skipped by prepareResourceReference.
        for (String key : resource.getDataSources().keySet()) {
            prepareResourceReference(repositoryService, resource.getDataSources().get(key));
        }
    }

    private static void prepareOlapUnit(RepositoryService repositoryService, OlapUnit resource) {
        prepareResourceReference(repositoryService, resource.getOlapClientConnection());
        prepareResourceReference(repositoryService, resource.getDataSource());
    }

    private static void prepareQuery(RepositoryService repositoryService, Query resource) {
        prepareResourceReference(repositoryService, resource.getDataSource());
    }

    private static void prepareDashboardModelResource(RepositoryService repositoryService, DashboardModelResource resource){
        // Unlike the collections passed through prepareResourceReferenceCollection, this list has
        // no null guard. getResources must return a list, even an empty one.
        for(DashboardNestedResource res: resource.getResources()) {
            prepareResourceReference(repositoryService, res.getResource());
        }
    }

    private static void prepareContentResource(RepositoryService repositoryService, ContentResource resource){
        // Passes null as the first argument and looks the data up by the resource's own URI. Any
        // data the object held before is replaced by the stored content.
        resource.setData(repositoryService.getContentResourceData(null, resource.getURIString()).getData());
    }

    private static void prepareFileResource(RepositoryService repositoryService, FileResource resource){
        // Same pattern as prepareContentResource, but it uses getResourceData. A resource that is
        // both a FileResource and a ContentResource has its data set twice, and the content
        // resource data is set last.
        resource.setData(repositoryService.getResourceData(null, resource.getURIString()).getData());
    }

    private static void prepareReportUnit(RepositoryService repositoryService, ReportUnit resource) {
        prepareResourceReference(repositoryService, resource.getQuery());
        prepareResourceReference(repositoryService, resource.getMainReport());
    }

    private static void prepareInputControlsContainer(RepositoryService repositoryService, InputControlsContainer resource) {
        prepareResourceReference(repositoryService, resource.getDataSource());
        // An InputControl that is also an InputControlsContainer still has its data source
        // prepared here. Its input-control list is skipped, while its list of values, query and
        // data type are handled by the InputControl branch of prepareResource.
        if (!(resource instanceof InputControl)) {
            prepareResourceReferenceCollection(repositoryService, resource.getInputControls());
        }
    }

    private static void prepareResourceContainer(RepositoryService repositoryService, ResourceContainer resource) {
        // Follows every child reference of the container. A local child that is itself a container
        // recurses down through its own children.
        prepareResourceReferenceCollection(repositoryService, resource.getResources());
    }

    private static void prepareAdhocView(RepositoryService repositoryService, AdhocDataView source) {
        // The reports of an ad hoc view are handled like any other reference list. Only the local
        // reports are prepared.
        prepareResourceReferenceCollection(repositoryService, source.getReports());
    }

    private static void prepareInputControl(RepositoryService repositoryService, InputControl resource) {
        // All three references go through the same local check. A local query here then has its
        // own data source prepared by prepareQuery.
        prepareResourceReference(repositoryService, resource.getListOfValues());
        prepareResourceReference(repositoryService, resource.getQuery());
        prepareResourceReference(repositoryService, resource.getDataType());
    }
}
