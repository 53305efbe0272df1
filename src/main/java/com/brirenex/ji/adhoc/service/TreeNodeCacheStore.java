package com.brirenex.ji.adhoc.service;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.brirenex.commons.datarator.QueryKey;
import com.brirenex.commons.dimengine.TreeNode;

/**
 * The tree nodes built for queries with date/time aggregates, kept under the query's key so that
 * the next run of the same query reuses them. The oldest entries go first once the store is full.
 */
public class TreeNodeCacheStore {

    private final Cache<QueryKey, TreeNode> treeNodes = CacheBuilder.newBuilder().maximumSize(100).build();

    /**
     * @return the node kept for the query, or null
     */
    public TreeNode getTreeNode(QueryKey key) {
        return treeNodes.getIfPresent(key);
    }

    /**
     * A null node drops what was kept for the query.
     */
    public void putTreeNode(QueryKey key, TreeNode treeNode) {
        if (treeNode == null) {
            removeTreeNode(key);
        } else {
            treeNodes.put(key, treeNode);
        }
    }

    public void removeTreeNode(QueryKey key) {
        treeNodes.invalidate(key);
    }
}
