/*
 * Text search filter that also finds reports through their matching child resources. getIds
 * queries each child type mapped to the searched type and returns pairs of child id and report id.
 * applyRestrictions then lets in reports whose children match even when the report text does not,
 * and leaves out the matching child rows. setInReportChildrenSearchMap must be called before
 * applyRestrictions, since the map is iterated there.
 */
package com.brirenex.ji.search.filter;

import com.brirenex.jasperserver.api.common.domain.ExecutionContext;
import com.brirenex.jasperserver.api.metadata.common.service.ResourceFactory;
import com.brirenex.jasperserver.api.metadata.common.service.impl.hibernate.util.ResourceCriterionUtils;
import com.brirenex.jasperserver.api.search.SearchCriteria;
import com.brirenex.jasperserver.core.util.DBUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections.CollectionUtils;
import org.hibernate.criterion.Criterion;
import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Restrictions;

public class TextFilter extends com.brirenex.jasperserver.search.filter.TextFilter {

    private Map<String, Set<String>> inReportChildrenSearchMap;
    private ResourceFactory persistentClassMappings;

    @Override
    public void applyRestrictions(String type, ExecutionContext context, SearchCriteria criteria) {
        String text = getText(context);
        List ids = getIds(type, text);
        List<Long> childrenIds = extractChildrenIds(ids);
        List<Long> reportIds = extractReportIds(ids);
        Criterion textCriterion = ResourceCriterionUtils.getTextCriterion(text);
        // Example: a child query returning the pair [5, 12] gives (id in [12] or text match) and
        // not id in [5]. When no child matched, plain text matching applies, and a null text
        // criterion adds nothing.
        if (!ids.isEmpty()) {
            if (textCriterion != null) {
                criteria.add(Restrictions.or(
                        DBUtil.getBoundedInCriterion("id", reportIds), textCriterion));
            }
            if (CollectionUtils.isNotEmpty(childrenIds)) {
                criteria.add(Restrictions.not(DBUtil.getBoundedInCriterion("id", childrenIds)));
            }
        } else {
            if (textCriterion != null) {
                criteria.add(textCriterion);
            }
        }
    }

    private List getIds(String type, String text) {
        List reportIds = new ArrayList();
        // Only the entry whose key equals the searched type contributes. Each of its child types
        // is queried through its implementation class.
        for (Map.Entry<String, Set<String>> entry : inReportChildrenSearchMap.entrySet()) {
            String resourceType = entry.getKey();
            if (resourceType.equals(type)) {
                for (String childType : entry.getValue()) {
                    SearchCriteria childCriteria = SearchCriteria.forClass(
                            persistentClassMappings.getImplementationClass(childType));
                    Criterion criterion = ResourceCriterionUtils.getTextCriterion(text);
                    if (criterion != null) {
                        childCriteria.add(criterion);
                    }
                    String alias = childCriteria.getAlias("report", "r");
                    // The extract methods read each row as an array with the child id at index 0
                    // and the report id at index 1, in the order of these two projections.
                    childCriteria.addProjection(Projections.id());
                    childCriteria.addProjection(Projections.property(alias + '.' + "id"));
                    List idList = getHibernateTemplate().findByCriteria(childCriteria);
                    reportIds.addAll(idList);
                }
            }
        }
        return reportIds;
    }

    private List<Long> extractChildrenIds(List allIds) {
        return extractIdsByIndex(allIds, 0);
    }

    private List<Long> extractReportIds(List allIds) {
        return extractIdsByIndex(allIds, 1);
    }

    /**
     * A null list gives an empty result. Each row must be an Object[] with a Long at the index, or
     * the casts throw ClassCastException.
     */
    private List<Long> extractIdsByIndex(List allIds, int index) {
        List<Long> idList = new ArrayList<Long>();
        if (allIds != null) {
            for (Object result : allIds) {
                Object[] values = (Object[]) result;
                idList.add((Long) values[index]);
            }
        }
        return idList;
    }

    public void setInReportChildrenSearchMap(Map<String, Set<String>> inReportChildrenSearchMap) {
        this.inReportChildrenSearchMap = inReportChildrenSearchMap;
    }

    public void setPersistentClassMappings(ResourceFactory persistentClassMappings) {
        this.persistentClassMappings = persistentClassMappings;
    }
}
