/*
 * Checks that references inside a domain schema point at resource elements that exist in the
 * schema's own resource list. validate checks only when the presentation and resource lists are
 * both non-null and non-empty; otherwise it returns an empty list. It first walks each top-level
 * presentation group (data island), checking the island's resource path and, recursively, those of
 * its nested single elements. It then scans join resource groups for reference elements whose
 * paths do not resolve. Every problem is collected in one shared list rather than thrown, so the
 * caller gets all failures at once.
 */
package com.brirenex.ji.remote.converters.domain.schema;

import com.brirenex.jasperserver.dto.common.ErrorDescriptor;
import com.brirenex.jasperserver.dto.resources.ClientProperty;
import com.brirenex.jasperserver.dto.resources.domain.DomainSchemaHelper;
import com.brirenex.jasperserver.dto.resources.domain.JoinResourceGroupElement;
import com.brirenex.jasperserver.dto.resources.domain.PresentationElement;
import com.brirenex.jasperserver.dto.resources.domain.PresentationGroupElement;
import com.brirenex.jasperserver.dto.resources.domain.PresentationSingleElement;
import com.brirenex.jasperserver.dto.resources.domain.ReferenceElement;
import com.brirenex.jasperserver.dto.resources.domain.ResourceElement;
import com.brirenex.jasperserver.dto.resources.domain.Schema;
import com.brirenex.jasperserver.dto.resources.domain.SchemaElement;
import com.brirenex.jasperserver.remote.exception.IllegalParameterValueException;
import com.brirenex.jasperserver.remote.validation.ClientValidator;

import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Service;

@Service
public class SchemaReferencesValidator implements ClientValidator<Schema> {

    @Override
    public List<Exception> validate(Schema schema) {
        List<Exception> exceptions = new ArrayList<Exception>();

        List<PresentationGroupElement> presentation = schema.getPresentation();
        List<ResourceElement> resources = schema.getResources();

        // With either list missing or empty, no reference is checked at all.
        if (resources != null && !resources.isEmpty() && presentation != null && !presentation.isEmpty()){

            findDataIslandsInvalidReferences(presentation, resources, exceptions);
            findJonGroupsInvalidReferences(resources, exceptions);
        }

        return exceptions;
    }

    /**
     * Only PresentationGroupElement items at the top level are handled; other items are ignored
     * here. Each data island's children are checked first. Then the island's own resource path
     * must be non-empty and must resolve through DomainSchemaHelper.findResourceElement.
     */
    private void findDataIslandsInvalidReferences(List<? extends PresentationElement> presentationElements, List<ResourceElement> resources,
                                                  List<Exception> invalidReferences) {
        for (PresentationElement presentationElement : presentationElements) {
            if (presentationElement instanceof PresentationGroupElement) {
                PresentationGroupElement dataIsland = (PresentationGroupElement)presentationElement;

                // The empty parent name makes children's hierarchical names leave out the island
                // name, which is reported separately as dataIslandName.
                findPresentationInvalidReferences(dataIsland.getName(), dataIsland.getElements(), "", resources, invalidReferences);

                String resourcePath = dataIsland.getResourcePath();

                if (resourcePath != null && !resourcePath.isEmpty()) {
                    if (DomainSchemaHelper.findResourceElement(resourcePath, resources) == null){
                        ErrorDescriptor errorDescriptor = new ErrorDescriptor()
                                .setErrorCode("domain.schema.presentation.data.island.invalid.reference")
                                .setMessage("Schema presentation contains invalid reference: " + resourcePath)
                                .addProperties(new ClientProperty("invalidReference", resourcePath));

                        invalidReferences.add(new IllegalParameterValueException(errorDescriptor));
                    }
                } else {
                    // A null or empty path is reported by error code and the island's name. This
                    // exception is constructed with an empty string and an empty array, and its
                    // descriptor is set afterwards.
                    invalidReferences.add(new IllegalParameterValueException("", new String[]{})
                            .setErrorDescriptor(new ErrorDescriptor()
                                    .setErrorCode("domain.schema.presentation.data.island.resource.path.empty")
                                    .setMessage("Resource path of data island is empty")
                                    .addProperties(new ClientProperty("elementName", presentationElement.getName()))
                            ));
                }
            }
        }
    }

