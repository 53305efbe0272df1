/*
 * Stand-in for the host server's cached repository service of the input control cascades (com.brirenex.jasperserver),
 * the bean the parts name cachedRepositoryService: reads the resources of a cascade from the repository.
 */
package com.brirenex.jasperserver.inputcontrols.cascade;

import com.brirenex.jasperserver.api.common.domain.impl.ExecutionContextImpl;
import com.brirenex.jasperserver.api.metadata.common.domain.Resource;
import com.brirenex.jasperserver.api.metadata.common.domain.ResourceReference;
import com.brirenex.jasperserver.api.metadata.common.service.RepositoryService;

public class CachedRepositoryServiceImpl implements CachedRepositoryService {

    private RepositoryService repositoryService;

    public void setRepositoryService(RepositoryService repositoryService) {
        this.repositoryService = repositoryService;
    }

    public <T> T getResource(Class<T> type, String uri) throws CascadeResourceNotFoundException {
        Resource resource = repositoryService.getResource(ExecutionContextImpl.getRuntimeExecutionContext(), uri);
        if (!type.isInstance(resource)) {
            throw new CascadeResourceNotFoundException(uri, type.getName());
        }
        return type.cast(resource);
    }

    /**
     * A local resource is the one the reference holds; otherwise the repository's resource at its URI.
     */
    public <T> T getResource(Class<T> type, ResourceReference reference) throws CascadeResourceNotFoundException {
        if (reference.isLocal()) {
            if (!type.isInstance(reference.getLocalResource())) {
                throw new CascadeResourceNotFoundException(reference.getLocalResource().getURIString(), type.getName());
            }
            return type.cast(reference.getLocalResource());
        }
        return getResource(type, reference.getReferenceURI());
    }
}
