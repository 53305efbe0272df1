/*
 * Provides shared two-way conversion between legacy data-set groups and client group elements;
 * each subclass names the bean template used for new server objects. toServer gets a fresh server
 * object from the application context by that name, sets its data source and id, adds a column for
 * each single element and copies the filter text. toClient creates a new client object, converts
 * the server filter, then builds child elements: field resources go through the single-element
 * converter, and nested data sets go through the group delegator. init must run before the type
 * getters or toClient, because it builds the helpers they use.
 */
package com.brirenex.ji.remote.converters.domain.schema;

import com.brirenex.commons.dataset.expr.Expression;
import com.brirenex.commons.semantic.FieldResource;
import com.brirenex.commons.semantic.ResourceObject;
import com.brirenex.commons.semantic.dsimpl.JdbcBaseDataSet;
import com.brirenex.jasperserver.api.ErrorDescriptorException;
import com.brirenex.jasperserver.api.JSExceptionWrapper;
import com.brirenex.jasperserver.api.metadata.common.domain.util.ToClientConverter;
import com.brirenex.jasperserver.dto.common.ErrorDescriptor;
import com.brirenex.jasperserver.dto.resources.ClientProperty;
import com.brirenex.jasperserver.dto.resources.domain.AbstractResourceGroupElement;
import com.brirenex.jasperserver.dto.resources.domain.ResourceElement;
import com.brirenex.jasperserver.dto.resources.domain.ResourceSingleElement;
import com.brirenex.jasperserver.dto.resources.domain.SchemaElement;
import com.brirenex.jasperserver.remote.exception.IllegalParameterValueException;
import com.brirenex.jasperserver.remote.exception.MandatoryParameterNotFoundException;
import com.brirenex.jasperserver.remote.resources.ClientTypeHelper;
import com.brirenex.jasperserver.remote.resources.converters.ServerResourceTypeExtractor;
import com.brirenex.jasperserver.remote.resources.converters.ToServerConverter;
import com.brirenex.ji.remote.domel.ExpressionToClientConverter;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.PostConstruct;
import javax.annotation.Resource;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;

