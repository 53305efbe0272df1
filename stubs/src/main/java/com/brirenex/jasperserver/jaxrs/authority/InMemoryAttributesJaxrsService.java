/*
 * Stand-in for the host server's attributes REST service (com.brirenex.jasperserver), the bean the parts name
 * attributesJaxrsService: keeps, lists and removes the attributes of an organization (a tenant recipient)
 * in memory.
 */
package com.brirenex.jasperserver.jaxrs.authority;

import com.brirenex.jasperserver.api.metadata.user.domain.Tenant;
import com.brirenex.jasperserver.api.metadata.user.service.TenantService;
import com.brirenex.jasperserver.dto.authority.ClientAttribute;
import com.brirenex.jasperserver.dto.authority.hypermedia.HypermediaAttributesListWrapper;
import com.brirenex.jasperserver.remote.exception.ResourceNotFoundException;
import com.brirenex.jasperserver.remote.helpers.RecipientIdentity;
import com.brirenex.jasperserver.remote.resources.converters.HypermediaOptions;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.ws.rs.core.Response;

/**
 * The attributes of each recipient, by name; a list answers 204 when empty; an unknown organization or
 * attribute is a ResourceNotFoundException.
 */
public class InMemoryAttributesJaxrsService implements AttributesJaxrsService {

    private final Map<String, Map<String, ClientAttribute>> attributes = new ConcurrentHashMap<String, Map<String, ClientAttribute>>();
    private TenantService tenantService;

    public void setTenantService(TenantService tenantService) {
        this.tenantService = tenantService;
    }

    public HypermediaOptions getHypermediaOptions(String accept, String embedded) {
        return new HypermediaOptions();
    }

    public Response getAttributesOfRecipient(RecipientIdentity recipient, Set<String> attrNames, HypermediaOptions hypermediaOptions) {
        List<ClientAttribute> found = new ArrayList<ClientAttribute>();
        for (ClientAttribute attribute : of(recipient).values()) {
            if (attrNames == null || attrNames.isEmpty() || attrNames.contains(attribute.getName())) {
                found.add(attribute);
            }
        }
        found.sort((a, b) -> a.getName().compareTo(b.getName()));
        return found.isEmpty() ? Response.noContent().build()
                : Response.ok(new HypermediaAttributesListWrapper().setProfileAttributes(found)).build();
    }

    public Response putAttributes(List<? extends ClientAttribute> newAttributes, RecipientIdentity recipient, Set<String> attrNames,
            HypermediaOptions hypermediaOptions, String mediaType) {
        Map<String, ClientAttribute> stored = of(recipient);
        stored.keySet().removeIf(name -> attrNames == null || attrNames.isEmpty() || attrNames.contains(name));
        for (ClientAttribute attribute : newAttributes) {
            stored.put(attribute.getName(), attribute);
        }
        return getAttributesOfRecipient(recipient, null, hypermediaOptions);
    }

    public Response deleteAttributes(RecipientIdentity recipient, Set<String> attrNames) {
        of(recipient).keySet().removeIf(name -> attrNames == null || attrNames.isEmpty() || attrNames.contains(name));
        return Response.noContent().build();
    }

    public Response getSpecificAttributeOfRecipient(RecipientIdentity recipient, String attrName, HypermediaOptions hypermediaOptions) {
        return Response.ok(require(recipient, attrName)).build();
    }

    public Response putAttribute(ClientAttribute attribute, RecipientIdentity recipient, String attrName,
            HypermediaOptions hypermediaOptions, String mediaType) {
        attribute.setName(attrName);
        boolean created = of(recipient).put(attrName, attribute) == null;
        return Response.status(created ? Response.Status.CREATED : Response.Status.OK).entity(attribute).build();
    }

    public Response deleteAttribute(RecipientIdentity recipient, String attrName) {
        require(recipient, attrName);
        of(recipient).remove(attrName);
        return Response.noContent().build();
    }

    private Map<String, ClientAttribute> of(RecipientIdentity recipient) {
        if (recipient.getRecipientClass() == Tenant.class && tenantService.getTenant(null, recipient.getId()) == null) {
            throw new ResourceNotFoundException(recipient.getId());
        }
        return attributes.computeIfAbsent(recipient.getRecipientClass().getName() + "|" + recipient.getId(),
                key -> new ConcurrentHashMap<String, ClientAttribute>());
    }

    private ClientAttribute require(RecipientIdentity recipient, String attrName) {
        ClientAttribute attribute = of(recipient).get(attrName);
        if (attribute == null) {
            throw new ResourceNotFoundException(attrName);
        }
        return attribute;
    }
}
