/*
 * Stand-in for com.brirenex.jasperserver.jaxrs.authority.AttributesJaxrsService,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.jaxrs.authority;

import com.brirenex.jasperserver.dto.authority.ClientAttribute;
import com.brirenex.jasperserver.remote.exception.IllegalParameterValueException;
import com.brirenex.jasperserver.remote.helpers.RecipientIdentity;
import com.brirenex.jasperserver.remote.resources.converters.HypermediaOptions;

import java.io.IOException;
import java.io.InputStream;
import java.lang.annotation.Annotation;
import java.util.List;
import java.util.Set;

import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.ext.MessageBodyReader;
import javax.ws.rs.ext.Providers;

public interface AttributesJaxrsService {

    HypermediaOptions getHypermediaOptions(String accept, String embedded);

    Response getAttributesOfRecipient(RecipientIdentity recipient, Set<String> attrNames, HypermediaOptions hypermediaOptions);

    Response putAttributes(List<? extends ClientAttribute> attributes, RecipientIdentity recipient, Set<String> attrNames,
            HypermediaOptions hypermediaOptions, String mediaType);

    Response deleteAttributes(RecipientIdentity recipient, Set<String> attrNames);

    Response getSpecificAttributeOfRecipient(RecipientIdentity recipient, String attrName, HypermediaOptions hypermediaOptions);

    Response putAttribute(ClientAttribute attribute, RecipientIdentity recipient, String attrName,
            HypermediaOptions hypermediaOptions, String mediaType);

    Response deleteAttribute(RecipientIdentity recipient, String attrName);

    static ClientAttribute parseEntity(InputStream stream, MediaType mediaType, Providers providers, HttpHeaders httpHeaders) {
        MessageBodyReader<ClientAttribute> reader = providers.getMessageBodyReader(ClientAttribute.class, ClientAttribute.class,
                new Annotation[0], mediaType);
        if (reader == null) {
            throw new IllegalParameterValueException("Content-Type", String.valueOf(mediaType));
        }
        try {
            return reader.readFrom(ClientAttribute.class, ClientAttribute.class, new Annotation[0], mediaType,
                    httpHeaders.getRequestHeaders(), stream);
        } catch (IOException e) {
            throw new IllegalParameterValueException("attribute", e.getMessage(), e);
        }
    }
}
