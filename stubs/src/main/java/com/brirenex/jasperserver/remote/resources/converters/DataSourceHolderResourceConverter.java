/*
 * Stand-in for com.brirenex.jasperserver.remote.resources.converters.DataSourceHolderResourceConverter,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.remote.resources.converters;

import com.brirenex.jasperserver.api.metadata.common.domain.Resource;
import com.brirenex.jasperserver.api.metadata.common.domain.ResourceReference;
import com.brirenex.jasperserver.dto.resources.ClientResource;

public abstract class DataSourceHolderResourceConverter<ResourceType extends Resource, ClientType extends ClientResource>
        extends ResourceConverterImpl<ResourceType, ClientType> {

    @javax.annotation.Resource
    protected ResourceReferenceConverterProvider resourceReferenceConverterProvider;

    protected abstract void setDataSourceToResource(ResourceReference dataSourceReference, ResourceType resource);

    protected abstract ResourceReference getDataSourceFromResource(ResourceType resource);
}
