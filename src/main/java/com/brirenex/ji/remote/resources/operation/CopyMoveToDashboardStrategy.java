package com.brirenex.ji.remote.resources.operation;

import com.brirenex.jasperserver.api.metadata.common.domain.ResourceReference;
import com.brirenex.jasperserver.api.metadata.common.service.RepositoryService;
import com.brirenex.jasperserver.api.metadata.jasperreports.domain.ReportUnit;
import com.brirenex.jasperserver.remote.exception.AccessDeniedException;
import com.brirenex.jasperserver.remote.exception.IllegalParameterValueException;
import com.brirenex.jasperserver.remote.exception.ResourceAlreadyExistsException;
import com.brirenex.jasperserver.remote.exception.ResourceNotFoundException;
import com.brirenex.jasperserver.remote.resources.operation.CopyMoveOperationStrategy;
import com.brirenex.ji.adhoc.AdhocDataView;
import com.brirenex.ji.dashboard.DashboardModelResource;
import com.brirenex.ji.dashboard.DashboardNestedResource;
import com.brirenex.ji.remote.util.ResourceUtil;

import java.util.List;

import javax.annotation.Resource;

import org.springframework.stereotype.Component;

/**
 * CopyMoveStrategy which can be used when new resource is supposed to be added into dashboard (particularly, AdhocDataView creation)
 * This strategy will add resource into _files folder and if adhoc data view created from report, e.g. - data source will
 * be kept locally. Dashboard will be saved to persistence as well
 */
@Component
public class CopyMoveToDashboardStrategy implements CopyMoveOperationStrategy{

    /**
     * Repository used both to prepare the copied resource and to save the dashboard.
     */
    @Resource(name = "concreteRepository")
    protected RepositoryService repositoryService;

    /**
     * Copy or create resource from source to destination.
     *
     * @param source      resource to copy
     * @param destination destination to paste resource
     * @param overwrite   if true - allows to overwrite destination resource
     * @param renameTo    new name to pasted resource
     * @return new resource URI
     * @throws com.brirenex.jasperserver.remote.exception.ResourceNotFoundException
     *                                  invalid resource URI to copy or invalid destination
     * @throws com.brirenex.jasperserver.remote.exception.AccessDeniedException
     *                                  don't have rights to copy or paste to selected destination
     * @throws com.brirenex.jasperserver.remote.exception.ResourceAlreadyExistsException
     *                                  resource already exists in selected destination
     * @throws IllegalParameterValueException illegal parameters passed to operation
     */
    public String copyResource(com.brirenex.jasperserver.api.metadata.common.domain.Resource source,
            com.brirenex.jasperserver.api.metadata.common.domain.Resource destination, boolean overwrite, String renameTo)
            throws ResourceNotFoundException, AccessDeniedException, ResourceAlreadyExistsException, IllegalParameterValueException {
        // The destination must be a dashboard, otherwise this cast throws ClassCastException.
        DashboardModelResource dashboard = (DashboardModelResource) destination;
        DashboardNestedResource dashboardNestedResource = null;
        // The new location is the dashboard URI plus "_files/" plus the source name, e.g.
        // "/d/dash1" and "view" give "/d/dash1_files/view".
        String newUri = destination.getURIString() + "_files/" + source.getName();
        // Nested entries are matched on the source's URI. If several match, the last one is used.
        for(DashboardNestedResource res : dashboard.getResources()){
            if(res.getId().equals(source.getURIString())){
                dashboardNestedResource = res;
            }
        }

        // A new entry is added only when none matched, so copying the same source again reuses its
        // entry.
        if(dashboardNestedResource == null){
            dashboardNestedResource = new DashboardNestedResource();
            dashboardNestedResource.setId(source.getURIString());
            dashboardNestedResource.setType(resolveType(source));
            dashboard.getResources().add(dashboardNestedResource);
        }

        // Source is prepared as a local resource and its references are repointed before it is
        // wrapped in the ResourceReference. This order makes sure the dashboard stores the
        // prepared state.
        ResourceUtil.prepareResourceToSaveAsLocal(repositoryService, source);
        additionalPrepare(source, newUri);
        dashboardNestedResource.setResource(new ResourceReference(source));

        // Only the dashboard is saved, and the source is stored through it as a nested local
        // resource.
        repositoryService.saveResource(null, dashboard);

        return newUri;
    }

    /**
     * All references to the resource which was added should be updated, particularly - must fix datasource
     * of report in adhocDataView
     *
     * @param source to be added as new nested
     * @param uriString new location of source
     */
    private void additionalPrepare(com.brirenex.jasperserver.api.metadata.common.domain.Resource source, String uriString) {
        // Only ad hoc views are handled. For each local report whose data source refers to the
        // view's own URI, that reference is moved to the new URI.
        if(source instanceof AdhocDataView){
            if( ((AdhocDataView) source).getReports() != null){
                List<ResourceReference> reports = ((AdhocDataView) source).getReports();
                for(ResourceReference report : reports){
                    if( report.isLocal() ){
                        // A local report is expected to be a ReportUnit with a non-null data
                        // source.
                        ResourceReference dataSource = ((ReportUnit) report.getLocalResource()).getDataSource();
                        if( !dataSource.isLocal() && dataSource.getReferenceURI().equals(source.getURIString())){
                            dataSource.setReference(uriString);
                        }
                    }
                }

            }
        }
    }

    /**
     * Returns dashboard nested resource type for source
     *
     * @param source to add to dashboard
     * @return valid dashboard nested resource type
     */
    private String resolveType(com.brirenex.jasperserver.api.metadata.common.domain.Resource source) {
        // Ad hoc views are the only type mapped. Every other resource is tagged "unknown".
        if(source instanceof AdhocDataView){
            return "adHocView";
        }
        return "unknown";
    }

    /**
     * Move resource from source to destination. Source resource will be removed from original location.
     *
     * @param source      resource to move
     * @param destination destination to paste resource
     * @param overwrite   if true - allows to overwrite destination resource
     * @param renameTo    new name to pasted resource
     * @return new resource URI
     * @throws com.brirenex.jasperserver.remote.exception.ResourceNotFoundException
     *                                  invalid resource URI to move or invalid destination
     * @throws com.brirenex.jasperserver.remote.exception.AccessDeniedException
     *                                  don't have rights to move or paste to selected destination
     * @throws com.brirenex.jasperserver.remote.exception.ResourceAlreadyExistsException
     *                                  resource already exists in selected destination
     * @throws IllegalParameterValueException illegal parameters passed to operation
     */
    public String moveResource(com.brirenex.jasperserver.api.metadata.common.domain.Resource source,
            com.brirenex.jasperserver.api.metadata.common.domain.Resource destination, boolean overwrite, String renameTo)
            throws ResourceNotFoundException, AccessDeniedException, ResourceAlreadyExistsException, IllegalParameterValueException {
        // The copy runs first, and the original is deleted only if it succeeds. A failed delete
        // leaves the saved copy in place.
        String newUri = copyResource(source, destination, overwrite, renameTo);
        repositoryService.deleteResource(null, source.getURIString());
        return newUri;
    }
}
