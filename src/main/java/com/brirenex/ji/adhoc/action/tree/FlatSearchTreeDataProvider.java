/*
 * Answers tree node lookups; a URI with a "?q=" query at the root goes to a subclass's flat
 * search, while any other URI uses the inherited lookup.
 */
package com.brirenex.ji.adhoc.action.tree;

import com.brirenex.ji.tree.BaseTreeDataProvider;
import com.brirenex.jasperserver.api.common.domain.ExecutionContext;
import com.brirenex.jasperserver.war.model.TreeNode;

public abstract class FlatSearchTreeDataProvider extends BaseTreeDataProvider {

    public TreeNode getNode(ExecutionContext executionContext, String uri, int depth) {
        String queryUriParam = "?q=";
        // Splits at the first "?q=", so "/?q=Sales" gives the query "Sales" and the URI "/".
        int queryPos = uri.indexOf(queryUriParam);
        if (queryPos < 0) {
            return super.getNode(executionContext, uri, depth);
        }
        String query = uri.substring(queryPos + queryUriParam.length());
        uri = uri.substring(0, queryPos);
        // A query under any path other than the root returns null.
        if (!"/".equals(uri)) {
            return null;
        }
        return flatNodeSearch(query.toLowerCase());
    }
    
    /**
     * Receives the query already lowercased; the requested depth is not passed on.
     */
    protected abstract TreeNode flatNodeSearch(String query);

}
