/*
 * Converts a legacy semantic-layer resource object into a client schema group element, choosing
 * the converter by the object's type. A JdbcBaseDataSet with join info goes to
 * JoinGroupToClientConverter. Every other object goes to the ToClientConverter the type processor
 * registry holds for its class, and if none is registered the call fails with
 * NotAcceptableException. Both paths get one context built from the caller's data source name,
 * schemas, resource list and expression conversion mode.
 */
package com.brirenex.ji.remote.converters.domain.schema;

import com.brirenex.commons.semantic.ResourceObject;
import com.brirenex.commons.semantic.dsimpl.JdbcBaseDataSet;
import com.brirenex.jasperserver.api.metadata.common.domain.util.ToClientConverter;
import com.brirenex.jasperserver.core.util.type.GenericTypeProcessorRegistry;
import com.brirenex.jasperserver.dto.resources.domain.AbstractResourceGroupElement;
import com.brirenex.jasperserver.dto.resources.domain.ResourceElement;
import com.brirenex.jasperserver.remote.exception.NotAcceptableException;
import com.brirenex.ji.remote.domel.ExpressionToClientConverter;

import java.util.List;

import javax.annotation.Resource;

import org.springframework.stereotype.Component;

/**
 * Covers the unchecked assignment of the raw converter lookup result to its generic type.
 */
@SuppressWarnings("unchecked")
@Component
public class GroupConversionDelegator {
    @Resource
    private GenericTypeProcessorRegistry genericTypeProcessorRegistry;
    @Resource
    private JoinGroupToClientConverter joinGroupToClientConverter;

    public ResourceElement fromLegacyElement(
            ResourceObject legacyObject, List<String> schemas, String dataSourceName,
            List<ResourceElement> resources,
            ExpressionToClientConverter.Mode expressionConversionMode
    ) {
        // A new context is built per call, but the resources list is passed in as-is, so a
        // converter can change elements inside the caller's list.
        final ToClientSchemaGroupContext options = new ToClientSchemaGroupContext()
                .setDataSourceName(dataSourceName)
                .setSchemas(schemas)
                .setResources(resources)
                .setExpressionConversionMode(expressionConversionMode);

        final ResourceElement result;

        // The join check runs before the registry lookup, so joined data sets always use the join
        // converter whatever the registry maps their class to.
        if (legacyObject instanceof JdbcBaseDataSet && ((JdbcBaseDataSet)legacyObject).getJoinInfo() != null) {
            result = joinGroupToClientConverter.toClient((JdbcBaseDataSet)legacyObject, options);
        } else {
            final ToClientConverter<ResourceObject, ? extends AbstractResourceGroupElement, ToClientSchemaGroupContext>
                    converter = genericTypeProcessorRegistry.getTypeProcessor(legacyObject.getClass(), ToClientConverter.class, false);
            // No registered converter for the object's class means the object cannot be converted.
            if (converter == null) throw new NotAcceptableException();

            result = converter.toClient(legacyObject, options);
        }

        return result;
    }
}
