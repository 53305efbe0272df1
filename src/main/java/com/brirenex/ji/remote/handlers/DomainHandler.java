/*
 * Converts a semantic layer data source (a "domain") to and from a web-service resource
 * descriptor. doGet builds a "domain" descriptor whose children are the schema, each bundle, an
 * optional security file tagged with PROP_SECURITY_BUNDLE, and each data source named by its map
 * key. updateResource walks the descriptor's children the other way and sorts each one by its
 * reference type, security flag and ws type, so the child kinds doGet writes can be applied back
 * to the resource. The injected set of supported schema data source types drives the first of
 * those checks.
 */
package com.brirenex.ji.remote.handlers;

import com.brirenex.commons.semantic.datasource.SemanticLayerDataSource;
import com.brirenex.commons.semantic.datasource.SemanticLayerDataSourceBundle;
import com.brirenex.commons.semantic.datasource.impl.SemanticLayerDataSourceBundleImpl;
import com.brirenex.jasperserver.api.metadata.common.domain.FileResource;
import com.brirenex.jasperserver.api.metadata.common.domain.ResourceReference;
import com.brirenex.jasperserver.api.metadata.xml.domain.impl.ResourceDescriptor;
import com.brirenex.jasperserver.remote.ServiceException;
import com.brirenex.jasperserver.remote.handlers.ResourceContainer;

import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Resource;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.security.access.AccessDeniedException;
import org.springframework.stereotype.Service;

@Service("domainHandler")
public class DomainHandler extends AbstractMTResourceHandler implements ResourceContainer{
    private static final Log log = LogFactory.getLog(DomainHandler.class);

    /**
     * Marker property on the security file child: doGet sets it to "true", and updateResource uses
     * it as the only way to tell the security file from the schema, since both are handled as
     * "xml" children.
     */
    private static final String PROP_SECURITY_BUNDLE = "PROP_SECURITY_BUNDLE";

    /**
     * Resource types allowed to serve as a DomainSchema / DataSource.
     */
    @Resource(name = "supportedSchemaDataSources")
    private Set<String> supportedSchemaDataSources;

    /**
     * Children are written in this order: schema, bundles, security file, data sources.
     * updateResource sorts children by type and flags rather than by position, so the order is not
     * needed to read them back.
     */
    protected void doGet(com.brirenex.jasperserver.api.metadata.common.domain.Resource resource, ResourceDescriptor descriptor, Map options) throws ServiceException {
        SemanticLayerDataSource sldsResource = (SemanticLayerDataSource) resource;

        descriptor.setWsType("domain");
        descriptor.setHasData(false);
        descriptor.setIsReference(false);

        // adding schema defs
        ResourceDescriptor childRD = getResourcesManagementRemoteService().createResourceDescriptor(sldsResource.getSchema(), options);
        descriptor.getChildren().add(childRD);

        // adding bundles
        List<SemanticLayerDataSourceBundle> bundles = sldsResource.getBundles();
        for (SemanticLayerDataSourceBundle bundle : bundles) {
            childRD = getResourcesManagementRemoteService().createResourceDescriptor(bundle.getBundle(), options);
            descriptor.getChildren().add(childRD);
        }

        // setting the default bundle
        if (sldsResource.getDefaultBundleLocalStr() != null) {
            descriptor.setDefaultBoundleLocalStr(sldsResource.getDefaultBundleLocalStr());
        }

        // adding the security file
        if (sldsResource.getSecurityFile() != null) {
            ResourceDescriptor sercurityFileRD = getResourcesManagementRemoteService().createResourceDescriptor(sldsResource.getSecurityFile(), options);
            // An "xml" child without this flag is taken as the schema by updateResource.
            sercurityFileRD.setResourceProperty(PROP_SECURITY_BUNDLE, Boolean.toString(true));
            descriptor.getChildren().add(sercurityFileRD);
        }

        // adding the dsets
        for (Map.Entry<String, ResourceReference> entry : sldsResource.getDataSources().entrySet()) {
            ResourceReference rr = entry.getValue();
            childRD = getResourcesManagementRemoteService().createResourceDescriptor(rr, options);
            // putting key in as the name
            childRD.setName(entry.getKey());
            descriptor.getChildren().add(childRD);
        }
    }

