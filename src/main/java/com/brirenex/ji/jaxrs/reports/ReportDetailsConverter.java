/*
 * Converts between the client report details DTO and the server report details, covering label,
 * location, data source URI and template. toClient copies all four fields as they are. The
 * three-argument toServer writes only the fields the client sent non-null, so with an existing
 * details object it acts as a partial update; the two-argument overload applies the same rules to
 * a fresh object. Conversion options are not read in either direction.
 */
package com.brirenex.ji.jaxrs.reports;

import com.brirenex.jasperserver.api.metadata.common.domain.util.ToClientConversionOptions;
import com.brirenex.jasperserver.api.metadata.common.domain.util.ToClientConverter;
import com.brirenex.jasperserver.api.metadata.user.domain.User;
import com.brirenex.jasperserver.dto.authority.ClientUser;
import com.brirenex.jasperserver.dto.common.ClientReportDetails;
import com.brirenex.jasperserver.remote.exception.IllegalParameterValueException;
import com.brirenex.jasperserver.remote.exception.MandatoryParameterNotFoundException;
import com.brirenex.jasperserver.remote.resources.converters.RoleConverter;
import com.brirenex.jasperserver.remote.resources.converters.ToServerConversionOptions;
import com.brirenex.jasperserver.remote.resources.converters.ToServerConverter;
import com.brirenex.ji.adhoc.report.ReportDetails;

import javax.annotation.Resource;

import org.springframework.stereotype.Service;

@Service
public class ReportDetailsConverter implements ToServerConverter<ClientReportDetails, ReportDetails, ToServerConversionOptions>,
        ToClientConverter<ReportDetails, ClientReportDetails, ToClientConversionOptions> {

    @Resource
    private RoleConverter roleConverter;

    @Override
    public ClientReportDetails toClient(ReportDetails details, ToClientConversionOptions options) {
        ClientReportDetails clientObject = new ClientReportDetails();

        // Fields are copied including nulls; the server's source URI is exposed to the client as
        // dataSourceUri.
        clientObject.setLabel(details.getLabel());
        clientObject.setLocation(details.getLocation());
        clientObject.setDataSourceUri(details.getSourceURI());
        clientObject.setTemplate(details.getTemplate());

        return clientObject;
    }

    @Override
    public ReportDetails toServer(ClientReportDetails clientObject, ReportDetails details, ToServerConversionOptions options)
            throws IllegalParameterValueException, MandatoryParameterNotFoundException {

        // A null client field leaves the existing value alone; e.g. a client object carrying only
        // a template, applied to details labelled "Sales", keeps the label "Sales". The details
        // argument must be non-null.
        if (clientObject.getLabel() != null) {
            details.setLabel(clientObject.getLabel());
        }

        if (clientObject.getLocation() != null) {
            details.setLocation(clientObject.getLocation());
        }

        if (clientObject.getDataSourceUri() != null) {
            details.setSourceURI(clientObject.getDataSourceUri());
        }

        if (clientObject.getTemplate() != null) {
            details.setTemplate(clientObject.getTemplate());
        }

        return details;
    }

    @Override
    public ReportDetails toServer(ClientReportDetails clientObject, ToServerConversionOptions options)
            throws IllegalParameterValueException, MandatoryParameterNotFoundException {
        // Starting from a new details object means any field the client left null keeps the
        // object's default value.
        return toServer(clientObject, new ReportDetails(), options);
    }

    /**
     * Type names are the fully qualified class names of the server and client detail classes.
     */
    public String getServerResourceType() {
        return ReportDetails.class.getName();
    }

    public String getClientResourceType() {
        return ClientReportDetails.class.getName();
    }
}
