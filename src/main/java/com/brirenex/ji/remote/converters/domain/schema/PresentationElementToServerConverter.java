/*
 * Converts one client presentation field into a legacy item. Shared labels are copied by the
 * presentation utility. The client resource path is mapped to a legacy resource id through the
 * schema reference helper, using the legacy schema passed as options. Aggregation, mask and kind
 * are then carried over.
 */
package com.brirenex.ji.remote.converters.domain.schema;

import com.brirenex.commons.semantic.Schema;
import com.brirenex.commons.semantic.impl.ItemImpl;
import com.brirenex.commons.semantic.impl.SchemaImpl;
import com.brirenex.jasperserver.api.JSExceptionWrapper;
import com.brirenex.jasperserver.dto.resources.domain.PresentationElement;
import com.brirenex.jasperserver.dto.resources.domain.PresentationSingleElement;
import com.brirenex.jasperserver.remote.exception.IllegalParameterValueException;
import com.brirenex.jasperserver.remote.exception.MandatoryParameterNotFoundException;
import com.brirenex.jasperserver.remote.resources.converters.ToServerConverter;

import org.springframework.stereotype.Component;

@Component
public class PresentationElementToServerConverter implements ToServerConverter<PresentationSingleElement, ItemImpl, SchemaImpl> {

    protected PresentationConvertingUtility utility = new PresentationConvertingUtility();

    @Override
    public ItemImpl toServer(PresentationSingleElement clientObject, SchemaImpl options) throws IllegalParameterValueException, MandatoryParameterNotFoundException {
        return toServer(clientObject, null, options);
    }

    @Override
    public ItemImpl toServer(PresentationSingleElement clientObject, ItemImpl resultToUpdate, SchemaImpl options) throws IllegalParameterValueException, MandatoryParameterNotFoundException, JSExceptionWrapper {
        // Updates the given item in place when one is supplied, otherwise builds a new one; the
        // two-argument form always passes null.
        ItemImpl result = resultToUpdate != null ? resultToUpdate : new ItemImpl();
        utility.fillLegacyPresentationObject((PresentationElement) clientObject, result);

        // A null client path gives an empty id, while a path that matches no server resource
        // throws a conversion exception and stops the conversion.
        result.setResourceId(LegacySchemaResourceReferenceHelper.toServerResourcePath(clientObject.getResourcePath(), options));
        result.setDefaultAgg(clientObject.getAggregation());
        result.setDefaultMask(clientObject.getMask());
        PresentationSingleElement.Kind kind = clientObject.getKind();
        // A missing kind, or any kind other than level or measure, leaves the dimension-or-measure
        // value untouched, so an updated item keeps its previous setting.
        if (kind != null) {
            switch (kind) {
                case level:
                    result.setDimensionOrMeasure("Dimension");
                    break;
                case measure:
                    result.setDimensionOrMeasure("Measure");
                    break;
            }
        }

        return result;
    }

    @Override
    public String getServerResourceType() {
        return Schema.class.getName();
    }
}
