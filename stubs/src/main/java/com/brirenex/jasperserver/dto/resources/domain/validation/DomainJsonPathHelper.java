/*
 * Stand-in for com.brirenex.jasperserver.dto.resources.domain.validation.DomainJsonPathHelper,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.dto.resources.domain.validation;

import com.brirenex.jasperserver.dto.resources.domain.ClientDomain;
import com.brirenex.jasperserver.dto.resources.domain.GroupElement;
import com.brirenex.jasperserver.dto.resources.domain.PresentationGroupElement;
import com.brirenex.jasperserver.dto.resources.domain.SchemaElement;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Turns a validation property path of a domain, such as "schema.resources[0].elements[2].name", into the dotted
 * names of the schema elements it passes through.
 */
public class DomainJsonPathHelper {
    private static final Pattern INDEX = Pattern.compile("\\[(\\d+)\\]");

    /** Path "schema.resources[0].elements[2]..." gives the names of those elements joined by dots. */
    public static String getResourcePath(ClientDomain domain, String propertyPath) {
        List<?> roots = domain == null || domain.getSchema() == null ? null : domain.getSchema().getResources();
        return join(walk(roots, indexes(propertyPath)));
    }

    /**
     * Path "schema.presentation[0].elements[1]..." gives the data island (first index) and the dotted names of the
     * elements below it.
     */
    public static PresentationPath getPresentationPath(ClientDomain domain, String propertyPath) {
        List<?> roots = domain == null || domain.getSchema() == null ? null : domain.getSchema().getPresentation();
        List<String> names = walk(roots, indexes(propertyPath));
        return new PresentationPath(names.isEmpty() ? null : names.get(0),
                names.size() < 2 ? null : join(names.subList(1, names.size())));
    }

    private static List<Integer> indexes(String propertyPath) {
        List<Integer> result = new ArrayList<Integer>();
        if (propertyPath != null) {
            Matcher matcher = INDEX.matcher(propertyPath);
            while (matcher.find()) {
                result.add(Integer.valueOf(matcher.group(1)));
            }
        }
        return result;
    }

    private static List<String> walk(List<?> elements, List<Integer> indexes) {
        List<String> names = new ArrayList<String>();
        for (Integer index : indexes) {
            if (elements == null || index >= elements.size() || !(elements.get(index) instanceof SchemaElement)) {
                break;
            }
            SchemaElement<?> element = (SchemaElement<?>) elements.get(index);
            names.add(element.getName());
            if (element instanceof GroupElement) {
                elements = ((GroupElement<?, ?>) element).getElements();
            } else if (element instanceof PresentationGroupElement) {
                elements = ((PresentationGroupElement) element).getElements();
            } else {
                elements = null;
            }
        }
        return names;
    }

    private static String join(List<String> names) {
        return names.isEmpty() ? null : String.join(".", names);
    }

    public static class PresentationPath {
        private final String dataIslandName;
        private final String hierarchicalName;

        public PresentationPath(String dataIslandName, String hierarchicalName) {
            this.dataIslandName = dataIslandName;
            this.hierarchicalName = hierarchicalName;
        }

        public String getDataIslandName() {
            return dataIslandName;
        }

        public String getHierarchicalName() {
            return hierarchicalName;
        }
    }
}
