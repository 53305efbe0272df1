/*
 * Stand-in for the host server's SOAP repository service (bean managementServiceImpl, com.brirenex.jasperserver):
 * the service context its resource handlers are given. It finds the handler registered for a resource's type (the
 * most specific one, among its own handlers and the remote service's, its own first) and has it describe the
 * resource; get and list answer a request XML
 * (<request><resourceDescriptor uriString="..."/></request>) with an operation result XML holding the descriptors.
 */
package com.brirenex.jasperserver.ws.axis2;

import com.brirenex.jasperserver.api.metadata.common.domain.Folder;
import com.brirenex.jasperserver.api.metadata.common.domain.Resource;
import com.brirenex.jasperserver.api.metadata.common.domain.ResourceLookup;
import com.brirenex.jasperserver.api.metadata.common.service.RepositoryService;
import com.brirenex.jasperserver.api.metadata.view.domain.FilterCriteria;
import com.brirenex.jasperserver.api.metadata.xml.domain.impl.ResourceDescriptor;
import com.brirenex.jasperserver.api.metadata.xml.domain.impl.ResourceProperty;
import com.brirenex.jasperserver.remote.ResourceHandler;
import com.brirenex.jasperserver.remote.ResourcesManagementRemoteServiceImpl;
import com.brirenex.jasperserver.remote.ServiceException;
import com.brirenex.jasperserver.ws.axis2.repository.RepositoryResourceHandler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

public class ManagementServiceImpl implements RepositoryServiceContext {

    private final RepositoryHelper repositoryHelper = new RepositoryHelper();
    private List<RepositoryResourceHandler> handlers;
    private RepositoryService repository;
    private ResourcesManagementRemoteServiceImpl remoteService;

    public void setRemoteService(ResourcesManagementRemoteServiceImpl remoteService) {
        this.remoteService = remoteService;
    }

    public void setHandlers(List<RepositoryResourceHandler> handlers) {
        this.handlers = handlers;
    }

    public void setRepository(RepositoryService repository) {
        this.repository = repository;
    }

    @Override
    public RepositoryHelper getRepositoryHelper() {
        return repositoryHelper;
    }

    /**
     * The handler of the most specific registered type the resource type is of.
     */
    public RepositoryResourceHandler getHandler(Class resourceType) throws WSException {
        RepositoryResourceHandler found = null;
        for (RepositoryResourceHandler handler : handlers) {
            if (handler.getResourceType().isAssignableFrom(resourceType)
                    && (found == null || found.getResourceType().isAssignableFrom(handler.getResourceType()))) {
                found = handler;
            }
        }
        if (found == null) {
            throw new WSException("No handler for resource type " + resourceType.getName());
        }
        return found;
    }

    public ResourceDescriptor describe(Resource resource, Map arguments) throws WSException {
        ResourceHandler remote = remoteService == null ? null : remoteService.getHandler(resource);
        RepositoryResourceHandler own = null;
        for (RepositoryResourceHandler handler : handlers) {
            if (handler.getResourceType().isInstance(resource)
                    && (own == null || own.getResourceType().isAssignableFrom(handler.getResourceType()))) {
                own = handler;
            }
        }
        if (remote != null && (own == null || !remote.getResourceType().isAssignableFrom(own.getResourceType()))) {
            try {
                return remote.get(resource, arguments);
            } catch (ServiceException e) {
                throw new WSException(e.getMessage());
            }
        }
        return getHandler(resource.getClass()).describe(resource, arguments, this);
    }

    /**
     * The descriptor of the resource at the request's URI.
     */
    public String get(String requestXmlString) {
        try {
            String uri = requestedURI(requestXmlString);
            Resource resource = repository.getResource(null, uri);
            if (resource == null) {
                return result(1, "Resource not found: " + uri, Collections.<ResourceDescriptor>emptyList());
            }
            return result(0, null, Collections.singletonList(describe(resource, Collections.emptyMap())));
        } catch (DocumentException | WSException e) {
            return result(1, e.getMessage(), Collections.<ResourceDescriptor>emptyList());
        }
    }

    /**
     * The descriptors of what the folder at the request's URI holds: its folders, then its resources (described by
     * their handler, or by their own fields when no handler is registered for them).
     */
    @Override
    public String list(String requestXmlString) {
        try {
            String uri = requestedURI(requestXmlString);
            if (repository.getFolder(null, uri) == null) {
                return result(1, "Folder not found: " + uri, Collections.<ResourceDescriptor>emptyList());
            }
            List<ResourceDescriptor> children = new ArrayList<ResourceDescriptor>();
            for (Class type : new Class[] {Folder.class, null}) {
                FilterCriteria criteria = type == null ? FilterCriteria.createFilter() : FilterCriteria.createFilter(type);
                criteria.addFilterElement(FilterCriteria.createParentFolderFilter(uri));
                for (ResourceLookup lookup : repository.findResource(null, criteria)) {
                    Resource child = type == null ? repository.getResource(null, lookup.getURIString())
                            : repository.getFolder(null, lookup.getURIString());
                    children.add(describeOrBasic(child));
                }
            }
            return result(0, null, children);
        } catch (DocumentException | WSException e) {
            return result(1, e.getMessage(), Collections.<ResourceDescriptor>emptyList());
        }
    }

    private ResourceDescriptor describeOrBasic(Resource resource) throws WSException {
        for (RepositoryResourceHandler handler : handlers) {
            if (handler.getResourceType().isInstance(resource)) {
                return describe(resource, Collections.emptyMap());
            }
        }
        if (remoteService != null && remoteService.getHandler(resource) != null) {
            return describe(resource, Collections.emptyMap());
        }
        ResourceDescriptor descriptor = new ResourceDescriptor();
        descriptor.setName(resource.getName());
        descriptor.setLabel(resource.getLabel());
        descriptor.setUriString(resource.getURIString());
        descriptor.setResourceType(resource.getResourceType());
        descriptor.setWsType(resource instanceof Folder ? "folder" : null);
        return descriptor;
    }

    private static String requestedURI(String requestXmlString) throws DocumentException {
        Element descriptor = DocumentHelper.parseText(requestXmlString).getRootElement().element("resourceDescriptor");
        return descriptor == null ? Folder.SEPARATOR : descriptor.attributeValue("uriString");
    }

    private static String result(int returnCode, String message, List<ResourceDescriptor> descriptors) {
        Document document = DocumentHelper.createDocument();
        Element result = document.addElement("operationResult");
        result.addElement("returnCode").setText(String.valueOf(returnCode));
        if (message != null) {
            result.addElement("returnMessage").setText(message);
        }
        for (ResourceDescriptor descriptor : descriptors) {
            Element element = result.addElement("resourceDescriptor");
            element.addAttribute("name", descriptor.getName());
            element.addAttribute("wsType", descriptor.getWsType());
            element.addAttribute("uriString", descriptor.getUriString());
            element.addElement("label").setText(descriptor.getLabel() == null ? "" : descriptor.getLabel());
            element.addElement("resourceType").setText(descriptor.getResourceType() == null ? "" : descriptor.getResourceType());
            addProperties(element, descriptor.getProperties());
        }
        return document.asXML();
    }

    private static void addProperties(Element parent, List<ResourceProperty> properties) {
        for (ResourceProperty property : properties == null ? Collections.<ResourceProperty>emptyList() : properties) {
            Element element = parent.addElement("resourceProperty").addAttribute("name", property.getName());
            if (property.getValue() != null) {
                element.addElement("value").setText(property.getValue());
            }
            addProperties(element, property.getProperties());
        }
    }
}
