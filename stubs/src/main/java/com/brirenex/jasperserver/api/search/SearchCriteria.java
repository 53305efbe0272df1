/*
 * Stand-in for com.brirenex.jasperserver.api.search.SearchCriteria,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.api.search;

import java.util.HashMap;
import java.util.Map;

import org.hibernate.criterion.Criterion;
import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Projection;
import org.hibernate.criterion.ProjectionList;
import org.hibernate.criterion.Projections;

/**
 * A detached Hibernate criteria that remembers its association aliases and adds projections one
 * by one.
 */
public class SearchCriteria extends DetachedCriteria {

    private final Map<String, String> aliases = new HashMap<String, String>();
    private ProjectionList projections;

    protected SearchCriteria(String entityName) {
        super(entityName);
    }

    public static SearchCriteria forClass(Class clazz) {
        return new SearchCriteria(clazz.getName());
    }

    @Override
    public SearchCriteria add(Criterion criterion) {
        super.add(criterion);
        return this;
    }

    @Override
    public SearchCriteria addOrder(Order order) {
        super.addOrder(order);
        return this;
    }

    @Override
    public SearchCriteria createAlias(String associationPath, String alias) {
        super.createAlias(associationPath, alias);
        aliases.put(associationPath, alias);
        return this;
    }

    /**
     * The alias of the association, created under the given alias on first use.
     */
    public String getAlias(String associationPath, String alias) {
        String existing = aliases.get(associationPath);
        if (existing == null) {
            createAlias(associationPath, alias);
            existing = alias;
        }
        return existing;
    }

    public SearchCriteria addProjection(Projection projection) {
        if (projections == null) {
            projections = Projections.projectionList();
        }
        projections.add(projection);
        setProjection(projections);
        return this;
    }
}
