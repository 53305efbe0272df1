/*
 * Validates single schema elements. It runs the inherited resource checks and then appends the
 * errors from checking that the element's expression representations are consistent. The injected
 * consistency validator can also be read or replaced through public accessors.
 */
package com.brirenex.ji.remote.converters.domain.schema;

import com.brirenex.jasperserver.dto.resources.domain.AbstractResourceSingleElement;
import com.brirenex.jasperserver.remote.validation.ConsistentExpressionRepresentationsValidator;

import java.util.List;

import javax.annotation.Resource;

import org.springframework.stereotype.Service;

@Service
public class AbstractResourceSingleValidationStrategy<T extends AbstractResourceSingleElement> extends ResourceValidationStrategy<T> {

    @Resource
    private ConsistentExpressionRepresentationsValidator consistentExpressionRepresentationsValidator;

    @Override
    public List<Exception> validate(T value) {
        // The parent's result list is extended in place, so it must be modifiable.
        List<Exception> exceptions = super.validate(value);
        exceptions.addAll(consistentExpressionRepresentationsValidator.validate(value.getExpression()));
        return exceptions;
    }

    public ConsistentExpressionRepresentationsValidator getConsistentExpressionRepresentationsValidator() {
        return consistentExpressionRepresentationsValidator;
    }

    public void setConsistentExpressionRepresentationsValidator(ConsistentExpressionRepresentationsValidator consistentExpressionRepresentationsValidator) {
        this.consistentExpressionRepresentationsValidator = consistentExpressionRepresentationsValidator;
    }
}
