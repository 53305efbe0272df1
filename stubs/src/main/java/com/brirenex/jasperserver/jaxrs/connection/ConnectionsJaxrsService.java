/*
 * Stand-in for the host server's /connections REST resource (com.brirenex.jasperserver), which these parts plug into:
 * creates a connection or context from its description (Content-Type application/{clientType}+json, the client
 * types registered here) through the contexts manager, and reads its metadata.
 */
package com.brirenex.jasperserver.jaxrs.connection;

import com.brirenex.jasperserver.remote.connection.InMemoryContextsManager;
import com.brirenex.jasperserver.remote.exception.IllegalParameterValueException;
import com.brirenex.jasperserver.remote.resources.ClientTypeHelper;

import java.io.IOException;
import java.io.InputStream;
import java.lang.annotation.Annotation;
import java.net.URI;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.HeaderParam;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;
import javax.ws.rs.ext.MessageBodyReader;
import javax.ws.rs.ext.Providers;

import org.springframework.stereotype.Component;

@Component
@Path("/connections")
public class ConnectionsJaxrsService {

    private static final Pattern CLIENT_TYPE = Pattern.compile("application/([^+]+)\\+json");

    private InMemoryContextsManager contextsManager;
    private final Map<String, Class<?>> connectionTypes = new HashMap<String, Class<?>>();

    public void setContextsManager(InMemoryContextsManager contextsManager) {
        this.contextsManager = contextsManager;
    }

    public void setConnectionTypes(List<Class<?>> connectionTypes) {
        for (Class<?> type : connectionTypes) {
            this.connectionTypes.put(ClientTypeHelper.extractClientType(type), type);
        }
    }

    /**
     * Answers 201, the new connection's location and the connection as its strategy shows it. An unknown client
     * type is an IllegalParameterValueException.
     */
    @POST
    @Consumes(MediaType.WILDCARD)
    public Response createConnection(InputStream body, @HeaderParam(HttpHeaders.CONTENT_TYPE) String contentType,
            @Context Providers providers, @Context HttpHeaders headers) throws IOException {
        Matcher clientType = CLIENT_TYPE.matcher(contentType == null ? "" : contentType);
        Class<?> type = clientType.matches() ? connectionTypes.get(clientType.group(1)) : null;
        if (type == null) {
            throw new IllegalParameterValueException("Content-Type", contentType);
        }
        @SuppressWarnings({"unchecked", "rawtypes"})
        MessageBodyReader<Object> reader = (MessageBodyReader) providers.getMessageBodyReader(type, type, new Annotation[0],
                MediaType.APPLICATION_JSON_TYPE);
        Object description = reader.readFrom((Class<Object>) type, type, new Annotation[0], MediaType.APPLICATION_JSON_TYPE,
                headers.getRequestHeaders(), body);
        UUID id = contextsManager.createContext(description);
        return Response.created(URI.create("connections/" + id)).type(contentType)
                .entity(contextsManager.getContext(id, null)).build();
    }

    /**
     * The metadata of the connection, its query parameters as the options.
     */
    @GET
    @Path("/{uuid}/metadata")
    @Produces(MediaType.APPLICATION_JSON)
    public Object getMetadata(@PathParam("uuid") UUID uuid, @Context UriInfo uriInfo) {
        Map<String, String[]> options = new HashMap<String, String[]>();
        for (Map.Entry<String, List<String>> parameter : uriInfo.getQueryParameters().entrySet()) {
            options.put(parameter.getKey(), parameter.getValue().toArray(new String[0]));
        }
        return contextsManager.getContextMetadata(uuid, options);
    }
}
