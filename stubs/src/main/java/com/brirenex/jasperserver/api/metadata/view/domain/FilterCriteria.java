/*
 * Stand-in for com.brirenex.jasperserver.api.metadata.view.domain.FilterCriteria,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.api.metadata.view.domain;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class FilterCriteria implements Serializable {

    private Class filterClass;
    private final List<FilterElement> filterElements = new ArrayList<FilterElement>();

    public static FilterCriteria createFilter() {
        return new FilterCriteria();
    }

    public static FilterCriteria createFilter(Class filterClass) {
        FilterCriteria criteria = new FilterCriteria();
        criteria.filterClass = filterClass;
        return criteria;
    }

    public Class getFilterClass() {
        return filterClass;
    }

    public List<FilterElement> getFilterElements() {
        return filterElements;
    }

    public void addFilterElement(FilterElement element) {
        filterElements.add(element);
    }

    public void addNegatedFilterElement(FilterElement element) {
        filterElements.add(new FilterElement(FilterElement.Type.NOT, null, element));
    }

    public FilterElementOr addOr() {
        FilterElementOr or = new FilterElementOr();
        filterElements.add(or);
        return or;
    }

    public FilterElementDisjunction addDisjunction() {
        FilterElementDisjunction disjunction = new FilterElementDisjunction();
        filterElements.add(disjunction);
        return disjunction;
    }

    public static FilterElement createPropertyEqualsFilter(String property, Object value) {
        return new FilterElement(FilterElement.Type.PROPERTY_EQUALS, property, value);
    }

    public static FilterElement createPropertyLikeFilter(String property, String pattern) {
        return new FilterElement(FilterElement.Type.PROPERTY_LIKE, property, pattern);
    }

    public static FilterElement createParentFolderFilter(String folderURI) {
        return new FilterElement(FilterElement.Type.PARENT_FOLDER, null, folderURI);
    }

    public static FilterElement createAncestorFolderFilter(String folderURI) {
        return new FilterElement(FilterElement.Type.ANCESTOR_FOLDER, null, folderURI);
    }

    public static FilterElement createResourceURIFilter(String uri) {
        return new FilterElement(FilterElement.Type.RESOURCE_URI, null, uri);
    }

    public static FilterElement createReferenceFilter(String property, Class referenceClass, String referenceURI) {
        return new FilterElement(FilterElement.Type.REFERENCE, property, new Object[] {referenceClass, referenceURI});
    }
}
