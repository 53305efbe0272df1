/*
 * Validates group schema elements. It runs the inherited resource checks and then appends the
 * errors from checking that the group's filter expression representations are consistent. The
 * consistency validator is injected, and protected accessors also let it be read or replaced.
 */
package com.brirenex.ji.remote.converters.domain.schema;

import com.brirenex.jasperserver.dto.resources.domain.AbstractResourceGroupElement;
import com.brirenex.jasperserver.remote.validation.ClientValidator;
import com.brirenex.jasperserver.remote.validation.ConsistentExpressionRepresentationsValidator;

import java.util.List;

import javax.annotation.Resource;

import org.springframework.stereotype.Service;

@Service
public class AbstractResourceGroupValidationStrategy<T extends AbstractResourceGroupElement> extends ResourceValidationStrategy<T> implements ClientValidator<T>{
    @Resource
    private ConsistentExpressionRepresentationsValidator consistentExpressionRepresentationsValidator;

    @Override
    public List<Exception> validate(T value) {
        // Errors are appended to the list returned by the parent, so that list must be modifiable.
        List<Exception> exceptions = super.validate(value);
        // Only the filter expression is checked here; the group's child elements are not passed to
        // this validator.
        exceptions.addAll(consistentExpressionRepresentationsValidator.validate(value.getFilterExpression()));
        return exceptions;
    }

    protected ConsistentExpressionRepresentationsValidator getConsistentExpressionRepresentationsValidator() {
        return consistentExpressionRepresentationsValidator;
    }

    protected void setConsistentExpressionRepresentationsValidator(ConsistentExpressionRepresentationsValidator consistentExpressionRepresentationsValidator) {
        this.consistentExpressionRepresentationsValidator = consistentExpressionRepresentationsValidator;
    }
}
