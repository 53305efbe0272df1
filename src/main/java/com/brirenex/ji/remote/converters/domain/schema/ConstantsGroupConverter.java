/*
 * Converts between the server NullDataSet and the client ConstantsResourceGroupElement. toServer
 * gets a fresh server object from the application context by the bean name "nullDataSetTemplate",
 * sets its id and data source alias, and adds one column per single element. toClient rebuilds the
 * group name and its field elements. Both directions use the single-element converter for each
 * individual field.
 */
package com.brirenex.ji.remote.converters.domain.schema;

import com.brirenex.commons.semantic.FieldResource;
import com.brirenex.commons.semantic.ResourceObject;
import com.brirenex.commons.semantic.dsimpl.memory.NullDataSet;
import com.brirenex.jasperserver.api.metadata.common.domain.util.ToClientConverter;
import com.brirenex.jasperserver.dto.resources.domain.ConstantsResourceGroupElement;
import com.brirenex.jasperserver.dto.resources.domain.ResourceSingleElement;
import com.brirenex.jasperserver.dto.resources.domain.SchemaElement;
import com.brirenex.jasperserver.remote.exception.IllegalParameterValueException;
import com.brirenex.jasperserver.remote.exception.MandatoryParameterNotFoundException;
import com.brirenex.jasperserver.remote.resources.ClientTypeHelper;
import com.brirenex.jasperserver.remote.resources.converters.ToServerConverter;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Resource;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Component;

@Component
public class ConstantsGroupConverter implements ToClientConverter<NullDataSet, ConstantsResourceGroupElement, ToClientSchemaGroupContext>,
        ToServerConverter<ConstantsResourceGroupElement, NullDataSet, LegacySchemaContext>{

    @Resource
    protected SingleElementConverter singleElementConverter;

    @Autowired
    private ApplicationContext applicationContext;

    /**
     * The helper is built from this class at field initialisation rather than in a post-construct
     * hook, so it can be used as soon as the bean exists.
     */
    private ClientTypeHelper<NullDataSet> clientTypeHelper = new ClientTypeHelper<NullDataSet>(ConstantsGroupConverter.class);

    @Override
    public ConstantsResourceGroupElement toClient(NullDataSet serverObject, ToClientSchemaGroupContext options) {
        ConstantsResourceGroupElement result = new ConstantsResourceGroupElement();
        result.setName(serverObject.getId());

        List<ResourceObject> resources = serverObject.getResources();
        // A null resource list leaves elements null, while an empty list gives an empty element
        // list. BaseGroupConverter.getElements, by contrast, returns null in both cases.
        if (resources != null) {
            List<SchemaElement> elements = new ArrayList<SchemaElement>(resources.size());
            // The list is attached before it is filled, so it already holds the elements converted
            // before any exception thrown below.
            result.setElements(elements);
            for (ResourceObject resourceObject: resources){
                // Only field resources are allowed; any other resource type aborts the conversion
                // with IllegalStateException.
                if (resourceObject instanceof FieldResource){
                    elements.add(singleElementConverter.fromLegacyElement((FieldResource) resourceObject));
                } else {
                    throw new IllegalStateException("Unsupported element type " + resourceObject.getClass().getName());
                }
            }
        }

        return result;
    }

    @Override
    public String getClientResourceType() {
        return clientTypeHelper.getClientResourceType();
    }

    @Override
    public NullDataSet toServer(ConstantsResourceGroupElement clientObject, LegacySchemaContext options) throws IllegalParameterValueException, MandatoryParameterNotFoundException {
        // The bean fetched by name must be a NullDataSet, or the cast throws ClassCastException.
        return toServer(clientObject, (NullDataSet) applicationContext.getBean("nullDataSetTemplate"), options);
    }

    @Override
    public NullDataSet toServer(ConstantsResourceGroupElement clientObject, NullDataSet resultToUpdate, LegacySchemaContext options) throws IllegalParameterValueException, MandatoryParameterNotFoundException {
        // The id and data source are overwritten on the supplied object. The data source alias
        // comes from the context, not from the client element.
        resultToUpdate.setId(clientObject.getName());
        resultToUpdate.setDatasourceId(options.getDataSourceAlias());

        List<SchemaElement> elements = clientObject.getElements();
        if (elements != null){
            for (SchemaElement element: elements){
                // Elements other than single elements are skipped and produce no column.
                if (element instanceof ResourceSingleElement){
                    resultToUpdate.addColumnInfo(singleElementConverter.toLegacyElement((ResourceSingleElement) element));
                }
            }
        }

        return resultToUpdate;
    }

    @Override
    public String getServerResourceType() {
        // Reports the server type directly as the NullDataSet class name rather than deriving it
        // from the converter class.
        return NullDataSet.class.getName();
    }
}
