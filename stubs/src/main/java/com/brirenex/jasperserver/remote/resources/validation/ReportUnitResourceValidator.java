/*
 * Stand-in for com.brirenex.jasperserver.remote.resources.validation.ReportUnitResourceValidator,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.remote.resources.validation;

import com.brirenex.jasperserver.api.metadata.common.service.RepositoryService;
import com.brirenex.jasperserver.api.metadata.jasperreports.domain.ReportUnit;
import com.brirenex.jasperserver.remote.exception.MandatoryParameterNotFoundException;

import java.util.List;
import java.util.Map;

import javax.annotation.Resource;

public class ReportUnitResourceValidator<ReportUnitType extends ReportUnit> extends GenericResourceValidator<ReportUnitType> {

    @Resource(name = "concreteRepository")
    protected RepositoryService repositoryService;

    @Override
    protected void internalValidate(ReportUnitType resource, List<Exception> errors, Map<String, String[]> additionalParameters) {
        if (ValidationHelper.empty(resource.getMainReport())) {
            errors.add(new MandatoryParameterNotFoundException("jrxml"));
        }
    }
}
