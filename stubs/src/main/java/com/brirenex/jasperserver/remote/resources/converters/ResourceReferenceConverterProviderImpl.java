/*
 * Stand-in for the host server's resource reference converter provider (bean resourceReferenceConverterProvider):
 * a new reference converter over the repository for each request, so each caller adds its own restrictions.
 */
package com.brirenex.jasperserver.remote.resources.converters;

import com.brirenex.jasperserver.api.metadata.common.service.RepositoryService;
import com.brirenex.jasperserver.dto.resources.ClientReferenceable;

public class ResourceReferenceConverterProviderImpl implements ResourceReferenceConverterProvider {

    private RepositoryService repositoryService;

    public void setRepositoryService(RepositoryService repositoryService) {
        this.repositoryService = repositoryService;
    }

    @Override
    public <T extends ClientReferenceable> ResourceReferenceConverter<T> getConverterForType(Class<T> clientReferenceableClass) {
        return new RepositoryReferenceConverter<T>(repositoryService);
    }
}
