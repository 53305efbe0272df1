/*
 * Stand-in for com.brirenex.jasperserver.api.search.SearchCriteria,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.api.search;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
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
    private final String entityName;
    private final List<Criterion> restrictions = new ArrayList<Criterion>();
    private final List<Order> orders = new ArrayList<Order>();

    protected SearchCriteria(String entityName) {
        super(entityName);
        this.entityName = entityName;
    }

    public static SearchCriteria forClass(Class clazz) {
        return new SearchCriteria(clazz.getName());
    }

    @Override
    public SearchCriteria add(Criterion criterion) {
        super.add(criterion);
        restrictions.add(criterion);
        return this;
    }

    @Override
    public SearchCriteria addOrder(Order order) {
        super.addOrder(order);
        orders.add(order);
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

    /** The class name the criteria searches. */
    public String getEntityName() {
        return entityName;
    }

    /** The restrictions added, all of which a result must meet. */
    public List<Criterion> getRestrictions() {
        return restrictions;
    }

    public List<Order> getOrders() {
        return orders;
    }

    /** The projections added, or null when the criteria returns whole results. */
    public ProjectionList getProjections() {
        return projections;
    }

    /** The association path created under the alias, or null. */
    public String getAssociationPath(String alias) {
        for (Map.Entry<String, String> entry : aliases.entrySet()) {
            if (entry.getValue().equals(alias)) {
                return entry.getKey();
            }
        }
        return null;
    }
}
