package com.brirenex.commons.semantic.tree;

import com.brirenex.commons.semantic.PresentationDataSource;
import com.brirenex.commons.semantic.metaapi.MetaData;
import com.brirenex.commons.semantic.metaapi.MetaEntity;
import com.brirenex.commons.semantic.metaapi.MetaLevel;
import com.brirenex.commons.semantic.metaapi.impl.jdbc.JdbcMetaTableImpl;
import com.brirenex.jasperserver.api.common.domain.ExecutionContext;
import com.brirenex.jasperserver.war.model.TreeNode;

import java.io.Serializable;
import java.util.Iterator;
import java.util.List;

/**
 * JDBC tree where tables are loaded lazily, only when a node under them is requested.
 */
public class JdbcMetaDataTreeDataProvider  extends MetaDataTreeDataProvider implements Serializable {

	public JdbcMetaDataTreeDataProvider(MetaData metaData,
			PresentationDataSource ds, NodeFilter<MetaEntity> filter,
			NodeValidator<MetaEntity> validator) {
		super(metaData, ds, filter, validator);
	}

	public JdbcMetaDataTreeDataProvider(MetaData metaData,
			PresentationDataSource ds) {
		super(metaData, ds);
	}

    @Override
    public TreeNode getNode(ExecutionContext executionContext, String uri, int depth) {
        // handle top level (root)
        if ("/".equals(uri)) {
        	// fill the level up to the requested depth
        	if (depth > 1) {
        		List children = root.getChildren();
                if (children != null) {
                    for(Iterator chIter = children.iterator(); chIter.hasNext(); ) {
                    	TreeNode ch = (TreeNode)chIter.next();
                    	// Only unfilled children are fetched at depth 1, so "/" with depth > 1
                    	// returns at most two levels.
                    	if (ch.getChildren().isEmpty()) {                        	
                            TreeNode chTmp = getNode(executionContext, ch.getUriString(), 1);
                            ch.getChildren().addAll(chTmp.getChildren());
                        }
                    }
                }
        	}
            return root;
        }

        // find element at given uri by analyzing it and descending the tree
        // local root is there - go to the child (tables in case of jdbc connection)
        TreeNode parent = root, child;
        List children = parent.getChildren();
        if (children != null) {
        	String childUri;
            for(Iterator iter = children.iterator(); iter.hasNext(); ) {
                child = (TreeNode)iter.next();
                childUri = child.getUriString();
                if (childUri.equals(uri)) {
                    parent = child;
                    break;
                } else if (uri.startsWith(childUri + "/")) {
                    // a column under this table: build the table level and look up the column in it
                    TreeNode tableNode = getNode(executionContext, childUri, 1);
                    if (tableNode != null && tableNode.getChildren() != null) {
                        for (Iterator colIter = tableNode.getChildren().iterator(); colIter.hasNext(); ) {
                            TreeNode col = (TreeNode)colIter.next();
                            if (uri.equals(col.getUriString())) {
                                return col;
                            }
                        }
                    }
                    return null;
                }
            }
        }
        // it can be the case that "parent" = root. We need to go deeper (in JDBC columns)
        // check if the path uri belongs to corresponding
        if(parent.getUriString().equals(uri)) {
        	// Children already built are returned without reloading the table.
        	if (parent.getChildren() != null && !parent.getChildren().isEmpty())
        		return parent;
        	else { // here we call buildLevel
        		// parent.getId() may return a fully qualified id, so match on the suffix too
        		String tableId = parent.getId();
        		List tables = metaData.getRootLevel().getSubLevels(); // List of JdbcMetaTableImpl-s at root
        		Iterator iter = tables.iterator();
        		JdbcMetaTableImpl table;
        		while (iter.hasNext()) {
        			table = (JdbcMetaTableImpl)iter.next();
        			// Suffix match: node id "schema.orders" matches table id "orders".
        			if (table.getId().equals(tableId) || tableId.endsWith("." + table.getId())) {
        				// load the table info first
        				table.load();
        				TreeNode newParent = buildLevel(table, uri);
                        return newParent;
        			}
        		}
        	}
        }
        // Reached when no root child matches the uri or no table matches the id.
        return null;
    }

	@Override
	protected boolean isValuableLevel(TreeNode subLevelNode,
			MetaLevel subLevel) {
        // unloaded jdbc tables count as valuable without being loaded
		if (!(subLevel instanceof JdbcMetaTableImpl)) {
			return super.isValuableLevel(subLevelNode, subLevel);
		}
        // Unloaded tables count as valuable, so they stay in the tree before their columns are
        // known. Loaded tables follow the base rule.
        return !(((JdbcMetaTableImpl)subLevel).isLoaded()) ||
                super.isValuableLevel(subLevelNode, subLevel);
	}


}
