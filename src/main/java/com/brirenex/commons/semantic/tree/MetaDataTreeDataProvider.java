/*
 * Builds a browsable tree from semantic metadata once, when the object is constructed, and answers
 * later lookups from that prebuilt tree. buildLevel walks the metadata recursively from the root
 * level, turning levels into "level" nodes and supported items into "item" leaf nodes, each
 * carrying a precomputed JSON string of its properties. The optional filter drops entities before
 * their nodes are built, and the optional validator flags invalid nodes. When a data source is
 * present, it prefixes node ids and URIs with its id. setFilter rebuilds the whole tree, and
 * getNode and getChildren only read the result.
 */
package com.brirenex.commons.semantic.tree;

import com.brirenex.commons.dataset.expr.ObjectType;
import com.brirenex.commons.semantic.PresentationDataSource;
import com.brirenex.commons.semantic.metaapi.MetaData;
import com.brirenex.commons.semantic.metaapi.MetaEntity;
import com.brirenex.commons.semantic.metaapi.MetaItem;
import com.brirenex.commons.semantic.metaapi.MetaLevel;
import com.brirenex.jasperserver.api.common.domain.ExecutionContext;
import com.brirenex.jasperserver.war.model.JSONObject;
import com.brirenex.jasperserver.war.model.TreeDataProvider;
import com.brirenex.jasperserver.war.model.TreeNode;
import com.brirenex.jasperserver.war.model.impl.TreeNodeImpl;

import java.io.Serializable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * 
 * Builds a tree that can be used on the UI for browsing the semantic metadata layer. It can also 
 * be filtered using a NodeFilter, which will exclude any entities from the source metadata that
 * the filter determines should be excluded.
 * 
 *
 */
public class MetaDataTreeDataProvider implements TreeDataProvider, Serializable {
		
	/**
	 * Node type strings passed to TreeNodeImpl for metadata levels and items respectively.
	 */
	public static final String LEVEL_TYPE = "level";
	public static final String ITEM_TYPE = "item";
	
	/**
	 * When non-null, its id prefixes node ids and URIs, and its identifiers are added to every
	 * node's extra JSON.
	 */
	protected PresentationDataSource ds;
	/**
	 * Replaced wholesale on construction and whenever setFilter rebuilds from metaData.
	 */
	protected TreeNode root;
	protected NodeFilter<MetaEntity> filter = null;
	protected NodeValidator<MetaEntity> validator = null;
	protected MetaData metaData;
	
	/**
	 * All four fields must be assigned before buildLevel runs, because buildLevel reads ds, filter
	 * and validator while building.
	 */
	public MetaDataTreeDataProvider(MetaData metaData, PresentationDataSource ds, NodeFilter<MetaEntity> filter, 
			NodeValidator<MetaEntity> validator) {
		
		this.ds = ds;
		this.filter =filter;
		this.metaData = metaData;
		this.validator = validator;

		if (this.metaData != null && metaData.getRootLevel() != null) {
			root = buildLevel(metaData.getRootLevel(), "/");
		} else {
			// Without metadata or a root level, the tree is a single empty root node at "/".
			root = new TreeNodeImpl(this, "root", "root", "level", "/", 1);
		}
	}

	public MetaDataTreeDataProvider(MetaData metaData, PresentationDataSource ds) {
		this(metaData, ds, null, null);
	}

	public NodeFilter<MetaEntity> getFilter() {
		return filter;
	}
	
	/**
	 * The tree is rebuilt at once so the new filter takes effect, and the existing validator is
	 * reused. If there is no metadata, the old root is kept.
	 */
	public void setFilter(NodeFilter<MetaEntity> filter) {
		this.filter = filter;
		if( metaData!= null && metaData.getRootLevel()!= null){
			root = buildLevel(metaData.getRootLevel(), "/");
		}		
	}
	
	public List getChildren(ExecutionContext executionContext, String parentUri, int depth) {
		TreeNode parent = getNode(executionContext, parentUri, depth);
		// Returns null when no node matches the URI; otherwise returns the node's live child list.
		return parent == null ? null : parent.getChildren();
	}
	
