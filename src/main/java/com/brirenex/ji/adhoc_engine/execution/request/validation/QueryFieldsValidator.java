/*
 * Rejects non-OLAP queries whose fields come from more than one data island. Each unique metadata
 * field is mapped from its presentation id to a resource id in the topic schema. The parent id of
 * that resource field marks its island: the first island seen becomes the reference, and the first
 * field with a different parent triggers a violation naming both fields. OLAP metadata, the
 * Measures pseudo-field, fields with no backing resource and constant-expression fields are
 * skipped.
 */
package com.brirenex.ji.adhoc_engine.execution.request.validation;

import com.brirenex.commons.adhoc.AdhocMetadata;
import com.brirenex.commons.semantic.Item;
import com.brirenex.commons.semantic.dsimpl.SemanticLayerField;
import com.brirenex.commons.semantic.impl.SchemaImpl;
import com.brirenex.jasperserver.api.metadata.common.util.ConstraintValidatorContextDecorator;
import com.brirenex.jasperserver.dto.common.ErrorDescriptor;
import com.brirenex.jasperserver.dto.common.ValidationErrorDescriptorBuilder;
import com.brirenex.jasperserver.dto.executions.QueryExecutionsErrorCode;
import com.brirenex.ji.adhoc.metadata.AdhocTopicMetadata;
import com.brirenex.ji.adhoc_engine.AppField;
import com.brirenex.ji.adhoc_engine.model.datasource.DataSourceField;
import com.brirenex.ji.adhoc_engine.query.LinkedQuery;

import java.util.Set;

import javax.validation.ConstraintValidator;
import javax.validation.ConstraintValidatorContext;
import javax.validation.ConstraintViolation;

public class QueryFieldsValidator implements ConstraintValidator<CheckFields, LinkedQuery>, ValidationErrorDescriptorBuilder {

    @Override
    public void initialize(CheckFields constraintAnnotation) {

    }

    @Override
    public boolean isValid(LinkedQuery linkedQuery, ConstraintValidatorContext validatorContext) {
        ConstraintValidatorContextDecorator context = new ConstraintValidatorContextDecorator(validatorContext);
        // The default message is disabled so that only the data-island violation can be reported.
        context.disableDefaultConstraintViolation();

        return validateFieldsParents(linkedQuery, context);
    }

    private boolean validateFieldsParents(LinkedQuery linkedQuery, ConstraintValidatorContextDecorator context) {
        // The linked query, its data source, its metadata and its app query are dereferenced
        // without null checks.
        AdhocMetadata metadata = linkedQuery.getDataSource().getAdhocMetadata();

        if (metadata.isOLAP()) {
            return true;
        }

        // Non-OLAP metadata is assumed to be AdhocTopicMetadata; any other type fails this cast.
        AdhocTopicMetadata adhocMetadata = (AdhocTopicMetadata)metadata;
        SchemaImpl schema = adhocMetadata.getSchema();
        Set<DataSourceField> usedFields = linkedQuery.getAppQuery().getUniqueMetadataFields();

        // Both stay null until the first non-constant field fixes the reference island and the
        // field that set it.
        String dataIsland = null;
        String firstFieldId = null;

        for (AppField queryField : usedFields) {
            String queryFieldName = queryField.getName();

            if ("Measures".equals(queryFieldName)) {
                continue;
            }

            String fullResourceId = presentationIdToResourceId(queryFieldName, schema);
            if (fullResourceId == null) {
                // Skip fields that aren't backed by a resource object
                continue;
            }
            SemanticLayerField field = (SemanticLayerField)schema.getResourceObjectById(fullResourceId);

            // Constant-expression fields neither set the reference island nor break it.
            if (!field.isConstantExpression()) {
                String parentId = field.getParent().getId();

                if (dataIsland == null) {
                    dataIsland = parentId;
                    firstFieldId = queryFieldName;
                } else {
                    if (!parentId.equals(dataIsland)) {
                        // The offending field comes first and the reference field second.
                        context.setArguments(new Object[]{queryFieldName, firstFieldId});
                        context.buildConstraintViolationWithTemplate("query.fields.from.multiple.dataislands").
                                addConstraintViolation();
                        return false;
                    }
                }
            }
        }

        return true;
    }

    private String presentationIdToResourceId(final String fieldId, SchemaImpl schema) {
        // Only the text after the last dot is used: "a.b.c" gives "c", and a name with no dot is
        // used whole because lastIndexOf returns -1.
        final String itemId = fieldId.substring(fieldId.lastIndexOf('.') + 1); // Schema id may be non-qualified
        Item item = null;
        // An IllegalArgumentException from the lookup is swallowed, so the field counts as
        // unbacked and the caller skips it.
        try {
            item = (Item)schema.getPresentationObjectById(itemId);
        } catch (IllegalArgumentException e) {
        }
        return item == null ? null : item.getResourceId();
    }

    public ErrorDescriptor build(ConstraintViolation violation) {
        return QueryExecutionsErrorCode.createDescriptorFrom(violation.getMessageTemplate(),
                ConstraintValidatorContextDecorator.getArgumentsArray(violation));
    }
}
