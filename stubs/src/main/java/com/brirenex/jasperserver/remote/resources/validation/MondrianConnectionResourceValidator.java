/*
 * Stand-in for com.brirenex.jasperserver.remote.resources.validation.MondrianConnectionResourceValidator,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.remote.resources.validation;

import com.brirenex.jasperserver.api.metadata.olap.domain.MondrianConnection;
import com.brirenex.jasperserver.remote.exception.MandatoryParameterNotFoundException;

import java.util.List;
import java.util.Map;

public class MondrianConnectionResourceValidator<MondrianConnectionType extends MondrianConnection>
        extends GenericResourceValidator<MondrianConnectionType> {

    @Override
    protected void internalValidate(MondrianConnectionType resource, List<Exception> errors, Map<String, String[]> additionalParameters) {
        if (ValidationHelper.empty(resource.getSchema())) {
            errors.add(new MandatoryParameterNotFoundException("schema"));
        }
        if (ValidationHelper.empty(resource.getDataSource())) {
            errors.add(new MandatoryParameterNotFoundException("dataSource"));
        }
    }
}
