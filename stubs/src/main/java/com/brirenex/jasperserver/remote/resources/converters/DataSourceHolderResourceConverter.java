/*
 * Stand-in for com.brirenex.jasperserver.remote.resources.converters.DataSourceHolderResourceConverter,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 * The resource's data source reference goes to the client object's dataSource and back.
 */
package com.brirenex.jasperserver.remote.resources.converters;

import com.brirenex.jasperserver.api.metadata.common.domain.Resource;
import com.brirenex.jasperserver.api.metadata.common.domain.ResourceReference;
import com.brirenex.jasperserver.api.metadata.common.domain.util.ToClientConversionOptions;
import com.brirenex.jasperserver.dto.resources.ClientReferenceableDataSource;
import com.brirenex.jasperserver.dto.resources.ClientResource;
import com.brirenex.jasperserver.remote.exception.IllegalParameterValueException;
import com.brirenex.jasperserver.remote.exception.MandatoryParameterNotFoundException;

import org.springframework.beans.BeanWrapper;
import org.springframework.beans.BeanWrapperImpl;

public abstract class DataSourceHolderResourceConverter<ResourceType extends Resource, ClientType extends ClientResource>
        extends ResourceConverterImpl<ResourceType, ClientType> {

    @javax.annotation.Resource
    protected ResourceReferenceConverterProvider resourceReferenceConverterProvider;

    protected abstract void setDataSourceToResource(ResourceReference dataSourceReference, ResourceType resource);

    protected abstract ResourceReference getDataSourceFromResource(ResourceType resource);

    /**
     * The client object's dataSource is the reference the resource holds, as a client reference.
     */
    @Override
    public ClientType toClient(ResourceType serverObject, ToClientConversionOptions options) {
        ClientType client = super.toClient(serverObject, options);
        BeanWrapper clientBean = new BeanWrapperImpl(client);
        if (clientBean.isWritableProperty("dataSource")) {
            clientBean.setPropertyValue("dataSource", resourceReferenceConverterProvider
                    .getConverterForType(ClientReferenceableDataSource.class).toClient(getDataSourceFromResource(serverObject), options));
        }
        return client;
    }

    /**
     * The client's dataSource, which must name a resource in the repository, becomes the resource's reference.
     */
    @Override
    public ResourceType toServer(ClientType clientObject, ResourceType resultToUpdate, ToServerConversionOptions options)
            throws IllegalParameterValueException, MandatoryParameterNotFoundException {
        BeanWrapper clientBean = new BeanWrapperImpl(clientObject);
        if (clientBean.isReadableProperty("dataSource")) {
            setDataSourceToResource(resourceReferenceConverterProvider.getConverterForType(ClientReferenceableDataSource.class).toServer(
                    (ClientReferenceableDataSource) clientBean.getPropertyValue("dataSource"), getDataSourceFromResource(resultToUpdate), options),
                    resultToUpdate);
        }
        return super.toServer(clientObject, resultToUpdate, options);
    }
}
