/*
 * Reports query fields that cannot be resolved against the metadata of a domain topic. The check
 * runs only when the metadata is a domain AdhocTopicMetadata and the query uses at least one
 * metadata field; it then calls checkReferences and tests each field. Names of all unresolved
 * fields go into one set, which is reported in a single violation. A field resolves when it is
 * found and is either calculated or has a resolved source; otherwise it is retried through the
 * full id of its schema presentation object.
 */
package com.brirenex.ji.adhoc_engine.execution.request.validation;

import com.brirenex.commons.adhoc.AdhocField;
import com.brirenex.commons.adhoc.AdhocMetadata;
import com.brirenex.commons.semantic.PresentationObject;
import com.brirenex.commons.semantic.impl.SchemaImpl;
import com.brirenex.jasperserver.api.metadata.common.domain.SourceDescriptor;
import com.brirenex.jasperserver.api.metadata.common.util.ConstraintValidatorContextDecorator;
import com.brirenex.jasperserver.dto.common.ErrorDescriptor;
import com.brirenex.jasperserver.dto.common.ValidationErrorDescriptorBuilder;
import com.brirenex.jasperserver.dto.executions.QueryExecutionsErrorCode;
import com.brirenex.ji.adhoc.metadata.AdhocTopicMetadata;
import com.brirenex.ji.adhoc_engine.model.datasource.DataSourceField;
import com.brirenex.ji.adhoc_engine.model.datasource.DataSourceMetadata;
import com.brirenex.ji.adhoc_engine.query.AppQuery;
import com.brirenex.ji.adhoc_engine.query.LinkedQuery;

import java.util.HashSet;
import java.util.Optional;
import java.util.Set;

import javax.validation.ConstraintValidator;
import javax.validation.ConstraintValidatorContext;
import javax.validation.ConstraintViolation;

public class QueryUnresolvedFieldsValidator implements ConstraintValidator<CheckUnresolvedFields, LinkedQuery>,
        ValidationErrorDescriptorBuilder {

    @Override
    public void initialize(CheckUnresolvedFields constraintAnnotation) {
        // nothing to initialize
    }

    @Override
    public boolean isValid(final LinkedQuery linkedQuery, final ConstraintValidatorContext validatorContext) {
        ConstraintValidatorContextDecorator context = new ConstraintValidatorContextDecorator(validatorContext);
        context.disableDefaultConstraintViolation();

        return validateUnresolvedFields(linkedQuery, context);
    }

    private boolean validateUnresolvedFields(final LinkedQuery linkedQuery,
            final ConstraintValidatorContextDecorator context) {
        DataSourceMetadata dataSourceMetadata = linkedQuery.getDataSource();
        AdhocMetadata metadata = dataSourceMetadata.getAdhocMetadata();
        AppQuery query = linkedQuery.getAppQuery();

        if ((metadata instanceof AdhocTopicMetadata) && ((AdhocTopicMetadata) metadata).isDomain() &&
                !query.getAllMetadataFields().isEmpty()) {

            // Runs once per validation, before any field is tested.
            metadata.checkReferences();

            // A HashSet collapses duplicate names, and the reported order is not fixed.
            Set<String> unresolvedFields = new HashSet<>();
            SchemaImpl schema = ((AdhocTopicMetadata)metadata).getSchema();

            for (final DataSourceField dsField : query.getAllMetadataFields()) {
                final Optional<AdhocField> field = dataSourceMetadata.findMetadataField(dsField);
                if (!isResolved(field, metadata, schema)) {
                    unresolvedFields.add(dsField.getName());
                }
            }

            if (!unresolvedFields.isEmpty()) {
                // The whole set is passed as one argument, not one argument per field.
                context.setArguments(new Object[]{unresolvedFields});
                context.buildConstraintViolationWithTemplate("query.metadata.fields.not.found").addConstraintViolation();
                return false;
            }
        }

        return true;
    }

    private boolean isResolved(Optional<AdhocField> field, final AdhocMetadata metadata, final SchemaImpl schema) {
        // A field not found in the metadata counts as unresolved.
        if (!field.isPresent()) {
            return false;
        }
        // Calculated fields are always resolved; any other field needs at least one source
        // descriptor that reports itself resolved.
        if (!field.get().isCalculated() && !field.get().getSources().stream().anyMatch(SourceDescriptor::isResolved)) {
            PresentationObject po = schema.getPresentationObjectById(field.get().getId());
            Optional<AdhocField> fullIdField = po != null
                    ? Optional.ofNullable((AdhocField) metadata.findField(po.getFullId())) : Optional.empty();

            // Recurses only when the full-id lookup finds a different field, so a field never
            // retries itself. Example: id "x" whose presentation object has full id "T.x" resolves
            // if the field for "T.x" has a resolved source.
            if (fullIdField.isPresent() && !field.get().getId().equals(fullIdField.get().getId())) {
                return isResolved(fullIdField, metadata, schema);
            }

            return false;
        }
        return true;
    }

    /**
     * The template and the arguments set in validateUnresolvedFields become the error descriptor.
     */
    public ErrorDescriptor build(ConstraintViolation violation) {
        return QueryExecutionsErrorCode.createDescriptorFrom(violation.getMessageTemplate(),
                ConstraintValidatorContextDecorator.getArgumentsArray(violation));
    }
}
