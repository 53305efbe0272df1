/*
 * Builds discovery metadata for a domain from the data islands in its schema's presentation. Each
 * island is deep-cloned and tagged as a constants or regular data island according to the resource
 * it resolves to. Resource paths are then stripped from the clone's whole subtree, and all clones
 * are wrapped in one root group. The domain's schema is only read; the copies are the ones
 * changed.
 */
package com.brirenex.ji.remote.connection.datadiscovery;

import com.brirenex.jasperserver.dto.resources.domain.ClientDomain;
import com.brirenex.jasperserver.dto.resources.domain.ConstantsResourceGroupElement;
import com.brirenex.jasperserver.dto.resources.domain.DomainSchemaHelper;
import com.brirenex.jasperserver.dto.resources.domain.PresentationElement;
import com.brirenex.jasperserver.dto.resources.domain.PresentationGroupElement;
import com.brirenex.jasperserver.dto.resources.domain.PresentationSingleElement;
import com.brirenex.jasperserver.dto.resources.domain.ResourceElement;
import com.brirenex.jasperserver.dto.resources.domain.Schema;
import com.brirenex.jasperserver.dto.resources.domain.SchemaElement;
import com.brirenex.jasperserver.remote.connection.datadiscovery.MetadataBuilder;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DomainMetadataBuilder implements MetadataBuilder<ClientDomain> {

    @Override
    public SchemaElement build(ClientDomain connection, Map<String, String[]> options) {
        Schema schema = connection.getSchema();
        List<ResourceElement> resources = schema.getResources();
        List<PresentationGroupElement> dataIslands = new ArrayList<PresentationGroupElement>();
        for (PresentationGroupElement dataIsland : schema.getPresentation()) {
            PresentationGroupElement copy = dataIsland.deepClone();
            // The kind is constantsDataIsland only when the island's resolved path names a
            // ConstantsResourceGroupElement; the constant group names are recomputed for each
            // island from the same resources.
            copy.setKind(isConstantsDataIsland(dataIsland, resources, getConstantGroupNames(resources))
                    ? "constantsDataIsland" : "dataIsland");
            // Runs on the copy after the kind check, which reads the original island's paths.
            removeResourcePath(copy);
            dataIslands.add(copy);
        }
        return new PresentationGroupElement().setElements(dataIslands);
    }

    protected boolean isConstantsDataIsland(PresentationGroupElement dataIsland, List<ResourceElement> clientResources, List<String> constantGroupNames) {
        String dataIslandPath = DomainSchemaHelper.getDataIslandPathFromGroup(dataIsland, clientResources, constantGroupNames);
        // The instanceof test is false for a null result or for any other element type.
        return DomainSchemaHelper.findResourceElement(dataIslandPath, clientResources) instanceof ConstantsResourceGroupElement;
    }

    protected List<String> getConstantGroupNames(List<ResourceElement> clientResources) {
        List<String> result = new ArrayList<String>();
        // Null resources give an empty list rather than failing.
        if (clientResources != null) {
            for (ResourceElement clientResource : clientResources) {
                if (clientResource instanceof ConstantsResourceGroupElement) {
                    result.add(clientResource.getName());
                }
            }
        }
        return result;
    }

    protected void removeResourcePath(PresentationGroupElement group) {
        // Clears the path on the group and on every single element, recursing into nested groups;
        // a null group or null element list is skipped, and other element types are left
        // untouched.
        if (group != null) {
            group.setResourcePath(null);
            List<PresentationElement> elements = group.getElements();
            if (elements != null) {
                for (PresentationElement element : elements) {
                    if (element instanceof PresentationSingleElement) {
                        ((PresentationSingleElement) element).setResourcePath(null);
                    } else if (element instanceof PresentationGroupElement) {
                        removeResourcePath((PresentationGroupElement) element);
                    }
                }
            }
        }
    }

}
