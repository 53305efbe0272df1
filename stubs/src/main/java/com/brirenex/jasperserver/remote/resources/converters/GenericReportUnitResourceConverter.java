/*
 * Stand-in for com.brirenex.jasperserver.remote.resources.converters.GenericReportUnitResourceConverter,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.remote.resources.converters;

import com.brirenex.jasperserver.api.metadata.common.domain.ResourceReference;
import com.brirenex.jasperserver.api.metadata.common.domain.util.ToClientConversionOptions;
import com.brirenex.jasperserver.api.metadata.jasperreports.domain.ReportUnit;
import com.brirenex.jasperserver.dto.resources.ClientResource;

import java.util.List;

public class GenericReportUnitResourceConverter<ReportUnitType extends ReportUnit, ClientReportUnitType extends ClientResource>
        extends DataSourceHolderResourceConverter<ReportUnitType, ClientReportUnitType> {

    @Override
    protected void setDataSourceToResource(ResourceReference dataSourceReference, ReportUnitType resource) {
        resource.setDataSource(dataSourceReference);
    }

    @Override
    protected ResourceReference getDataSourceFromResource(ReportUnitType resource) {
        return resource.getDataSource();
    }

    @Override
    protected ReportUnitType resourceSpecificFieldsToServer(ClientReportUnitType clientObject, ReportUnitType resultToUpdate,
            List<Exception> exceptions, ToServerConversionOptions options) {
        return resultToUpdate;
    }

    @Override
    protected ClientReportUnitType resourceSpecificFieldsToClient(ClientReportUnitType client, ReportUnitType serverObject,
            ToClientConversionOptions options) {
        return client;
    }
}
