/*
 * Validates a client domain's schema. validate throws at once if the schema is missing, then
 * collects reference errors from the references validator, then walks the resource tree
 * recursively. For each element it looks up a type-specific ClientValidator in the registry and
 * tags each returned error descriptor with the element's dotted path. It then descends into group
 * children. All problems other than a missing schema are gathered into one list and returned
 * rather than thrown.
 */
package com.brirenex.ji.remote.converters.domain.schema;

import com.brirenex.jasperserver.api.ErrorDescriptorHolder;
import com.brirenex.jasperserver.core.util.type.GenericTypeProcessorRegistry;
import com.brirenex.jasperserver.dto.common.ErrorDescriptor;
import com.brirenex.jasperserver.dto.resources.ClientProperty;
import com.brirenex.jasperserver.dto.resources.domain.AbstractResourceSingleElement;
import com.brirenex.jasperserver.dto.resources.domain.ClientDomain;
import com.brirenex.jasperserver.dto.resources.domain.GroupElement;
import com.brirenex.jasperserver.dto.resources.domain.ReferenceElement;
import com.brirenex.jasperserver.dto.resources.domain.ResourceElement;
import com.brirenex.jasperserver.dto.resources.domain.ResourceGroupElement;
import com.brirenex.jasperserver.dto.resources.domain.Schema;
import com.brirenex.jasperserver.dto.resources.domain.SchemaElement;
import com.brirenex.jasperserver.remote.exception.IllegalParameterValueException;
import com.brirenex.jasperserver.remote.exception.MandatoryParameterNotFoundException;
import com.brirenex.jasperserver.remote.validation.ClientValidator;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Resource;

import org.springframework.stereotype.Service;

@Service
public class ClientDomainValidator implements ClientValidator<ClientDomain> {
    @Resource
    private GenericTypeProcessorRegistry genericTypeProcessorRegistry;
    @Resource
    private SchemaReferencesValidator referencesValidator;

    @Override
    public List<Exception> validate(ClientDomain domain) {
        List<Exception> exceptions = new ArrayList<Exception>();

        Schema schema = domain.getSchema();
        // A missing schema is the only case that throws; every other problem is collected and
        // returned.
        if (schema == null){
            throw new MandatoryParameterNotFoundException("schema");
        }

        List<ResourceElement> schemaResources = schema.getResources();

        exceptions.addAll(referencesValidator.validate(schema));

        // Top-level resources start with an empty parent path, so their paths are just their
        // names.
        validateResources(schemaResources, "", exceptions);

        return exceptions;
    }

    protected void validateResources(List<? extends SchemaElement> resourceElements, String parentResourcePath, List<Exception> exceptions) {
        // This check runs at every level, but the recursion below only descends into non-empty
        // child lists, so in practice it fires only for the top-level resource list.
        if (resourceElements == null || resourceElements.isEmpty()){
            exceptions.add(new IllegalParameterValueException(new ErrorDescriptor()
                .setErrorCode("domain.schema.resources.empty")
                .setMessage("Schema resources element is empty")));
            return;
        }

        for (SchemaElement resourceElement: resourceElements){
            // A null entry is reported with the parent's path and skipped, and validation goes on
            // with its siblings.
            if (resourceElement == null){
                exceptions.add(new IllegalParameterValueException(new ErrorDescriptor()
                    .setErrorCode("domain.schema.resources.contain.null.element")
                    .setMessage("Domain schema resources contain null element")
                    .addProperties(new ClientProperty("resourcePath", parentResourcePath))));
                continue;
            }

            // The path is the parent, a dot, then the name. For example, parent "sales" and name
            // "orders" give "sales.orders". An empty parent gives just "orders", and a missing or
            // empty name with parent "sales" gives "sales.".
            String currentResourcePath = (parentResourcePath != null && !parentResourcePath.isEmpty() ? parentResourcePath + "." : "")
                    + (resourceElement.getName() != null && !resourceElement.getName().isEmpty() ? resourceElement.getName() : "");

            @SuppressWarnings("unchecked")
            ClientValidator<SchemaElement> strategy = (ClientValidator<SchemaElement>) genericTypeProcessorRegistry.getTypeProcessor(resourceElement.getClass(), ClientValidator.class, false);
            // When the registry has no validator for the element's class, the element gets no
            // type-specific checks, only the structural checks below.
            if (strategy != null) {
                List<Exception> exceptionsList = strategy.validate(resourceElement);
                if (exceptionsList != null && !exceptionsList.isEmpty()){
                    for (Exception ex: exceptionsList){
                        // Only exceptions that hold a non-null error descriptor get the
                        // resourcePath property added; all other exceptions are kept unchanged.
                        if (ex instanceof ErrorDescriptorHolder){
                            if (((ErrorDescriptorHolder) ex).getErrorDescriptor() != null){
                                ((ErrorDescriptorHolder) ex).setErrorDescriptor(((ErrorDescriptorHolder) ex).getErrorDescriptor().addProperties(new ClientProperty("resourcePath", currentResourcePath)));
                            }
                        }
                        exceptions.add(ex);
                    }
                }
            }

            // Single and reference elements are leaves. Every other element must have children,
            // unless it is a resource group whose kind is "schema".
            if (!(resourceElement instanceof AbstractResourceSingleElement) && !(resourceElement instanceof ReferenceElement)){
                List<? extends SchemaElement> elements = null;
                // Children are read only from GroupElement. Any other non-leaf element falls to
                // the empty-group error unless it is a schema-kind ResourceGroupElement.
                if (resourceElement instanceof GroupElement){
                    elements = ((GroupElement) resourceElement).getElements();
                }
                if (elements != null && !elements.isEmpty()){
                    validateResources(elements, currentResourcePath, exceptions);
                } else if(resourceElement instanceof ResourceGroupElement && "schema".equals(((ResourceGroupElement) resourceElement).getKind())){
                    // it's correct. Do nothing
                } else {
                    exceptions.add(new IllegalParameterValueException(new ErrorDescriptor()
                            .setErrorCode("domain.schema.resources.group.empty")
                            .setMessage("Resource group should have at least one sub element")
                            .addProperties(new ClientProperty("resourcePath", currentResourcePath))));
                }
            }
        }
    }
}
