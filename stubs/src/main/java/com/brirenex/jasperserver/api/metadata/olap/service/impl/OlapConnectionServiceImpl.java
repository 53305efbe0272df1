/*
 * Stand-in for com.brirenex.jasperserver.api.metadata.olap.service.impl.OlapConnectionServiceImpl,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.api.metadata.olap.service.impl;

import com.brirenex.jasperserver.api.common.domain.ExecutionContext;
import com.brirenex.jasperserver.api.metadata.common.domain.FileResource;
import com.brirenex.jasperserver.api.metadata.common.domain.Resource;
import com.brirenex.jasperserver.api.metadata.common.domain.ResourceReference;
import com.brirenex.jasperserver.api.metadata.common.service.RepositoryService;
import com.brirenex.jasperserver.api.metadata.jasperreports.domain.ReportDataSource;
import com.brirenex.jasperserver.api.metadata.olap.domain.MondrianConnection;
import com.brirenex.jasperserver.api.metadata.olap.domain.OlapUnit;
import com.brirenex.jasperserver.api.metadata.olap.service.OlapConnectionService;
import com.brirenex.jasperserver.api.metadata.user.domain.impl.client.MetadataUserDetails;
import com.teldemex.jpivot.olap.model.OlapModel;
import mondrian.olap.Connection;
import org.olap4j.OlapConnection;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;

public class OlapConnectionServiceImpl implements OlapConnectionService {

    private RepositoryService repository;

    public RepositoryService getRepository() {
        return repository;
    }

    public void setRepository(RepositoryService repository) {
        this.repository = repository;
    }

    public Resource dereference(ExecutionContext context, ResourceReference reference) {
        if (reference == null) {
            return null;
        }
        return reference.isLocal() ? reference.getLocalResource() : repository.getResource(context, reference.getReferenceURI());
    }

    protected byte[] getFileResourceData(ExecutionContext context, FileResource fileResource) {
        if (fileResource.hasData()) {
            return fileResource.getData();
        }
        String uri = fileResource.isReference() ? fileResource.getReferenceURI() : fileResource.getURIString();
        return repository.getResourceData(context, uri).getData();
    }

    protected MetadataUserDetails getCurrentUserDetails() {
        Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
        if (authentication != null && authentication.getPrincipal() instanceof MetadataUserDetails) {
            return (MetadataUserDetails) authentication.getPrincipal();
        }
        return null;
    }

    // The OLAP engine itself is an outside stand-in with no working connections.

    protected Connection getMondrianConnection(ExecutionContext context, MondrianConnection connection, ReportDataSource dataSource) {
        throw new UnsupportedOperationException("No OLAP engine is available");
    }

    protected Connection getOlap4jMondrianConnectionFromOlapConnection(OlapConnection olapConnection) {
        throw new UnsupportedOperationException("No OLAP engine is available");
    }

    /**
     * Here getOlapConnection, getOlap4jMondrianConnection and createOlapModel throw
     * UnsupportedOperationException on every call, whatever the context, resource name or OLAP
     * unit, whereas the host server's class returns a working connection or model for them, so
     * nothing that needs an OLAP query can run against this class.
     */
    public OlapConnection getOlapConnection(ExecutionContext context, String resourceName) {
        throw new UnsupportedOperationException("No OLAP engine is available");
    }

    public Connection getOlap4jMondrianConnection(ExecutionContext context, String resourceName) {
        throw new UnsupportedOperationException("No OLAP engine is available");
    }

    public OlapModel createOlapModel(ExecutionContext context, OlapUnit olapUnit) {
        throw new UnsupportedOperationException("No OLAP engine is available");
    }
}
