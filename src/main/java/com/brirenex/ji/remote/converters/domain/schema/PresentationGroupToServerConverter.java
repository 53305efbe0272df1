/*
 * Converts a client presentation group tree into a legacy item group tree. Each group gets its
 * shared labels from the presentation utility and the options' data island path as its resource
 * id. Child groups are converted by recursion with the same options. Single elements are passed to
 * the element converter together with the legacy schema from the options. That schema is needed
 * whenever an item carries a resource path.
 */
package com.brirenex.ji.remote.converters.domain.schema;

import com.brirenex.commons.semantic.Item;
import com.brirenex.commons.semantic.ItemGroup;
import com.brirenex.commons.semantic.impl.ItemGroupImpl;
import com.brirenex.commons.semantic.impl.SchemaImpl;
import com.brirenex.jasperserver.api.JSExceptionWrapper;
import com.brirenex.jasperserver.dto.resources.domain.PresentationElement;
import com.brirenex.jasperserver.dto.resources.domain.PresentationGroupElement;
import com.brirenex.jasperserver.dto.resources.domain.PresentationSingleElement;
import com.brirenex.jasperserver.remote.exception.IllegalParameterValueException;
import com.brirenex.jasperserver.remote.exception.MandatoryParameterNotFoundException;
import com.brirenex.jasperserver.remote.resources.converters.ToServerConverter;

import javax.annotation.Resource;

import org.springframework.stereotype.Component;

@Component
public class PresentationGroupToServerConverter implements ToServerConverter<PresentationGroupElement, ItemGroupImpl, PresentationGroupToServerConverter.Options> {

    /**
     * Injected converter that builds every single item found in a group, so group items get the
     * same label and path handling as standalone items.
     */
    @Resource
    private PresentationElementToServerConverter presentationElementToServerConverter;
    private PresentationConvertingUtility presentationConvertingUtility = new PresentationConvertingUtility();

    @Override
    public ItemGroupImpl toServer(PresentationGroupElement clientObject, Options options) throws IllegalParameterValueException, MandatoryParameterNotFoundException {
        return toServer(clientObject, null, options);
    }

    @Override
    public ItemGroupImpl toServer(PresentationGroupElement clientObject, ItemGroupImpl resultToUpdate, Options options) throws IllegalParameterValueException, MandatoryParameterNotFoundException, JSExceptionWrapper {
        // When updating, children are added to the existing group; nothing here removes children
        // that are already present.
        ItemGroupImpl result = resultToUpdate == null ? new ItemGroupImpl() : resultToUpdate;
        presentationConvertingUtility.fillLegacyPresentationObject((PresentationElement) clientObject, result);
        // Presentation group handles data island resource id...
        result.setResourceId(options.getDataIslandPath());

        if (clientObject.getElements() != null) {
            for (PresentationElement presentationElement : clientObject.getElements()) {
                // Elements that are neither groups nor single elements are skipped without any
                // error.
                if (presentationElement instanceof PresentationGroupElement) {
                    // The recursion passes no object to update, so nested groups are always built
                    // new; they share this group's data island path.
                    result.addItemGroup(toServer((PresentationGroupElement) presentationElement, options));
                } else if (presentationElement instanceof PresentationSingleElement) {
                    Item item;
                    // The two-argument form is used, so each item is built new even when the
                    // enclosing group is being updated.
                    item = presentationElementToServerConverter
                            .toServer((PresentationSingleElement) presentationElement, options.getLegacySchema());
                    result.addItem(item);
                }
            }
        }
        return result;
    }

    @Override
    public String getServerResourceType() {
        return ItemGroup.class.getName();
    }

    /**
     * Carries the legacy schema and data island path through the recursion; setters return the
     * instance so the options can be built in one chained expression.
     */
    public static class Options {
        private SchemaImpl legacySchema;
        private String dataIslandPath;

        public SchemaImpl getLegacySchema() {
            return legacySchema;
        }

        public Options setLegacySchema(SchemaImpl legacySchema) {
            this.legacySchema = legacySchema;
            return this;
        }

        public String getDataIslandPath() {
            return dataIslandPath;
        }

        public Options setDataIslandPath(String dataIslandPath) {
            this.dataIslandPath = dataIslandPath;
            return this;
        }

        /**
         * Two options objects are equal when their schemas are equal or both null and their island
         * paths are equal or both null.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof Options)) return false;

            Options options = (Options) o;

            if (legacySchema != null ? !legacySchema.equals(options.legacySchema) : options.legacySchema != null)
                return false;
            return !(dataIslandPath != null ? !dataIslandPath.equals(options.dataIslandPath) : options.dataIslandPath != null);

        }

        @Override
        public int hashCode() {
            // Combines the same two fields that equals compares, using the usual multiplier 31 and
            // counting null as 0. With both fields null the result is 31*0+0 = 0.
            int result = legacySchema != null ? legacySchema.hashCode() : 0;
            result = 31 * result + (dataIslandPath != null ? dataIslandPath.hashCode() : 0);
            return result;
        }
    }
}
