/*
 * Stand-in for com.brirenex.jasperserver.dto.resources.domain.DomainSchemaHelper,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.dto.resources.domain;

import java.util.List;

/**
 * Resolves dotted resource paths (for example "ds.public.orders.amount") against the resources of a client schema.
 * A path may pass through a join group's reference ("JoinTree_1.orders.amount"), which continues in the referenced
 * element.
 */
public class DomainSchemaHelper {

    /**
     * @return the element at the given path, or null when some part of the path is not found
     */
    public static SchemaElement findResourceElement(String resourcePath, List<ResourceElement> resources) {
        if (resourcePath == null || resourcePath.isEmpty() || resources == null) {
            return null;
        }
        String[] names = resourcePath.split("\\.");
        List<?> current = resources;
        SchemaElement found = null;
        for (int i = 0; i < names.length; i++) {
            if (current == null) {
                return null;
            }
            found = findByName(current, names[i]);
            if (found instanceof ReferenceElement && i < names.length - 1) {
                String referencePath = ((ReferenceElement) found).getReferencePath();
                found = resourcePath.equals(referencePath) ? null : findResourceElement(referencePath, resources);
            }
            if (found == null) {
                return null;
            }
            current = found instanceof GroupElement ? ((GroupElement<?, ?>) found).getElements() : null;
        }
        return found;
    }

    /**
     * The data island of a field is the group that holds it: the table, query, constants or join group. Inside a
     * join group the path goes on through a table reference, and the join group is the island.
     */
    public static String getDataIslandPathFromElement(PresentationSingleElement element, List<ResourceElement> resources) {
        String resourcePath = element.getResourcePath();
        if (resourcePath == null || resourcePath.isEmpty()) {
            return null;
        }
        String[] names = resourcePath.split("\\.");
        List<?> current = resources;
        StringBuilder islandPath = new StringBuilder();
        for (int i = 0; i < names.length && current != null; i++) {
            SchemaElement found = findByName(current, names[i]);
            if (found == null) {
                break;
            }
            if (!(found instanceof AbstractResourceGroupElement)) {
                return i > 0 ? islandPath.toString() : null;
            }
            if (i > 0) {
                islandPath.append('.');
            }
            islandPath.append(names[i]);
            current = ((AbstractResourceGroupElement<?>) found).getElements();
        }
        int lastDot = resourcePath.lastIndexOf('.');
        return lastDot > 0 ? resourcePath.substring(0, lastDot) : null;
    }

    /**
     * The island of a group is that of its first field outside the constants groups; a group holding constants
     * only belongs to the constants group of its first field.
     */
    public static String getDataIslandPathFromGroup(PresentationGroupElement group, List<ResourceElement> resources,
                                                    List<String> constantGroupNames) {
        String[] constantsIslandPath = new String[1];
        String islandPath = findIslandPath(group, resources, constantGroupNames, constantsIslandPath);
        return islandPath != null ? islandPath : constantsIslandPath[0];
    }

    private static String findIslandPath(PresentationGroupElement group, List<ResourceElement> resources,
                                         List<String> constantGroupNames, String[] constantsIslandPath) {
        if (group.getElements() == null) {
            return null;
        }
        for (PresentationElement element : group.getElements()) {
            String islandPath = null;
            if (element instanceof PresentationGroupElement) {
                islandPath = findIslandPath((PresentationGroupElement) element, resources, constantGroupNames, constantsIslandPath);
            } else if (element instanceof PresentationSingleElement && ((PresentationSingleElement) element).getResourcePath() != null) {
                String resourcePath = ((PresentationSingleElement) element).getResourcePath();
                if (constantGroupNames != null && constantGroupNames.contains(resourcePath.split("\\.")[0])) {
                    if (constantsIslandPath[0] == null) {
                        constantsIslandPath[0] = getDataIslandPathFromElement((PresentationSingleElement) element, resources);
                    }
                } else {
                    islandPath = getDataIslandPathFromElement((PresentationSingleElement) element, resources);
                }
            }
            if (islandPath != null) {
                return islandPath;
            }
        }
        return null;
    }

    private static SchemaElement findByName(List<?> elements, String name) {
        for (Object element : elements) {
            if (element instanceof SchemaElement && name.equals(((SchemaElement<?>) element).getName())) {
                return (SchemaElement) element;
            }
        }
        return null;
    }
}
