/*
 * Converts single resource elements in both directions between the client schema form and the
 * server's semantic layer fields. toLegacyElement maps the type alias to a Java type, then stores
 * either the expression or the source name. fromLegacyElement maps the Java type back to an alias
 * and converts any expression through the injected ExpressionToClientConverter. In each direction,
 * a source name is kept only when it differs from the element name.
 */
package com.brirenex.ji.remote.converters.domain.schema;

import com.brirenex.commons.datarator.ColumnInfo;
import com.brirenex.commons.dataset.expr.Expression;
import com.brirenex.commons.formula.Field;
import com.brirenex.commons.semantic.FieldResource;
import com.brirenex.commons.semantic.dsimpl.SemanticLayerField;
import com.brirenex.jasperserver.api.ErrorDescriptorException;
import com.brirenex.jasperserver.dto.common.ErrorDescriptor;
import com.brirenex.jasperserver.dto.common.JavaAliasConverter;
import com.brirenex.jasperserver.dto.resources.ClientProperty;
import com.brirenex.jasperserver.dto.resources.domain.ResourceSingleElement;
import com.brirenex.ji.remote.domel.ExpressionToClientConverter;

import javax.annotation.Resource;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.stereotype.Component;

@Component
public class SingleElementConverter {
    private final static Log log = LogFactory.getLog(SingleElementConverter.class);
    @Resource protected ExpressionToClientConverter expressionToClientConverter;

    public SingleElementConverter() {
    }

    public ColumnInfo toLegacyElement(ResourceSingleElement clientColumn){
        SemanticLayerField column = new SemanticLayerField();
        String name = clientColumn.getName();
        column.setId(name);

        // If JavaAliasConverter rejects the type with IllegalArgumentException, that becomes an
        // ErrorDescriptorException naming the element. A null type leaves the field's type unset.
        if (clientColumn.getType() != null) {
            try {
                column.setType(JavaAliasConverter.toJavaType(clientColumn.getType()));
            } catch (IllegalArgumentException e) {
                throw new ErrorDescriptorException(new ErrorDescriptor()
                        .setErrorCode("domain.schema.resources.invalid.type")
                        .setMessage("Unsupported resource type " + clientColumn.getType())
                        .addProperties(new ClientProperty("elementName", clientColumn.getName()))
                );
            }
        }

        // Expression fields get their name set explicitly and no database field name. Plain fields
        // get a database name only when the source name differs: source "amt" for name "amount"
        // stores "amt", while a source equal to the name, or none at all, stores null.
        if (clientColumn.getExpression() != null) {
            column.setDataSetExpression(clientColumn.getExpression().getExpression());
            column.setName(name);
        } else {
            String sourceName = clientColumn.getSourceName();
            column.setFieldDBName(!name.equals(sourceName) ? sourceName : null);
        }
        return column;
    }

    public ResourceSingleElement fromLegacyElement(FieldResource legacyElement) {
        String name = legacyElement.getId();
        String fieldDBName = legacyElement.getFieldDBName();

        // obtain type
        String type;
        // Field implementations report their own type; other resources fall back to the default
        // Java type of their object type.
        if (legacyElement instanceof Field){
            type = ((Field) legacyElement).getType();
        } else {
            type = legacyElement.getObjectType().getDefaultJavaType();
        }
        ResourceSingleElement element = (ResourceSingleElement) new ResourceSingleElement().setName(name);

        // set type
        try {
            // Unlike toLegacyElement, an unsupported type here is not an error: the element is
            // returned without a type and a warning is logged.
            element.setType(JavaAliasConverter.toAlias(type));
        } catch (IllegalArgumentException e){
            // unsupported type: leave it unset
            element.setType(null);
            if (log.isWarnEnabled()){
                log.warn("Domain schema declares field of unsupported type. This type is gnored. Field name [" + name + "], " +
                        "unsupported type [" + type + "]", e);
            }
        }

        // set expression if present
        if (legacyElement instanceof SemanticLayerField){
            SemanticLayerField semanticLayerField = (SemanticLayerField) legacyElement;
            try {
                // An IllegalArgumentException from fetching or converting the expression is
                // rethrown as ErrorDescriptorException. It carries the original message and the
                // raw data set expression.
                Expression expression = semanticLayerField.getExpressionObject();

                if (expression != null){
                    // When an expression exists, the element's name becomes the field's name
                    // instead of its id.
                    element
                            .setExpression(expressionToClientConverter.toClient(expression, null))
                            .setName(semanticLayerField.getName());
                }
            } catch (IllegalArgumentException ex){
                ErrorDescriptorException wrappedException = new ErrorDescriptorException();
                ErrorDescriptor domainErrorDescriptor =  new ErrorDescriptor()
                        .setMessage(ex.getMessage())
                        .setErrorCode("domain.schema.resources.element.expression.parse.error")
                        .addProperties(
                                new ClientProperty("expression", semanticLayerField.getDataSetExpression())
                        );
                wrappedException.setErrorDescriptor(domainErrorDescriptor);
                throw wrappedException;
            }
        }

        // set source name
        if (!name.equals(fieldDBName)){
            element.setSourceName(fieldDBName);
        }

        return element;
    }
}
