/*
 * Hibernate search filter that keeps listed folders, and what lies below them, out of repository
 * search results. applyRestrictions combines the inherited URI list with a root path from
 * getCurrentRoot into one negated criterion.
 */
package com.brirenex.ji.search.filter;

import com.brirenex.jasperserver.api.common.domain.ExecutionContext;
import com.brirenex.jasperserver.api.metadata.user.domain.User;
import com.brirenex.jasperserver.api.search.SearchCriteria;
import com.brirenex.jasperserver.search.service.RepositorySearchCriteria;

import java.util.Collections;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.hibernate.criterion.Conjunction;
import org.hibernate.criterion.Disjunction;
import org.hibernate.criterion.Restrictions;
import org.springframework.security.core.context.SecurityContextHolder;

public class ExcludeFolderFilter extends com.brirenex.jasperserver.search.filter.ExcludeFolderFilter {

    private static final long serialVersionUID = 1L;
    private static final String BASE_ORGANIZATION = "/organizations";
    @SuppressWarnings("unused")
    private static final Log log = LogFactory.getLog(ExcludeFolderFilter.class);

    @Override
    public void applyRestrictions(String type, ExecutionContext context, SearchCriteria criteria) {
        String alias = criteria.getAlias("parent", "p");
        String rootOrgPath = getCurrentRoot(context);
        // The explicit super call reaches the inherited list. The override below would give an
        // empty list.
        List<String> baseAbsoluteUris = super.toListOfUrisToExclude(context, criteria);

        Disjunction endsWithOneOf = new Disjunction() {
            private static final long serialVersionUID = 1L;
        };
        Conjunction startsWith = new Conjunction();
        boolean useStartsWith = true;
        // At the base root, only exact and sub-tree matches are excluded. Under a narrower root,
        // the like pattern gets a trailing wildcard, so /organizations/%acme becomes
        // /organizations/%acme/%.
        if (rootOrgPath.equals(BASE_ORGANIZATION)) {
            useStartsWith = false;
        } else {
            if (rootOrgPath.endsWith("/")) {
                rootOrgPath += '%';
            } else {
                rootOrgPath += "/%";
            }
            startsWith.add(Restrictions.like(alias + ".URI", rootOrgPath ));
        }
        // When the list is empty, no restriction is added. For /temp, the global part matches
        // /temp and /temp/%. Under a narrower root, URIs below the root that end in /temp are
        // excluded as well.
        if (!baseAbsoluteUris.isEmpty()) {
            Disjunction globalURL = new Disjunction() {
                private static final long serialVersionUID = 1L;
            };
            for (String url : baseAbsoluteUris) {
                if (useStartsWith) {
                    endsWithOneOf.add(Restrictions.like(alias + ".URI", "%" + url));
                }
                globalURL.add(Restrictions.eq(alias + ".URI", url));
                globalURL.add(Restrictions.like(alias + ".URI", url.endsWith("/") ? url + "%" : url + "/" + "%"));
            }
            if (!useStartsWith) {
                criteria.add(Restrictions.not(globalURL));
            } else {
                startsWith.add(endsWithOneOf);
                criteria.add(Restrictions.not(Restrictions.or(startsWith, globalURL)));
            }
        }
    }

    /**
     * Takes the criteria's folder URI when that attribute is present, and otherwise the signed-in
     * user's tenant id. A null result maps to /organizations; any other value is placed after
     * /organizations/%, so tenant acme gives /organizations/%acme. A principal that is not a User
     * causes a ClassCastException.
     */
    private String getCurrentRoot(ExecutionContext context) {
        RepositorySearchCriteria repositorySearchCriteria =
                (RepositorySearchCriteria) getTypedAttribute(context, RepositorySearchCriteria.class);
        String currentRoot;
        if (repositorySearchCriteria != null) {
            currentRoot = repositorySearchCriteria.getFolderUri();
        } else {
            currentRoot = (SecurityContextHolder.getContext().getAuthentication() != null)?
                    ((User) SecurityContextHolder.getContext().getAuthentication().getPrincipal()).getTenantId() : null;
        }
        return currentRoot == null ? BASE_ORGANIZATION : BASE_ORGANIZATION + "/%" + currentRoot;
    }

    /**
     * Callers of this method get no exclusions; applyRestrictions bypasses it through super.
     */
    @Override
    public List<String> toListOfUrisToExclude(ExecutionContext context, SearchCriteria criteria) {
        return Collections.emptyList();
    }
}