	public TreeNode getNode(ExecutionContext executionContext, String uri, int depth) {
		// The root is matched only by the exact string "/".
		if ("/".equals(uri)) {
			return root;
		}		
		String[] path = uri.split("/");
		TreeNode parent = root;
		// only the first path segment is matched against the root's children
		if (path.length > 0) {
			List children = parent.getChildren();
			if(children != null){
				Iterator iter = children.iterator();
				while (iter.hasNext()) {
					TreeNode child = (TreeNode) iter.next();
					if (child.getId().equals(path[0])) {
						parent = child;
						break;
					}
				}
			}			
		}
		// The final URI comparison makes a lookup return null both when no child matched (parent
		// is still root) and when the URI goes deeper than the matched top-level node.
		return parent.getUriString().equals(uri) ? parent : null;
	}
	
	
	/**
	 * Recursively builds the node for one level, adding its unfiltered sublevels first and then
	 * its items, so sublevel nodes always come before item nodes among the children. The caller
	 * supplies the URI; the root level gets "/". For example, with ds id "sales", sublevel
	 * "orders" gets "/sales.orders", and its item "amount" gets "/sales.orders/sales.amount".
	 */
	protected TreeNode buildLevel(MetaLevel level, String uri) {
		TreeNode node = null;
		// The ds prefix on the level's own id is applied only when the level has an item list,
		// even though child URIs always get the prefix when ds is set.
		if(level.getItems() != null && ds != null) {
			node = new TreeNodeImpl(this, ds.getId() +"." + level.getId(), level.getLabel(), LEVEL_TYPE, uri, createLevelPropExtra(level));
		} else {
			node = new TreeNodeImpl(this, level.getId(), level.getLabel(), LEVEL_TYPE, uri, createLevelPropExtra(level));
		}
		if (validator != null && !validator.isValid(level)) {
			validator.setInvalidState(node);
		}
		List items = level.getItems();
		// Avoids a double slash when children hang directly under the root "/".
		String parentUri = "/".equals(uri) ? uri : (uri + "/");
	
		Iterator iter;
		List subLevels = level.getSubLevels();
		if (subLevels != null) {
			for (iter = subLevels.iterator(); iter.hasNext();) {
				MetaLevel subLevel  = (MetaLevel)iter.next();
				// A filtered sublevel is skipped before recursion, so its whole subtree is never
				// built.
				if (filter == null || !filter.isFiltered(subLevel)) {
					TreeNode subLevelNode;
					if(ds != null) {
						subLevelNode = buildLevel(subLevel, parentUri + ds.getId() + "." + subLevel.getId());
					} else {
						subLevelNode = buildLevel(subLevel, parentUri + subLevel.getId());
					}
										
					// Children are appended to the list returned by getChildren, so that list must
					// be mutable.
					node.getChildren().add(subLevelNode);
				}
			}
		}
		if (items != null) {
			for (iter = items.iterator(); iter.hasNext();) {
				MetaItem item  = (MetaItem)iter.next();
				if ((filter == null || !filter.isFiltered(item))
						//items of unsupported types are never added to the tree
						&& !ObjectType.NOT_SUPPORTED.equals(item.getType())) {
					TreeNode itemNode;
					if(ds != null) {
						itemNode = new TreeNodeImpl(this, ds.getId() + "." + item.getId(), item.getLabel(), ITEM_TYPE, 
								parentUri + ds.getId() + "." + item.getId(), createPropExtra(item));	
					} else {
						itemNode = new TreeNodeImpl(this, item.getId(), item.getLabel(), ITEM_TYPE, 
								parentUri + item.getId(), createPropExtra(item));
					}
					// An invalid item also marks its immediate level invalid, but levels above it
					// are not marked.
					if (validator != null && !validator.isValid(item)) {
						validator.setInvalidState(itemNode);
						validator.setInvalidState(node);
					}
					
					node.getChildren().add(itemNode);
					
				}
			}
		}
		return node;
	}
	
	/**
	 * True when the built node has at least one child; the MetaLevel argument is not consulted.
	 */
	protected boolean isValuableLevel(TreeNode subLevelNode, MetaLevel subLevel) {
		return subLevelNode.getChildren().size() > 0;
	}
	
