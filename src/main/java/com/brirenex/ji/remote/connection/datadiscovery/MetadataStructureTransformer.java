/*
 * Rebuilds a tree of presentation groups from single elements whose names are dot-qualified paths.
 * Each element is cloned, renamed to its last path segment and added to the group for its parent
 * path. Missing groups are created on demand and linked to their parents. All groups are cached by
 * full path in a map seeded with the root under the empty path. Afterwards every group, the root
 * included, may get label and description ids and texts from the given presentation objects.
 */
package com.brirenex.ji.remote.connection.datadiscovery;

import com.brirenex.commons.semantic.PresentationObject;
import com.brirenex.jasperserver.dto.resources.domain.PresentationElement;
import com.brirenex.jasperserver.dto.resources.domain.PresentationGroupElement;
import com.brirenex.jasperserver.dto.resources.domain.PresentationSingleElement;
import com.brirenex.jasperserver.dto.resources.domain.SchemaElement;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MetadataStructureTransformer {

    /**
     * Converts a flat collection of {@link PresentationSingleElement}s to an hierarchical model.
     * Element hierarchy is inferred from the element's dot-qualified name.
     *
     * @param flatElements a flat list of elements to be converted
     * @param presentationObjects labels and descriptions for group elements, keyed by group name; may be null
     * @return a {@link PresentationGroupElement} with all elements hierarchically added.
     */
    public SchemaElement flatToHierarchicalStructure(List<PresentationSingleElement> flatElements, Map<String, PresentationObject> presentationObjects) {
        PresentationGroupElement rootElement = new PresentationGroupElement().setElements(new ArrayList<PresentationElement>());
        Map<String, PresentationGroupElement> containers = new HashMap<String, PresentationGroupElement>();
        // The root under the empty path stops getContainerCollection's recursion, since the
        // container path of an undotted name is also empty.
        containers.put("", rootElement);
        for (PresentationSingleElement singleElement : flatElements) {
            String hierarchicalName = singleElement.getName();
            DotQualifiedHierarchicalPath containerPath = new DotQualifiedHierarchicalPath(singleElement.getName());
            // For example, 'a.b.c' is cloned with name 'c' and hierarchical name 'a.b.c' and goes
            // into group 'a.b', which is created if needed along with group 'a'; a name without a
            // dot lands in the root. Input order is kept within each group.
            getContainerCollection(containerPath.getContainerPath(), containers).add(
                    singleElement.deepClone().setName(containerPath.getName()).setHierarchicalName(hierarchicalName));
        }
        if (presentationObjects != null) {
            for (PresentationGroupElement presentationGroupElement : containers.values()) {
                // The lookup uses the group's short name, so groups at 'x.y' and 'z.y' both take
                // the entry for 'y'.
                PresentationObject presentationObject = presentationObjects.get(presentationGroupElement.getName());
                if (presentationObject != null) {
                    presentationGroupElement.setDescriptionId(presentationObject.getDescriptionId())
                            .setLabelId(presentationObject.getLabelId())
                            .setLabel(presentationObject.getLabel())
                            .setDescription(presentationObject.getDescription()
                    );
                }
            }
        }
        return rootElement;
    }

    protected List<PresentationElement> getContainerCollection(DotQualifiedHierarchicalPath containerPath, Map<String, PresentationGroupElement> containers) {
        String currentPath = containerPath.toString();
        PresentationGroupElement container = containers.get(currentPath);
        if (container == null) {
            container = new PresentationGroupElement().setElements(new ArrayList<PresentationElement>());
            container.setName(containerPath.getName());
            // The group is registered before recursing, then appended to its parent's list, so
            // each group is created and linked exactly once.
            containers.put(currentPath, container);
            getContainerCollection(containerPath.getContainerPath(), containers).add(container);
        }
        return container.getElements();
    }

    private class DotQualifiedHierarchicalPath {

        final String hierarchicalPath;
        final String name;
        final String containerPathString;


        private DotQualifiedHierarchicalPath(String hierarchicalPath) {
            // Null is rejected; an empty path gives name '' and an empty container path.
            if (hierarchicalPath == null) {
                throw new IllegalArgumentException("Hierarchical name shouldn't be null");
            }
            this.hierarchicalPath = hierarchicalPath;
            // Splits at the last dot: 'a.b.c' gives name 'c' and container 'a.b'; a name without a
            // dot has container ''.
            int lastDelimiterIndex = hierarchicalPath.lastIndexOf(".");
            if (lastDelimiterIndex == -1) {
                name = hierarchicalPath;
                containerPathString = "";
            } else {
                name = hierarchicalPath.substring(lastDelimiterIndex + 1);
                containerPathString = hierarchicalPath.substring(0, lastDelimiterIndex);
            }
        }

        private String getName() {
            return name;
        }

        private String getContainerPathString() {
            return containerPathString;
        }

        private DotQualifiedHierarchicalPath getContainerPath() {
            return new DotQualifiedHierarchicalPath(containerPathString);
        }

        @Override
        public String toString() {
            return hierarchicalPath;
        }
    }

}
