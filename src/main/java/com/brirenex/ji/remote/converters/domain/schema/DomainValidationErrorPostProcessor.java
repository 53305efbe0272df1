/*
 * Adds location properties to an error descriptor produced by bean validation of a ClientDomain,
 * choosing them by the prefix of the violation's property path. Paths under schema resources get a
 * resourcePath property, and paths under schema presentation get hierarchicalName and
 * dataIslandName. DomainJsonPathHelper derives all of these from the root domain, and any other
 * path leaves the descriptor untouched.
 */
package com.brirenex.ji.remote.converters.domain.schema;

import com.brirenex.jasperserver.dto.common.ErrorDescriptor;
import com.brirenex.jasperserver.dto.resources.ClientProperty;
import com.brirenex.jasperserver.dto.resources.domain.ClientDomain;
import com.brirenex.jasperserver.dto.resources.domain.validation.DomainJsonPathHelper;
import com.brirenex.jasperserver.remote.validation.ValidationErrorPostProcessor;

import javax.validation.ConstraintViolation;

import org.springframework.stereotype.Component;

/**
 * Enhances {@link ErrorDescriptor} with additional properties, like hierarchicalName, resourcePath, ...
 *
 * @see com.brirenex.jasperserver.dto.resources.domain.validation.DomainJsonPathHelper
 */
@Component
public class DomainValidationErrorPostProcessor implements ValidationErrorPostProcessor<ClientDomain> {
    @Override
    public ErrorDescriptor process(ErrorDescriptor errorDescriptor, ConstraintViolation<ClientDomain> constraintViolation) {
        final ClientDomain domain = constraintViolation.getRootBean();
        // The textual path, such as "schema.resources[0].elements[2]", is what both the prefix
        // checks and the helper lookups work on.
        final String propertyPath = constraintViolation.getPropertyPath().toString();

        // The "[" in each prefix means only indexed entries under resources or presentation match,
        // not the bare collection paths.
        if (propertyPath.startsWith("schema.resources[")) {
            errorDescriptor.addProperties(new ClientProperty("resourcePath", DomainJsonPathHelper.getResourcePath(domain, propertyPath)));
        } else if (propertyPath.startsWith("schema.presentation[")) {
            final DomainJsonPathHelper.PresentationPath hierarchicalPath = DomainJsonPathHelper.getPresentationPath(domain, propertyPath);
            errorDescriptor.addProperties(
                    new ClientProperty("hierarchicalName", hierarchicalPath.getHierarchicalName()),
                    new ClientProperty("dataIslandName", hierarchicalPath.getDataIslandName())
            );
        }

        // The descriptor passed in is changed in place and then returned, not copied.
        return errorDescriptor;
    }
}