	/**
	 * pre-calculate string representation of properties.
	 */
	private JSONObject createPropExtra(final MetaItem item) {
		// Returns null when the item has no properties, so such items carry no extra JSON.
		final Map props = item.getProperties();
		if (props != null && !props.isEmpty()) {
			StringBuilder sb = new StringBuilder();
		
	        sb.append("{");
	        for (Iterator iter = props.keySet().iterator();iter.hasNext();) {
				String key = (String)iter.next();
				Object value = props.get(key);
				// Null values become the quoted string "null". Newlines become spaces and double
				// quotes are escaped so the value stays inside one JSON string.
				String valueStr = value == null ? "null" : value.toString().replace("\n", " ").replace("\"", "\\\"");
				sb.append("\"").append(key).append("\":\"").append(valueStr).append("\"");
				if (iter.hasNext()) {
					sb.append(",");
				}
			}	        
	        
	        if(ds != null) {
	        	// Each data source field starts with a comma; this is valid because the non-empty
	        	// check guarantees that the loop wrote at least one pair.
	        	sb.append(",\"").append("datasourceId").append("\":\"").append(ds.getId()).append("\"");
	        	sb.append(",\"").append("repoId").append("\":\"").append(ds.getIdFromUri()).append("\"");
	        	sb.append(",\"").append("originalId").append("\":\"").append(item.getId()).append("\"");
	        	sb.append(",\"").append("dataSource").append("\":\"").append(ds.getDesignId()).append("\"");
		        sb.append(",\"").append("table").append("\":\"").append(item.getParentLevel().getId()).append("\"");
		        // A label-based itemId is added only when the properties lack one; an existing
		        // itemId was already written by the loop.
		        if(item.getProperties().get("itemId")== null){
		        	sb.append(",\"").append("itemId").append("\":\"").append(item.getLabel()).append("\"");
		        }	
		        String dataSetType = (String)item.getProperties().get("dataSetType");
		        if (dataSetType != null) {
		        	// The value written here is the parent level's label, not the dataSetType
		        	// property, which the loop above has already emitted under the same key.
		        	sb.append(",\"").append("dataSetType").append("\":\"").append(item.getParentLevel().getLabel()).append("\"");
		        }
	        }
	        
	        sb.append("}");
	        final String json = sb.toString();

			// The JSON string is fixed at build time; later property changes are not reflected.
			return new JSONObject() {
				public String toJSONString() {
					return json;
				}
			};
		}
		return null;
	}
	
	/**
	 * pre-calculate string representation of properties.
	 */
	private JSONObject createLevelPropExtra(final MetaLevel level) {
		// Unlike the item version, this always returns an object: "{}" when there are no
		// properties and no data source.
		final Map props = level.getProperties();
		StringBuilder sb = new StringBuilder();
		sb.append("{");
		if (props != null) {
			for (Iterator iter = props.keySet().iterator();iter.hasNext();) {
				String key = (String)iter.next();
				Object value = props.get(key);		
				sb.append("\"").append(key).append("\":");
				if (value != null) {
					String str = value.toString().replace("\n", " ").replace("\"", "\\\"");
					sb.append("\"").append(str).append("\"");
				} else {
					// Null values are written as bare JSON null rather than the quoted "null" used
					// for items.
					sb.append("null");
				}
				
				if (iter.hasNext()) {
					sb.append(",");
				}
			}
		}
		if(ds != null) {
			// A comma is needed only if at least one property pair follows the opening brace, for
			// example not when props is null or empty.
			if(!sb.toString().equals("{")) {
				sb.append(",");
			}
			sb.append("\"").append("datasourceId").append("\":\"").append(ds.getId()).append("\"");
			sb.append(",\"").append("repoId").append("\":\"").append(ds.getIdFromUri()).append("\"");
        	sb.append(",\"").append("originalId").append("\":\"").append(level.getId()).append("\"");
        	sb.append(",\"").append("itemId").append("\":\"").append(level.getLabel()).append("\"");
        	
        	sb.append(",\"").append("dataSource").append("\":\"").append(ds.getDesignId()).append("\"");
	        sb.append(",\"").append("table").append("\":\"").append(level.getId()).append("\"");

	        if(level.getProperties() != null) {
	        	String isIsland = (String)level.getProperties().get("isIsland");
	        	if (isIsland != null) {
	        		sb.append(",\"").append("isIsland").append("\":\"").append(isIsland).append("\"");
	        	}
	        }
		}

        sb.append("}");
        final String json = sb.toString();
        
		return new JSONObject() {
			public String toJSONString() {
				return json;
			}
		};		
	}
}
