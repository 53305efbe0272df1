/*
 * JAX-RS resource under /domains that returns a domain's metadata. It turns the path tail into an
 * absolute repository URI, asks the injected remote DomainService for the metadata in the
 * request's locale, and converts the result into the client DomainMetaData DTO. Prototype scope
 * gives a new instance for each lookup from the Spring context.
 */
package com.brirenex.ji.jaxrs.domain;

import com.brirenex.commons.semantic.metaapi.MetaData;
import com.brirenex.jasperserver.api.ErrorDescriptorException;
import com.brirenex.jasperserver.dto.domain.DomainMetaData;
import com.brirenex.jasperserver.remote.common.RemoteServiceWrapper;
import com.brirenex.ji.remote.converters.DomainMetaDataConverter;
import com.brirenex.ji.remote.services.DomainService;

import javax.annotation.Resource;
import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope("prototype")
@Path("/domains")
public class DomainsJaxrsService extends RemoteServiceWrapper<com.brirenex.ji.remote.services.DomainService> {

    @Resource
    private DomainMetaDataConverter converter;

    /**
     * Setter injection fills the remoteService field inherited from RemoteServiceWrapper with the
     * bean named domainServicesService.
     */
    @Resource(name = "domainServicesService")
    public void setRemoteService(com.brirenex.ji.remote.services.DomainService remoteService) {
        this.remoteService = remoteService;
    }

    @GET
    @Path("/{domainUri: .+}/metadata/")
    @Produces({MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON})
    public DomainMetaData getDomainMetadata(@PathParam("domainUri") String _domainUri, @Context HttpServletRequest servletRequest) throws ErrorDescriptorException {
        // The path parameter lacks the leading slash, so "public/Sales" becomes "/public/Sales".
        String domainUri = "/" + _domainUri;
        MetaData domainMetaData = remoteService.getDomainMetaData(domainUri, servletRequest.getLocale());
        return converter.toClient(domainMetaData, null);
    }

}
