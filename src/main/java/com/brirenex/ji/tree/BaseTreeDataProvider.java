package com.brirenex.ji.tree;

import com.brirenex.jasperserver.api.JSException;
import com.brirenex.jasperserver.api.common.domain.ExecutionContext;
import com.brirenex.jasperserver.api.metadata.common.domain.Folder;
import com.brirenex.jasperserver.api.metadata.common.service.RepositoryService;
import com.brirenex.jasperserver.war.model.JSONObject;
import com.brirenex.jasperserver.war.model.TreeDataProvider;
import com.brirenex.jasperserver.war.model.TreeNode;
import com.brirenex.jasperserver.war.model.impl.TreeNodeImpl;

import java.io.Serializable;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;

/**
 * Base of the tree data providers that hold their whole tree in memory. Subclasses build the tree
 * under root (URI "/"); nodes are found by their URI string.
 */
public abstract class BaseTreeDataProvider implements TreeDataProvider, Serializable {

	protected TreeNode root;

	/**
	 * Returns a copy of the node with the given URI, cut to depth levels of children, or null when
	 * the tree has no such node.
	 */
	public TreeNode getNode(ExecutionContext executionContext, String uri, int depth) {
		return cutNodeHierarchyToGivenDepth(findNode(root, uri), depth);
	}

	/**
	 * Returns the children of the node with the given URI, each cut to depth levels, or null when
	 * the tree has no such node.
	 */
	public List getChildren(ExecutionContext executionContext, String parentUri, int depth) {
		TreeNode node = getNode(executionContext, parentUri, depth + 1);
		return node == null ? null : node.getChildren();
	}

	/**
	 * Returns a copy of node cut to depth levels. Depth 0 gives the node alone.
	 */
	protected TreeNode cutNodeHierarchyToGivenDepth(TreeNode node, int depth) {
		if (node == null) {
			return null;
		}
		TreeNode retNode = node.clone(false);
		retNode.getChildren().clear();
		if (depth > 0 && node.getChildren() != null) {
			Iterator iter = node.getChildren().iterator();
			while (iter.hasNext()) {
				retNode.getChildren().add(cutNodeHierarchyToGivenDepth((TreeNode) iter.next(), depth - 1));
			}
		}
		return retNode;
	}

	/**
	 * Returns the node of the folder that holds the resource with the given URI. Missing folder
	 * nodes on the way down from root are created from the repository folders.
	 */
	protected TreeNode getParentFolderNode(RepositoryService repositoryService, String uri) {
		TreeNode parent = root;
		int slash = uri.lastIndexOf('/');
		if (slash <= 0) {
			return parent;
		}
		String[] names = uri.substring(1, slash).split("/");
		StringBuilder folderUri = new StringBuilder();
		for (int i = 0; i < names.length; i++) {
			folderUri.append('/').append(names[i]);
			TreeNode child = findChild(parent, folderUri.toString());
			if (child == null) {
				Folder folder = repositoryService.getFolder(null, folderUri.toString());
				if (folder != null) {
					child = new TreeNodeImpl(this, folder.getName(), folder.getLabel(), folder.getResourceType(), folder.getURIString(), 1);
				} else {
					child = new TreeNodeImpl(this, names[i], names[i], Folder.class.getName(), folderUri.toString(), 1);
				}
				parent.getChildren().add(child);
			}
			parent = child;
		}
		return parent;
	}

	/**
	 * Searches the subtree of node, node included, for the node with the given URI.
	 */
	protected TreeNode findNode(TreeNode node, String uri) {
		if (node == null || uri == null) {
			return null;
		}
		if (uri.equals(node.getUriString())) {
			return node;
		}
		if (node.getChildren() != null) {
			for (TreeNode child : node.getChildren()) {
				TreeNode found = findNode(child, uri);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	private TreeNode findChild(TreeNode parent, String uri) {
		if (parent.getChildren() != null) {
			for (TreeNode child : parent.getChildren()) {
				if (uri.equals(child.getUriString())) {
					return child;
				}
			}
		}
		return null;
	}

	/**
	 * Extra node properties: the resource description, the node's kind and what created it.
	 */
	protected JSONObject newExtra(String description, String type, String creator) {
		final org.json.JSONObject json = new org.json.JSONObject();
		try {
			json.put("desc", description == null ? "" : description);
			json.put("type", type);
			json.put("creator", creator);
		} catch (JSONException e) {
			throw new JSException(e);
		}
		return new JSONObject() {
			public String toJSONString() {
				return json.toString();
			}
		};
	}
}
