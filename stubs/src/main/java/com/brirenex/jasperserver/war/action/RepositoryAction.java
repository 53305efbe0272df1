/*
 * Stand-in for com.brirenex.jasperserver.war.action.RepositoryAction,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 * The repository browser's step: a folder's subfolders and its resources of the types getResourceTypes() gives, and
 * the children the childrenLoaderService gives each resource (a report's options).
 */
package com.brirenex.jasperserver.war.action;

import org.springframework.webflow.action.MultiAction;
import org.springframework.webflow.execution.Event;
import org.springframework.webflow.execution.RequestContext;

import com.brirenex.jasperserver.api.common.domain.ExecutionContext;
import com.brirenex.jasperserver.api.common.util.StaticExecutionContextProvider;
import com.brirenex.jasperserver.api.metadata.common.domain.Folder;
import com.brirenex.jasperserver.api.metadata.common.service.RepositoryService;
import com.brirenex.jasperserver.api.metadata.jasperreports.domain.ReportUnit;
import com.brirenex.jasperserver.api.metadata.view.domain.FilterCriteria;
import com.brirenex.jasperserver.api.metadata.common.domain.Resource;
import com.brirenex.jasperserver.api.metadata.common.domain.ResourceLookup;
import com.brirenex.jasperserver.search.service.ChildrenLoaderService;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class RepositoryAction extends MultiAction {

    /** The resource types the repository views list. */
    protected static final Class[] RESOURCE_TYPES = new Class[] {ReportUnit.class};

    protected Class[] getResourceTypes() {
        return RESOURCE_TYPES;
    }

    private RepositoryService repository;
    private ChildrenLoaderService childrenLoaderService;

    /**
     * The browse step: the folder the request parameter "folderUri" names (the root without one), its subfolders
     * and its resources of the types getResourceTypes() gives, in flow scope as "folderUri", "folders" and
     * "resources"; with a childrenLoaderService, the children of each resource that has some, by its URI, as
     * "children".
     */
    public Event browse(RequestContext context) {
        String folderUri = context.getRequestParameters().get("folderUri", Folder.SEPARATOR);
        Class[] types = getResourceTypes();
        FilterCriteria[] criteria = new FilterCriteria[types.length];
        for (int i = 0; i < types.length; i++) {
            criteria[i] = FilterCriteria.createFilter(types[i]);
            criteria[i].addFilterElement(FilterCriteria.createParentFolderFilter(folderUri));
        }
        FilterCriteria folders = FilterCriteria.createFilter(Folder.class);
        folders.addFilterElement(FilterCriteria.createParentFolderFilter(folderUri));

        ExecutionContext executionContext = StaticExecutionContextProvider.getExecutionContext();
        context.getFlowScope().put("folderUri", folderUri);
        context.getFlowScope().put("folders", repository.loadResourcesList(executionContext, folders));
        List resources = repository.loadResourcesList(executionContext, criteria);
        context.getFlowScope().put("resources", resources);
        if (childrenLoaderService != null) {
            Map<String, List<ResourceLookup>> children = new LinkedHashMap<String, List<ResourceLookup>>();
            for (Object resource : resources) {
                String uri = ((Resource) resource).getURIString();
                if (childrenLoaderService.hasChildren(uri)) {
                    children.put(uri, childrenLoaderService.getChildren(uri));
                }
            }
            context.getFlowScope().put("children", children);
        }
        return success();
    }

    public RepositoryService getRepository() {
        return repository;
    }

    public void setRepository(RepositoryService repository) {
        this.repository = repository;
    }

    public void setChildrenLoaderService(ChildrenLoaderService childrenLoaderService) {
        this.childrenLoaderService = childrenLoaderService;
    }
}