    @Override
    protected void updateResource(com.brirenex.jasperserver.api.metadata.common.domain.Resource resource, ResourceDescriptor descriptor, Map options) throws ServiceException {
        // The permission check runs before the type check, so a user without rights gets
        // AccessDeniedException even when the resource has the wrong type.
        if (!canUserModifyResource(SemanticLayerDataSource.class.getName()))  {
            throw new AccessDeniedException("logged in user can not modify resource " + descriptor.getUriString());
        }
        if (resource instanceof SemanticLayerDataSource) {

            super.updateResource(resource, descriptor, options);
            SemanticLayerDataSource slResource = (SemanticLayerDataSource) resource;
            List<ResourceDescriptor> children = descriptor.getChildren();
            // The checks run in order: a supported reference type wins over any ws type, then a
            // flagged "xml" child, then a plain "xml" child, then "prop". A child matching none of
            // these is skipped. Data sources are put by name, replacing an entry with the same
            // key, while each bundle is appended to the list the resource already holds.
            for (ResourceDescriptor childRD : children) {

                if (isSupportedSchemaDataSource(childRD)) {
                    // a reference whose type is one of the supported schema data sources is stored as a data source
                    slResource.getDataSources().put(childRD.getName(), new ResourceReference(childRD.getReferenceUri()));

                } else if (childRD.getWsType().equals("xml") &&
                  (childRD.getProperty(PROP_SECURITY_BUNDLE) != null &&
                    (Boolean.valueOf(childRD.getProperty(PROP_SECURITY_BUNDLE).getValue())))) {
                    // this is a security file
                    if (childRD.getIsReference()) {
                        // A reference child stores only its URI, while an inline child is built
                        // through createChildResource and cast to FileResource.
                        slResource.setSecurityFile(new ResourceReference(childRD.getReferenceUri()));
                    } else {
                        FileResource fr = (FileResource) createChildResource(childRD);
                        slResource.setSecurityFile(fr);
                    }

                } else if (childRD.getWsType().equals("xml")) {
                    // schema
                    if (childRD.getIsReference()) {
                        slResource.setSchema(new ResourceReference(childRD.getReferenceUri()));
                    } else {
                        FileResource fr = (FileResource) createChildResource(childRD);
                        slResource.setSchema(fr);
                    }

                } else if (childRD.getWsType().equals("prop")) {
                    // bundle
                    SemanticLayerDataSourceBundle semanticLayerDataSourceBundle = new SemanticLayerDataSourceBundleImpl();
                    if (childRD.getIsReference()) {
                        semanticLayerDataSourceBundle.setBundle(new ResourceReference(childRD.getReferenceUri()));
                    } else {
                        semanticLayerDataSourceBundle.setBundle((FileResource) createChildResource(childRD));
                    }

                    slResource.getBundles().add(semanticLayerDataSourceBundle);
                }
            }

        } else {
            // Reached only after the permission check has passed.
            throw new IllegalArgumentException("incompatible resource types. got " + resource.getClass().getName() + " instead of " + SemanticLayerDataSource.class.getName());
        }
    }

    private boolean isSupportedSchemaDataSource(ResourceDescriptor descriptor) {
       // A child with no reference type, such as an inline file, is never treated as a data
       // source, and the set is not consulted.
       return descriptor.getReferenceType() != null && supportedSchemaDataSources.contains(descriptor.getReferenceType());
    }

    @Override
    public Class getResourceType() {
        return SemanticLayerDataSource.class;
    }

    /**
     * Returns null and adds nothing; children are applied only through updateResource.
     */
    public com.brirenex.jasperserver.api.metadata.common.domain.Resource addSubResource(com.brirenex.jasperserver.api.metadata.common.domain.Resource parent, ResourceDescriptor resourceToSet) throws ServiceException {
        return null;
    }

    public void deleteSubResource(com.brirenex.jasperserver.api.metadata.common.domain.Resource parent, ResourceDescriptor childDescriptor) throws ServiceException {
    }
}