    /**
     * Recursive walk over the presentation elements below a data island. It builds each element's
     * dotted hierarchical name from its parent's name, checks the resource paths of single
     * elements and descends into nested groups with the extended name. Null lists and null entries
     * are skipped.
     */
    private void findPresentationInvalidReferences(String dataIslandName, List<? extends PresentationElement> presentationElements,
                                                   String parentHierarchicalName, List<ResourceElement> resources,
                                                   List<Exception> invalidReferences) {
        if (presentationElements == null || presentationElements.isEmpty()){
            return;
        }
        for (PresentationElement presentationElement : presentationElements) {
            if (presentationElement == null){
                continue;
            }

            // The dot is added only after a non-empty parent, so a top child "amount" stays
            // "amount", while "amount" under group "orders" becomes "orders.amount".
            String hierarchicalName = parentHierarchicalName;
            if (!hierarchicalName.isEmpty()){
                hierarchicalName += ".";
            }
            hierarchicalName += presentationElement.getName();
            if (presentationElement instanceof PresentationSingleElement){
                PresentationSingleElement presentationSingleElement = (PresentationSingleElement)presentationElement;
                String resourcePath = presentationSingleElement.getResourcePath();

                if (resourcePath != null && !resourcePath.isEmpty()){
                    // An unresolved path is reported as InvalidReferenceException with only the
                    // path, so no hierarchical or data island name is attached, unlike the
                    // empty-path case below.
                    if (DomainSchemaHelper.findResourceElement(resourcePath, resources) == null){
                        invalidReferences.add(new InvalidReferenceException(resourcePath));
                    }
                }  else {
                    ErrorDescriptor errorDescriptor = new ErrorDescriptor()
                            .setErrorCode("domain.schema.presentation.element.empty.reference")
                            .setMessage("Resource path of presentation element is empty")
                            .addProperties(new ClientProperty("elementName", presentationElement.getName()),
                                    new ClientProperty("hierarchicalName", hierarchicalName),
                                    new ClientProperty("dataIslandName", dataIslandName)
                            );
                    invalidReferences.add(new IllegalParameterValueException(errorDescriptor));
                }
            } else if (presentationElement instanceof PresentationGroupElement) {
                findPresentationInvalidReferences(dataIslandName, ((PresentationGroupElement) presentationElement).getElements(),
                        hierarchicalName, resources, invalidReferences);
            }
        }
    }

    /**
     * Looks for join groups only at the top level of the resource list. Each ReferenceElement
     * inside a join must have a non-empty path that resolves against that same list; other join
     * members are not checked.
     */
    private void findJonGroupsInvalidReferences(List<ResourceElement> resources, List<Exception> exceptions) {
        for (ResourceElement resource : resources) {
            if (resource instanceof JoinResourceGroupElement){
                List<SchemaElement> joinGroupElements = ((JoinResourceGroupElement) resource).getElements();
                for (SchemaElement joinGroupElement : joinGroupElements) {
                    if (joinGroupElement instanceof ReferenceElement) {
                        String referencePath = ((ReferenceElement) joinGroupElement).getReferencePath();
                        // Unresolved and empty paths produce different error codes: the unresolved
                        // case carries the path, and the empty case carries the element and join
                        // group names.
                        if (referencePath != null && !referencePath.isEmpty()){
                            if (DomainSchemaHelper.findResourceElement(referencePath, resources) == null){
                                ErrorDescriptor errorDescriptor = new ErrorDescriptor()
                                        .setErrorCode("domain.schema.resources.join.element.invalid.reference")
                                        .setMessage("Schema join elements contain invalid reference: " + referencePath)
                                        .addProperties(new ClientProperty("invalidReference", referencePath));

                                exceptions.add(new IllegalParameterValueException(errorDescriptor));
                            }
                        } else {
                            ErrorDescriptor errorDescriptor = new ErrorDescriptor()
                                    .setErrorCode("domain.schema.resources.join.element.empty.reference")
                                    .setMessage("Reference path of join element is empty")
                                    .addProperties(new ClientProperty("elementName", joinGroupElement.getName()),
                                            new ClientProperty("joinGroupName", resource.getName()));

                            exceptions.add(new IllegalParameterValueException(errorDescriptor));
                        }
                    }
                }
            }
        }
    }
}