public abstract class BaseGroupConverter<LegacyElementType extends JdbcBaseDataSet, ElementType extends AbstractResourceGroupElement> implements
        ToServerConverter<ElementType, LegacyElementType, LegacySchemaContext>,
        ToClientConverter<LegacyElementType, ElementType, ToClientSchemaGroupContext>{

    /**
     * Source of new server objects in newBaseDataSetInstance.
     */
    @Autowired
    protected ApplicationContext applicationContext;

    @Resource
    protected LegacySchemaNamesBuilder namesBuilder;

    @Resource
    protected SingleElementConverter singleElementConverter;

    @Resource
    private GroupConversionDelegator groupConversionDelegator;

    @Resource
    protected ExpressionToClientConverter expressionToClientConverter;

    /**
     * Built in init; both helper fields are null until then.
     */
    private ClientTypeHelper<ElementType> clientTypeHelper;
    private ServerResourceTypeExtractor serverResourceTypeExtractor;

    @PostConstruct
    public void init() {
        // Both helpers are given the concrete converter, either its runtime class or the instance
        // itself, so type resolution is done per subclass.
        serverResourceTypeExtractor = new ServerResourceTypeExtractor(this.getClass());
        clientTypeHelper = new ClientTypeHelper<ElementType>(this);
    }

    @Override
    public LegacyElementType toServer(ElementType clientObject, LegacySchemaContext options) throws IllegalParameterValueException, MandatoryParameterNotFoundException {
        LegacyElementType result = newBaseDataSetInstance(getLegacyElementTemplateName());
        return this.toServer(clientObject, result, options);
    }

    @Override
    public LegacyElementType toServer(ElementType clientObject, LegacyElementType serverObjectToUpdate, LegacySchemaContext options)
            throws IllegalParameterValueException, MandatoryParameterNotFoundException, JSExceptionWrapper {
        // The data source id comes from the conversion context, not from the client object, so
        // every group converted with one context shares it.
        serverObjectToUpdate.setDatasourceId(options.getDataSourceAlias());
        serverObjectToUpdate.setId(clientObject.getName());

        List<SchemaElement> elements = clientObject.getElements();
        if (elements != null){
            for (SchemaElement element: elements){
                // Only single elements become columns. Nested groups and other element kinds in
                // the list are skipped here.
                if (element instanceof ResourceSingleElement){
                    serverObjectToUpdate.addColumnInfo(singleElementConverter.toLegacyElement((ResourceSingleElement) element));
                }
            }
        }

        // Only the expression text is stored. When the client gives no filter, the existing filter
        // string is left unchanged, which matters when an existing server object is updated.
        if (clientObject.getFilterExpression() != null){
            serverObjectToUpdate.setFilterString(clientObject.getFilterExpression().getExpression());
        }

        return serverObjectToUpdate;
    }

    @Override
    public String getServerResourceType() {
        return serverResourceTypeExtractor.getServerResourceType();
    }

    @Override
    public String getClientResourceType() {
        return clientTypeHelper.getClientResourceType();
    }

    @Override
    public ElementType toClient(LegacyElementType serverObject, ToClientSchemaGroupContext options) {
        ElementType result = clientTypeHelper.getNewClientObjectInstance();

        // An IllegalArgumentException while converting the filter is rethrown as an
        // ErrorDescriptorException. It carries the raw filter string and a resource path made of
        // the data source id, a dot and the group id, for example "ds1.orders".
        try{
            Expression filter = serverObject.getFilter();
            if (filter != null) {
                result.setFilterExpression(expressionToClientConverter.toClient(filter, options.getExpressionConversionMode()));
            }
        }catch (IllegalArgumentException exp){
            throw new ErrorDescriptorException(new ErrorDescriptor()
                .setErrorCode("domain.schema.resources.filter.expression.parse.error")
                .setMessage(exp.getMessage())
                .addProperties(new ClientProperty().setKey("expression").setValue(serverObject.getFilterString()),
                        new ClientProperty().setKey("resourcePath").setValue(serverObject.getDatasourceId() + "." + serverObject.getId())), null);
        }

        result.setElements(getElements(serverObject, options));

        return result;
    }

    /**
     * Returns null, not an empty list, when the data set has no resources, so the client element's
     * elements stay null. Each resource becomes one element in source order. A resource that is
     * neither a field nor a data set aborts the whole conversion with IllegalStateException.
     */
    protected List<SchemaElement> getElements(LegacyElementType dataSet, ToClientSchemaGroupContext options) {
        ArrayList<SchemaElement> elements = null;
        List<ResourceObject> resources = dataSet.getResources();
        if (resources != null && !resources.isEmpty()) {
            elements = new ArrayList<SchemaElement>(resources.size());

            for (ResourceObject resource: resources){
                final ResourceElement element;
                if (resource instanceof FieldResource){
                    element = singleElementConverter.fromLegacyElement((FieldResource) resource);
                } else if (resource instanceof JdbcBaseDataSet) {
                    // Nested data sets get the schemas, data source name, resources and expression
                    // mode from the context, so conversion can continue into deeper groups.
                    element = groupConversionDelegator.fromLegacyElement(resource, options.getSchemas(), options.getDataSourceName(), options.getResources(), options.getExpressionConversionMode());
                } else {
                    throw new IllegalStateException("Unsupported resource type: " + resource.getClass().getName());
                }
                elements.add(element);
            }
        }
        return elements;
    }

    /**
     * Bean name in the application context that toServer uses to create a new server object.
     */
    protected abstract String getLegacyElementTemplateName();

    /**
     * The named bean must be of LegacyElementType. The cast is unchecked because of type erasure,
     * so a mismatch fails only later, where the value is used as that type.
     */
    protected LegacyElementType newBaseDataSetInstance(String templateName){
        return (LegacyElementType) applicationContext.getBean(templateName);
    }
}
