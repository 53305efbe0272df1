/*
 * Exposes REST endpoints under /metadata that keep ad hoc metadata per client key, stored through
 * the session manager. A POST to _temp/ allocates a new client key, stores the factory's topic
 * metadata under "_temp/{key}" through setMetadata, and answers 201 with a Location naming that
 * key. A GET on {uri}/fields reads it back through getMetadata, which parses the key and reads the
 * metadata from the session's "engine" attribute. setMetadata also writes an "adhocData"
 * attribute, which getMetadata never reads.
 */
package com.brirenex.ji.adhoc.rest;

import com.brirenex.commons.adhoc.AdhocMetadata;
import com.brirenex.ji.adhoc.InteractiveDataLayoutEngine;
import com.brirenex.ji.adhoc.metadata.AdhocMetadataFactory;
import com.brirenex.jasperserver.war.common.SessionAttributeManager;

import java.net.URI;
import java.net.URISyntaxException;

import javax.annotation.Resource;
import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

import org.springframework.stereotype.Component;

@Component
@Path("/metadata")
public class MetadataService {
	public static final String TEMP_URI = "_temp/";

	@Context
	private HttpServletRequest request;
	@Context
	private UriInfo uriInfo;
	
	@Resource(name="adhocMetadataFactory")
	private AdhocMetadataFactory metadataFactory;
	private SessionAttributeManager sessionMgr = new SessionAttributeManager();
	
	@POST @Path(TEMP_URI) @Consumes({"application/xml", "application/json"})
	public Response createTempMetadata() {
		try {
			long clientKey = sessionMgr.createClientKey();
			// The new key is appended to the absolute request path, so the Location header points
			// at the created resource.
			URI newUri = new URI(uriInfo.getAbsolutePath() + "/" + clientKey);
			AdhocMetadata metadata = metadataFactory.getTopicMetadata();
			// The key is stored behind the "_temp/" prefix so that setMetadata and getMetadata can
			// parse it back out.
			setMetadata(TEMP_URI + clientKey, metadata);
			return Response.created(newUri).build();
		} catch (URISyntaxException e) {
			return Response.serverError().entity("exception creating URI" + e.getMessage()).build();
		}
	}
	
	/**
	 * Returns the field list of the metadata stored under the given uri.
	 * @param uri - a temporary metadata uri of the form "_temp/{clientKey}"
	 */
	@GET @Path("/{uri:.+}/fields") @Produces({MediaType.APPLICATION_XML,MediaType.APPLICATION_JSON})
	public Response getFields(@PathParam("uri") String uri){
		AdhocMetadata metadata = getMetadata(uri);
		// A missing engine or a uri without the temp prefix gives 204 No Content, not 404.
		if(metadata == null)
			return Response.noContent().build();
		else
			return Response.ok(metadata.getFieldList()).build();
	}

	public AdhocMetadata getMetadata(String uri) {
		if(uri.startsWith(TEMP_URI)){
			String clientKeyString = uri.substring(TEMP_URI.length());
			// For "_temp/17" the key is 17; a non-numeric suffix makes parseLong throw
			// NumberFormatException.
			long clientKey = Long.parseLong(clientKeyString);
			InteractiveDataLayoutEngine iEngine = (InteractiveDataLayoutEngine)getSessionAttribute(clientKey, "engine");
			if(iEngine == null){
				return null;
			}else{
				return iEngine.getState().getFieldManager();
			}
		}else{
			return null;
		}
	}

	public void setMetadata(String uri, AdhocMetadata metadata) {
		// Uris without the "_temp/" prefix are ignored without any error.
		if(uri.startsWith(TEMP_URI)){
			String clientKeyString = uri.substring(TEMP_URI.length());
			long clientKey = Long.parseLong(clientKeyString);
			InteractiveDataLayoutEngine iEngine = (InteractiveDataLayoutEngine)getSessionAttribute(clientKey, "engine");
			// When the session has no engine yet, the metadata is kept only under "adhocData",
			// where getMetadata does not look.
			if(iEngine != null){ 
				iEngine.getState().setFieldManager(metadata);
			}
			setSessionAttribute(clientKey, "adhocData", metadata);
		}
	}
	
	/**
	 * Both accessors pass the client key and the injected request to the session manager.
	 */
	public void setSessionAttribute(long clientKey, String name, Object value) {
		sessionMgr.setSessionAttribute(name, value, clientKey, request);
	}

	public Object getSessionAttribute(long clientKey, String name) {
		return sessionMgr.getSessionAttribute(name, clientKey, request);
	}
}
