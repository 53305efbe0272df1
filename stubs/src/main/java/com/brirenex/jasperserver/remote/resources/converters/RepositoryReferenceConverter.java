/*
 * Stand-in for the host server's resource reference converter: a client reference (its URI) to a repository
 * reference and back. The referenced resource must exist and, for file restrictions, be a file of an allowed type.
 */
package com.brirenex.jasperserver.remote.resources.converters;

import com.brirenex.jasperserver.api.common.domain.ExecutionContext;
import com.brirenex.jasperserver.api.metadata.common.domain.FileResource;
import com.brirenex.jasperserver.api.metadata.common.domain.Resource;
import com.brirenex.jasperserver.api.metadata.common.domain.ResourceReference;
import com.brirenex.jasperserver.api.metadata.common.domain.util.ToClientConversionOptions;
import com.brirenex.jasperserver.api.metadata.common.service.RepositoryService;
import com.brirenex.jasperserver.dto.resources.ClientFile;
import com.brirenex.jasperserver.dto.resources.ClientReference;
import com.brirenex.jasperserver.dto.resources.ClientReferenceable;
import com.brirenex.jasperserver.remote.exception.IllegalParameterValueException;
import com.brirenex.jasperserver.remote.exception.ReferencedResourceNotFoundException;

import java.util.ArrayList;
import java.util.List;

public class RepositoryReferenceConverter<T extends ClientReferenceable> implements ResourceReferenceConverter<T> {

    private final RepositoryService repositoryService;
    private final List<FileTypeRestriction> restrictions = new ArrayList<FileTypeRestriction>();

    public RepositoryReferenceConverter(RepositoryService repositoryService) {
        this.repositoryService = repositoryService;
    }

    @Override
    public ResourceReference toServer(T clientObject, ToServerConversionOptions options) {
        return toServer(clientObject, null, options);
    }

    @Override
    public ResourceReference toServer(ExecutionContext context, T clientObject, ToServerConversionOptions options) {
        return toServer(clientObject, null, options);
    }

    @Override
    public ResourceReference toServer(T clientObject, ResourceReference resultToUpdate, ToServerConversionOptions options) {
        if (clientObject == null || clientObject.getUri() == null) {
            return null;
        }
        String uri = clientObject.getUri();
        Resource target = repositoryService.getResource(null, uri);
        if (target == null) {
            throw new ReferencedResourceNotFoundException(uri, "uri");
        }
        for (FileTypeRestriction restriction : restrictions) {
            String fileType = target instanceof FileResource ? ((FileResource) target).getFileType() : null;
            boolean allowed = false;
            for (ClientFile.FileType type : restriction.getFileTypes()) {
                allowed |= type != null && type.name().equals(fileType);
            }
            if (!allowed) {
                throw new IllegalParameterValueException(restriction.getFieldName() == null ? "uri" : restriction.getFieldName(), uri);
            }
        }
        return new ResourceReference(uri);
    }

    @Override
    @SuppressWarnings("unchecked")
    public T toClient(ResourceReference serverObject, ToClientConversionOptions options) {
        return serverObject == null ? null : (T) new ClientReference(serverObject.getTargetURI());
    }

    @Override
    public ResourceReferenceConverter<T> addReferenceRestriction(FileTypeRestriction restriction) {
        restrictions.add(restriction);
        return this;
    }
}
