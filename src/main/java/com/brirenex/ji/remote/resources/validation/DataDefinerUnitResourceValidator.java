/*
 * Extends report unit validation for data definer units by also requiring a data source whose
 * resource type is the semantic layer data source class. The inherited report unit checks run
 * first. Then the data source is checked for presence and, if present, for type.
 */
package com.brirenex.ji.remote.resources.validation;

import com.brirenex.commons.semantic.DataDefinerUnit;
import com.brirenex.commons.semantic.datasource.SemanticLayerDataSource;
import com.brirenex.jasperserver.api.metadata.common.domain.ResourceReference;
import com.brirenex.jasperserver.remote.exception.IllegalParameterValueException;
import com.brirenex.jasperserver.remote.exception.MandatoryParameterNotFoundException;
import com.brirenex.jasperserver.remote.resources.validation.ReportUnitResourceValidator;
import com.brirenex.jasperserver.remote.resources.validation.ValidationHelper;

import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Service;

@Service
public class DataDefinerUnitResourceValidator extends ReportUnitResourceValidator<DataDefinerUnit> {
    @Override
    protected void internalValidate(DataDefinerUnit resource, List<Exception> errors, Map<String, String[]> additionalParameters) {
        super.internalValidate(resource, errors, additionalParameters);

        ResourceReference dataSource = resource.getDataSource();
        if (ValidationHelper.empty(resource.getDataSource())) {
            errors.add(new MandatoryParameterNotFoundException("DataSource"));
        } else if (!isDataSourceValid(dataSource)) {
            // The error carries the reference's target URI so the rejected reference can be
            // identified.
            errors.add(new IllegalParameterValueException("Data source should be of type SemanticLayerDataSource only",
                    new String[]{"dataSource", dataSource.getTargetURI()}));
        }
    }

    protected boolean isDataSourceValid(ResourceReference dataSourceReference) {
        // A local reference gives its embedded resource's type directly; otherwise the resource is
        // loaded from the repository by its reference URI, with a null first argument.
        String dataSourceType = dataSourceReference.isLocal()
                ? dataSourceReference.getLocalResource().getResourceType()
                : repositoryService.getResource(null, dataSourceReference.getReferenceURI()).getResourceType();
        // Only a type string equal to the fully qualified class name passes; any other string,
        // including null, returns false.
        return SemanticLayerDataSource.class.getName().equals(dataSourceType);
    }
}
