/*
 * Stand-in for com.brirenex.jasperserver.search.filter.ExcludeFolderFilter,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.search.filter;

import com.brirenex.jasperserver.api.common.domain.ExecutionContext;
import com.brirenex.jasperserver.api.search.SearchCriteria;

import java.util.ArrayList;
import java.util.List;

import org.hibernate.criterion.Disjunction;
import org.hibernate.criterion.Restrictions;

/**
 * Keeps the configured folders, with everything below them, out of a search.
 */
public class ExcludeFolderFilter extends BaseSearchFilter {
    private static final long serialVersionUID = 1L;

    private List<String> excludeFolders;

    public List<String> getExcludeFolders() {
        return excludeFolders;
    }

    public void setExcludeFolders(List<String> excludeFolders) {
        this.excludeFolders = excludeFolders;
    }

    public void applyRestrictions(String type, ExecutionContext context, SearchCriteria criteria) {
        List<String> uris = toListOfUrisToExclude(context, criteria);
        if (uris.isEmpty()) {
            return;
        }
        String alias = criteria.getAlias("parent", "p");
        Disjunction excluded = Restrictions.disjunction();
        for (String uri : uris) {
            excluded.add(Restrictions.eq(alias + ".URI", uri));
            excluded.add(Restrictions.like(alias + ".URI", uri.endsWith("/") ? uri + "%" : uri + "/%"));
        }
        criteria.add(Restrictions.not(excluded));
    }

    /** The folder URIs to exclude. */
    public List<String> toListOfUrisToExclude(ExecutionContext context, SearchCriteria criteria) {
        return excludeFolders != null ? new ArrayList<String>(excludeFolders) : new ArrayList<String>();
    }
}
