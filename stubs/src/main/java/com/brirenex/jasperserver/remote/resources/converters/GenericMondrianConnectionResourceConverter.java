/*
 * Stand-in for com.brirenex.jasperserver.remote.resources.converters.GenericMondrianConnectionResourceConverter,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.remote.resources.converters;

import com.brirenex.jasperserver.api.metadata.common.domain.ResourceReference;
import com.brirenex.jasperserver.api.metadata.common.domain.util.ToClientConversionOptions;
import com.brirenex.jasperserver.api.metadata.olap.domain.MondrianConnection;
import com.brirenex.jasperserver.dto.resources.ClientResource;
import com.brirenex.jasperserver.remote.exception.IllegalParameterValueException;
import com.brirenex.jasperserver.remote.exception.MandatoryParameterNotFoundException;

import java.util.List;

public class GenericMondrianConnectionResourceConverter<MondrianConnectionType extends MondrianConnection, ClientMondrianConnectionType extends ClientResource>
        extends DataSourceHolderResourceConverter<MondrianConnectionType, ClientMondrianConnectionType> {

    @Override
    protected void setDataSourceToResource(ResourceReference dataSourceReference, MondrianConnectionType resource) {
        resource.setDataSource(dataSourceReference);
    }

    @Override
    protected ResourceReference getDataSourceFromResource(MondrianConnectionType resource) {
        return resource.getDataSource();
    }

    @Override
    protected MondrianConnectionType resourceSpecificFieldsToServer(ClientMondrianConnectionType clientObject,
            MondrianConnectionType resultToUpdate, List<Exception> exceptions, ToServerConversionOptions options)
            throws IllegalParameterValueException, MandatoryParameterNotFoundException {
        return resultToUpdate;
    }

    @Override
    protected ClientMondrianConnectionType resourceSpecificFieldsToClient(ClientMondrianConnectionType client,
            MondrianConnectionType serverObject, ToClientConversionOptions options) {
        return client;
    }
}
