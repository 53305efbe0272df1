/*
 * Stand-in for the host server's factory of repository search criteria (com.brirenex.jasperserver), the bean
 * the search beans take as their SearchCriteriaFactory.
 */
package com.brirenex.jasperserver.api.search.impl;

import com.brirenex.jasperserver.api.JSException;
import com.brirenex.jasperserver.api.common.domain.ExecutionContext;
import com.brirenex.jasperserver.api.metadata.common.domain.Resource;
import com.brirenex.jasperserver.api.search.SearchCriteria;
import com.brirenex.jasperserver.api.search.SearchCriteriaFactory;
import com.brirenex.jasperserver.api.search.SearchFilter;

import java.util.List;

/**
 * Makes criteria over one resource type (all resources by default) and lets each filter restrict them, with
 * the type name as the filter's type.
 */
public class ResourceSearchCriteriaFactory implements SearchCriteriaFactory {

    private String type = Resource.class.getName();

    public void setType(String type) {
        this.type = type;
    }

    public SearchCriteriaFactory newFactory(String type) {
        ResourceSearchCriteriaFactory factory = new ResourceSearchCriteriaFactory();
        factory.setType(type);
        return factory;
    }

    public SearchCriteria create(ExecutionContext context, List<SearchFilter> filters) {
        SearchCriteria criteria;
        try {
            criteria = SearchCriteria.forClass(Class.forName(type));
        } catch (ClassNotFoundException e) {
            throw new JSException("jsexception.search.unknown.type", new Object[] {type});
        }
        if (filters != null) {
            for (SearchFilter filter : filters) {
                filter.applyRestrictions(type, context, criteria);
            }
        }
        return criteria;
    }
}
