/*
 * Checks whether a referenced data source may back a query. The reference is resolved to its
 * embedded local resource, or failing that to a repository resource or folder at its URI. An OLAP
 * ad hoc view is rejected with its own message. Any other resource must be an instance of one of
 * two injected type sets, and the set is chosen in initialize from the annotation's payload. A
 * null reference or an unresolved resource passes. build turns a violation's template and
 * arguments into an error descriptor.
 */
package com.brirenex.ji.adhoc_engine.execution.request.validation;

import com.brirenex.jasperserver.api.common.domain.ExecutionContext;
import com.brirenex.jasperserver.api.common.domain.impl.ExecutionContextImpl;
import com.brirenex.jasperserver.api.metadata.common.domain.ResourceReference;
import com.brirenex.jasperserver.api.metadata.common.service.RepositoryService;
import com.brirenex.jasperserver.api.metadata.common.util.ConstraintValidatorContextDecorator;
import com.brirenex.jasperserver.dto.common.ErrorDescriptor;
import com.brirenex.jasperserver.dto.common.ValidationErrorDescriptorBuilder;
import com.brirenex.jasperserver.dto.executions.QueryExecutionsErrorCode;
import com.brirenex.ji.adhoc.AdhocDataView;

import java.util.Set;

import javax.annotation.Resource;
import javax.validation.ConstraintValidator;
import javax.validation.ConstraintValidatorContext;
import javax.validation.ConstraintViolation;
import javax.validation.Payload;

public class DataSourceTypeValidator implements ConstraintValidator<CheckIfDataSourceIsSupported, ResourceReference>, ValidationErrorDescriptorBuilder {
    @Resource(name="queryDatasourceTypes")
    private Set<Class<?>> querySupportedTypes;

    @Resource(name="providedQueryDatasourceTypes")
    private Set<Class<?>> providedQuerySupportedTypes;

    @Resource(name = "${bean.repositoryService}")
    private RepositoryService repository;

    /**
     * Set once in initialize; isAllowedType compares it by identity to pick the type set.
     */
    private Class<? extends Payload> queryTypesToUse;

    @Override
    public void initialize(CheckIfDataSourceIsSupported constraintAnnotation) {
        // With no payload, ProvidedQueryTypes is used, so providedQuerySupportedTypes applies.
        // Only the first payload entry is consulted.
        this.queryTypesToUse = constraintAnnotation.payload().length > 0 ?
                constraintAnnotation.payload()[0] : CheckIfDataSourceIsSupported.ProvidedQueryTypes.class;
    }

    @Override
    public boolean isValid(ResourceReference reference, ConstraintValidatorContext context) {
        boolean valid = true;
        com.brirenex.jasperserver.api.metadata.common.domain.Resource dataSource = getDataSource(reference);
        if (dataSource != null) {
            // Arguments are attached before either check, and build later reads them back from the
            // violation through getArgumentsArray.
            ConstraintValidatorContextDecorator contextDecorator = createContextDecorator(context).
                    setArguments(new Object[] {dataSource.getURIString()});

            if ((dataSource instanceof AdhocDataView) && ((AdhocDataView) dataSource).getAdhocState().forOLAP()) {
                // The default message is suppressed so that only the OLAP-view template is
                // reported.
                contextDecorator.disableDefaultConstraintViolation();
                contextDecorator.
                        buildConstraintViolationWithTemplate("query.datasource.olap.view.not.supported").
                        addConstraintViolation();
                valid = false;
            } else if (!isAllowedType(dataSource)) {
                // This branch keeps the default violation, so the annotation's own message is
                // reported.
                valid = false;
            }
        }
        return valid;
    }

    protected ConstraintValidatorContextDecorator createContextDecorator(ConstraintValidatorContext context) {
        return new ConstraintValidatorContextDecorator(context);
    }

    private com.brirenex.jasperserver.api.metadata.common.domain.Resource getDataSource(ResourceReference reference) {
        if (reference == null) {
            return null;
        }
        // An embedded local resource takes precedence over any repository lookup.
        Object localResource = reference.getLocalResource();
        ExecutionContext context = ExecutionContextImpl.getRuntimeExecutionContext();

        if (localResource == null) {
            localResource = this.repository.getResource(context, reference.getReferenceURI());
        }

        if (localResource == null) {
            // Falls back to a folder at the same URI; if neither lookup finds anything, null is
            // returned and isValid passes.
            localResource = this.repository.getFolder(context, reference.getReferenceURI());
        }

        return (com.brirenex.jasperserver.api.metadata.common.domain.Resource) localResource;
    }

    private boolean isAllowedType(com.brirenex.jasperserver.api.metadata.common.domain.Resource dataSource) {
        Set<Class<?>> supportedTypes = queryTypesToUse == CheckIfDataSourceIsSupported.ProvidedQueryTypes.class?
                providedQuerySupportedTypes : querySupportedTypes;

        // Returns true on the first type the resource is an instance of, so subclasses of a listed
        // type are accepted; an empty set rejects every resource.
        for (Class type: supportedTypes) {
            if (type.isInstance(dataSource)) {
                return true;
            }
        }
        return false;
    }

    public ErrorDescriptor build(ConstraintViolation violation) {
        return QueryExecutionsErrorCode.createDescriptorFrom(violation.getMessageTemplate(),
                ConstraintValidatorContextDecorator.getArgumentsArray(violation));
    }
}
