/*
 * Registers a repository handler for AdhocDataView resources, which getResourceType reports so the
 * handler can be matched to that type.
 */
package com.brirenex.ji.remote.handlers;

import com.brirenex.jasperserver.api.metadata.common.domain.Resource;
import com.brirenex.jasperserver.api.metadata.xml.domain.impl.ResourceDescriptor;
import com.brirenex.jasperserver.remote.ServiceException;
import com.brirenex.jasperserver.remote.handlers.RepositoryResourceHandler;
import com.brirenex.ji.adhoc.AdhocDataView;

import java.util.Map;

import org.springframework.stereotype.Service;

@Service
public class AdhocDataViewHandler extends RepositoryResourceHandler {
    /**
     * Only tags the descriptor with wsType "adhocDataView"; no field of the resource is copied
     * here.
     */
    protected void doGet(Resource resource, ResourceDescriptor descriptor, Map options) throws ServiceException {
        descriptor.setWsType("adhocDataView");
    }

    public Class getResourceType() {
        return AdhocDataView.class;
    }
}
