package com.brirenex.ji.jaxrs.domain;

import com.brirenex.commons.semantic.metaapi.MetaData;
import com.brirenex.jasperserver.remote.common.AbstractRemoteServiceWrapper;
import com.brirenex.jasperserver.remote.common.RemoteServiceWrapper;
import com.brirenex.jasperserver.remote.exception.RemoteException;
import com.brirenex.ji.remote.services.DomainService;

import javax.annotation.Resource;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.springframework.context.annotation.Scope;
import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.stereotype.Component;

/**
 * Prototype scope makes the container create a new instance on each lookup of this bean.
 */
@Component
@Scope("prototype")
@Path("/domains")
public class DomainsJaxrsService extends RemoteServiceWrapper<DomainService>{

    /**
     * Injected by bean name into the inherited remoteService field.
     */
    @Resource(name = "domainServicesService")
    public void setRemoteService(DomainService remoteService) {
        this.remoteService = remoteService;
    }

    /**
     * Returns metadata for the specified domain.
     *
     * @param domainUri uri for domain requested
     *
     * @return response with the domain metadata, or NOT_FOUND if the domain has no metadata
     */

    @GET
    @Path("/metadata/{domainUri: .+}")
    @Produces({MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON})
    public Response getDomainMetadata(final @PathParam("domainUri")String domainUri) {
        // The remote call is wrapped in a caller and run through callRemoteService; its result is
        // cast back to Response.
        return (Response) callRemoteService(new AbstractRemoteServiceWrapper.ConcreteCaller<DomainService>(this) {
            @Override
            public Response call(DomainService remoteService) throws RemoteException {
                // The ".+" path pattern lets domainUri span several segments, but it arrives
                // without its leading slash, so "/" is restored, e.g.
                // /domains/metadata/public/Sales gives "/public/Sales".
                MetaData domainMetaData = remoteService.getDomainMetaData("/" + domainUri, LocaleContextHolder.getLocale());
                if (domainMetaData != null) {
                    return Response.ok(domainMetaData).build();
                } else{
                    // A null result is answered with 404 and no body.
                    return Response.status(Response.Status.NOT_FOUND).build();
                }

            }
        });

    }

    /**
     * Executes a domain query for the specified domain and returns its result.
     * The query is run with the locale of the current request context.
     *
     * @param domainUri      uri for domain requested
     * @param queryStr       String representing a domain query
     * @param localeString   locale query parameter
     * @return response with the query result
     */
    @GET
    @Path("/queryResult/{domainUri: .+}")
    @Produces({MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON})
    public Response getQueryResult(final @PathParam("domainUri") String domainUri,
                                   final @QueryParam("queryStr") String queryStr,
                                   final @QueryParam("locale") String localeString) {
        return (Response) callRemoteService(new AbstractRemoteServiceWrapper.ConcreteCaller<DomainService>(this) {
            @Override
            public Response call(DomainService remoteService) throws RemoteException {
                // Same leading "/" rule as getDomainMetadata; queryStr is passed on as given and
                // is null when absent.
                return Response.ok(remoteService.executeDomainQuery("/" + domainUri, queryStr,
                        LocaleContextHolder.getLocale())).build();
            }
        });
    }
}
