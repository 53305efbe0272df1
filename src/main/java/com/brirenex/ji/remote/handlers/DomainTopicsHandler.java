/*
 * Serves Domain resources (DataDefinerUnit) through the remote handler API by handing the work to
 * the handler registered as "reportUnit". Reads build a report unit descriptor and copy its
 * children and properties onto the given descriptor before marking it as a "domainTopic". Updates
 * first pass the role check inherited from AbstractMTResourceHandler and are then forwarded, while
 * adding and deleting sub-resources are forwarded directly.
 */
package com.brirenex.ji.remote.handlers;

import com.brirenex.commons.semantic.DataDefinerUnit;
import com.brirenex.commons.semantic.datasource.SemanticLayerDataSource;
import com.brirenex.jasperserver.api.metadata.common.domain.Resource;
import com.brirenex.jasperserver.api.metadata.xml.domain.impl.ResourceDescriptor;
import com.brirenex.jasperserver.remote.ResourceHandler;
import com.brirenex.jasperserver.remote.ServiceException;
import com.brirenex.jasperserver.remote.handlers.ReportUnitHandler;
import com.brirenex.jasperserver.remote.handlers.ResourceContainer;

import java.util.Map;

import org.springframework.security.access.AccessDeniedException;
import org.springframework.stereotype.Service;

@Service
public class DomainTopicsHandler extends AbstractMTResourceHandler implements ResourceContainer {

    @Override
    public Class getResourceType() {
        return DataDefinerUnit.class;
    }

    @Override
    protected void doGet(Resource resource, ResourceDescriptor descriptor, Map options) throws ServiceException {

        //Get the child resources of report unit
        //Do it with the reportUnitHandler
        String handlerName = "reportUnit";
        // The handler is looked up by name on every call rather than held in a field.
        ResourceHandler handler  = getResourcesManagementRemoteService().getHandler(handlerName); 
        ResourceDescriptor childRD = handler.get(resource, options);
        // Children are appended, so any already on the descriptor stay ahead of the report unit's
        // children.
        for(int i =0; i<childRD.getChildren().size(); i++){
            descriptor.getChildren().add(childRD.getChildren().get(i));
        }

        // The report unit's property map replaces whatever the descriptor held.
        descriptor.setPropertyMap(childRD.getPropertyMap());

        // These are set after the copy so they win over anything the report unit handler put on
        // its own descriptor.
        descriptor.setHasData(false);
        descriptor.setIsReference(false);
        descriptor.setWsType("domainTopic");

    }

    @Override
    protected void updateResource(Resource resource, ResourceDescriptor descriptor, Map options) {
        // The role list is keyed by the DataDefinerUnit class name, so a missing map entry denies
        // every user.
        if (!canUserModifyResource(DataDefinerUnit.class.getName()))  {
            throw new AccessDeniedException("logged in user can not modify resource " + descriptor.getUriString());
        }
        if (resource instanceof DataDefinerUnit) {
            //Fully peg this back onto the reportUnitHandler dog
            String handlerName = "reportUnit";
            // The cast throws ClassCastException if the handler registered as "reportUnit" is not
            // a ReportUnitHandler.
            ReportUnitHandler handler  = (ReportUnitHandler) getResourcesManagementRemoteService().getHandler(handlerName); 
            handler.updateResource(resource, descriptor, options);

        } else {
            throw new IllegalArgumentException("incompatible resource types. got " + resource.getClass().getName() + " instead of " + SemanticLayerDataSource.class.getName());
        }
    }

    @Override
    public Resource addSubResource(Resource parent, ResourceDescriptor resourceToSet) throws ServiceException {
        //Fully peg this back onto the reportUnitHandler dog
        String handlerName = "reportUnit";
        ReportUnitHandler handler  = (ReportUnitHandler) getResourcesManagementRemoteService().getHandler(handlerName); 
        return handler.addSubResource(parent, resourceToSet);
    }

    @Override
    public void deleteSubResource(Resource parent, ResourceDescriptor childDescriptor) throws ServiceException {
        //Fully peg this back onto the reportUnitHandler dog
        String handlerName = "reportUnit";
        ReportUnitHandler handler  = (ReportUnitHandler) getResourcesManagementRemoteService().getHandler(handlerName); 
        handler.deleteSubResource(parent, childDescriptor);
    }
}
