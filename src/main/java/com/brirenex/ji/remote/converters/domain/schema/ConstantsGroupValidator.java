/*
 * Checks each element of a constants resource group and collects one exception per problem instead
 * of throwing. A non-null element must be a ResourceSingleElement with a non-null expression. An
 * element of any other type gets a wrong-type error and skips the expression check, and a single
 * element without an expression gets an expression-required error. Null elements and a null
 * element list add nothing, so an empty result means the group passed.
 */
package com.brirenex.ji.remote.converters.domain.schema;

import com.brirenex.jasperserver.api.ErrorDescriptorException;
import com.brirenex.jasperserver.dto.common.ErrorDescriptor;
import com.brirenex.jasperserver.dto.resources.ClientProperty;
import com.brirenex.jasperserver.dto.resources.domain.ConstantsResourceGroupElement;
import com.brirenex.jasperserver.dto.resources.domain.ResourceSingleElement;
import com.brirenex.jasperserver.dto.resources.domain.SchemaElement;
import com.brirenex.jasperserver.remote.validation.ClientValidator;

import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Component;

@Component
public class ConstantsGroupValidator implements ClientValidator<ConstantsResourceGroupElement> {

    /**
     * Returns a new list on each call, with errors in element order. For example, elements [null,
     * an element of another SchemaElement subtype, a single element with a null expression] give
     * two exceptions: wrong type, then expression required.
     */
    @Override
    public List<Exception> validate(ConstantsResourceGroupElement value) {
        final List<Exception> result = new ArrayList<>();

        final List<SchemaElement> elements = value.getElements();
        if (elements != null) {
            for (SchemaElement element : elements) {
                if (element == null) continue;

                // The group name is only used in messages; if it is null, string concatenation
                // prints it as "null".
                final String groupName = value.getName();
                final String elementName = element.getName();

                if (!(element instanceof ResourceSingleElement)) {
                    // The runtime class's simple name is used twice: in the message and as the
                    // invalidElementType property.
                    final String elementClassSimpleName = element.getClass().getSimpleName();

                    result.add(new ErrorDescriptorException(new ErrorDescriptor()
                            .setErrorCode("domain.schema.resources.constants.group.element.invalid.type")
                            .setMessage("Constants group " + groupName +  " has element of wrong type: " +
                                    elementClassSimpleName +
                                    ". Supported type is only " + ResourceSingleElement.class.getSimpleName())
                            .addProperties(
                                    new ClientProperty().setKey("invalidElementName").setValue(elementName),
                                    new ClientProperty().setKey("invalidElementType").setValue(elementClassSimpleName)
                            )
                    ));
                    // Skipping here is required, because the cast below would fail for any element
                    // that is not a ResourceSingleElement.
                    continue;
                }

                // Only a null expression is rejected; any non-null expression passes this check.
                if (((ResourceSingleElement)element).getExpression() == null) {
                    result.add(new ErrorDescriptorException(new ErrorDescriptor()
                            .setErrorCode("domain.schema.resources.constants.group.element.expression.required")
                            .setMessage("Constants group supports only calculated fields elements. " +
                                    "Attribute \"expression\" of element " +
                                    elementName +
                                    " in constantsGroup " + groupName + " is required")
                            .addProperties(
                                    new ClientProperty().setKey("invalidElementName").setValue(elementName)
                            )));
                }
            }
        }

        return result;
    }
}
