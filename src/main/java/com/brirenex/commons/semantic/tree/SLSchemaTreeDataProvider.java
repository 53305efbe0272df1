/*
 * Builds UI tree nodes from a list of presentation objects (items and item groups) and answers
 * getNode and getChildren requests by URI path. A "/" request creates a synthetic root and expands
 * the whole root list to the requested depth. Any other URI is resolved by matching ids segment by
 * segment through nested groups, and the result is then expanded below that node. Each node
 * carries a JSON extra property built by Extra. A node may be filtered out, fall back to its id as
 * label, turn red through the invalid map, and be sorted recursively when a comparator is set.
 * Labels and tooltips come from the label resolver when one is set, otherwise from the object
 * itself.
 */
package com.brirenex.commons.semantic.tree;

import com.brirenex.commons.semantic.Item;
import com.brirenex.commons.semantic.ItemGroup;
import com.brirenex.commons.semantic.PresentationObject;
import com.brirenex.commons.semantic.SchemaLabelResolver;
import com.brirenex.jasperserver.api.common.domain.ExecutionContext;
import com.brirenex.jasperserver.war.model.TreeDataProvider;
import com.brirenex.jasperserver.war.model.TreeNode;
import com.brirenex.jasperserver.war.model.impl.TreeNodeImpl;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.log4j.Logger;
import org.json.JSONObject;

public class SLSchemaTreeDataProvider 
       implements TreeDataProvider, Serializable {

  public static final String ITEM_GROUP_TYPE = "ItemGroupType";
  public static final String ITEM_TYPE = "ItemType";
  
  public static final Logger log = Logger.getLogger(SLSchemaTreeDataProvider.class);
  public static enum Component {QUERY_BUILDER, DOMAIN_DESIGNER}
  
  
  
  /**
   * Top-level presentation objects; when null, getNode returns null for every URI, including "/".
   */
  private List rootList;
  /**
   * Keyed by presentation object id. A present key turns the node red and adds isInvalid to its
   * JSON; a non-empty value replaces the node's tooltip.
   */
  private Map invalidPresentationObjectsMap;
  protected SchemaLabelResolver labelResolver;
  private Comparator<TreeNode> sorter;
  /**
   * Only DOMAIN_DESIGNER changes output: nodes whose label is empty are shown in italics.
   */
  private Component component =  Component.QUERY_BUILDER;
  private NodeFilter filter = null;
  /**
   * Compared by exact equality with each object's resource id; a match adds isConstant to the
   * extra JSON.
   */
  private Set<String> constantResourceIds;
  /**
   * Keys are matched as suffixes of the resource id; the first matching key in the map's iteration
   * order supplies the JavaType value.
   */
  private Map<String, String> javaTypesMap; //may be null 
  
  /**
   * When true, processFolder passes each child's 1-based position to TreeNodeImpl instead of 1.
   * Filtered or unknown objects use no position: for [a, filtered b, c], a gets 1 and c gets 2.
   */
  private boolean useListPositionForOrder = false;



  /*
   * Extra data
   */
  class Extra implements com.brirenex.jasperserver.war.model.JSONObject {
    private String json;
    /**
     * Builds the JSON text once, here. itemId is written first with no leading comma, and every
     * later non-null attribute is prefixed with a comma; null values are left out. Example: id
     * "a", label "x", all else null, type null gives {"itemId":"a","label":"x"}.
     */
    Extra(String type, PresentationObject po) {
      
      StringBuffer sb = new StringBuffer();
      sb.append("{");
      addAttr(sb, false, "itemId", po.getId());
      addAttr(sb, "label", po.getLabel());
      addAttr(sb, "descr", po.getDescription());
      addAttr(sb, "labelId", po.getLabelId());
      addAttr(sb, "descrId", po.getDescriptionId());
      addAttr(sb, "resourceId", po.getResourceId());
      if (po instanceof Item) {
        Item item = (Item)po;
        addAttr(sb, "dimensionOrMeasure", item.getDimensionOrMeasure());
        addAttr(sb, "defaultMask", item.getDefaultMask());
        addAttr(sb, "defaultAgg", item.getDefaultAgg());
      }
      addAttr(sb, "dataType", type);
      // isConstant is written at most once, because the loop stops at the first equal id.
      if (constantResourceIds != null) {
        for(String s : constantResourceIds) {
          if (po.getResourceId().equals(s)) {
            addAttr(sb, "isConstant"  , Boolean.TRUE.toString());
            break;
          }
        }
      }
      
      if (javaTypesMap != null) {
        for(String s : javaTypesMap.keySet()) {
          if (po.getResourceId().endsWith(s)) {
            addAttr(sb, "JavaType", javaTypesMap.get(s));
            break;
          }
        }
      }
      
      sb.append("}");
      json = sb.toString();
    }
    
    
    //Handles escaping
    private StringBuffer addAttr(StringBuffer sb, String attr, String value) {
      return addAttr(sb, true, attr, value);
    }
    
    /**
     * Only the value is escaped; the attribute name is written as given. A null value returns the
     * buffer unchanged, so no comma or key is written.
     */
    private StringBuffer addAttr(StringBuffer sb, boolean firstPostIsComma, String attr, String value) {
      if (value == null) {
        return sb;
      }
      if (firstPostIsComma == true) {
        sb.append(',');
      }
      String escapedVal = escapeString(value);
      sb.append('"').append(attr).append("\":\"").append(escapedVal).append('"');
      return sb;
    }
   
    /**
     * Returns the fixed text. checkIfInvalid replaces the whole extra property rather than
     * changing this string.
     */
    public String toJSONString() {
      return json;
    }
    
  }


  /**
   * Every other constructor chains to this one. Fields they do not set keep their defaults:
   * QUERY_BUILDER, no filter, no sorter, no invalid map, and list-position ordering off.
   */
  public SLSchemaTreeDataProvider(List rootList, SchemaLabelResolver labelResolver) {
    this.rootList = rootList;
    this.labelResolver = labelResolver;
  }

  public SLSchemaTreeDataProvider(List rootList, SchemaLabelResolver labelResolver, Set<String> constantResourceIds) {
    this(rootList, labelResolver);
    this.constantResourceIds = constantResourceIds;
  }

  public SLSchemaTreeDataProvider(List rootList, SchemaLabelResolver labelResolver, Set<String> constantResourceIds, Map<String, String> javaTypesMap) {
    this(rootList, labelResolver, constantResourceIds);
    this.javaTypesMap = javaTypesMap;
  }

  
  
  public SLSchemaTreeDataProvider(List rootList, SchemaLabelResolver labelResolver, Component component) {
    this(rootList, labelResolver);
    this.component = component;
  }

  
  public SLSchemaTreeDataProvider(List rootList, SchemaLabelResolver labelResolver, NodeFilter filter) {
    this(rootList, labelResolver);
    this.filter = filter;
  }
  
  public SLSchemaTreeDataProvider(List rootList, SchemaLabelResolver labelResolver, NodeFilter filter, Set<String> constantsResoruceIds) {
    this(rootList, labelResolver, constantsResoruceIds);
    this.filter = filter;
  }
  

  
  public SLSchemaTreeDataProvider(List rootList, Map invalidPresentationObjectsMap, SchemaLabelResolver labelResolver) {
    this(rootList, labelResolver);
    this.invalidPresentationObjectsMap = invalidPresentationObjectsMap;
  }

  
  public SLSchemaTreeDataProvider(List rootList, SchemaLabelResolver labelResolver, Comparator<TreeNode> sorter) {
    this(rootList, labelResolver );
    this.sorter = sorter;
  }
  
  public SLSchemaTreeDataProvider(List rootList, Map invalidPresentationObjectsMap, SchemaLabelResolver labelResolver, Comparator<TreeNode> sorter) {
    this(rootList, invalidPresentationObjectsMap, labelResolver);
    this.sorter = sorter;
  }
  
  public SLSchemaTreeDataProvider(List rootList, Map invalidPresentationObjectsMap, SchemaLabelResolver labelResolver, Comparator<TreeNode> sorter, Component component) {
    this(rootList, invalidPresentationObjectsMap, labelResolver, sorter);
    this.component = component;
  }
  
  
  
  
  public List getRoot() {
    return rootList;
  }
  
  public void setUseListPositionForOrder(boolean val) {
    this.useListPositionForOrder = val;
  }
  
  public void setLabelResolver(SchemaLabelResolver labelResolver) {
    this.labelResolver = labelResolver;
  }
  
  
  public NodeFilter getFilter() {
    return filter;
  }

  public void setFilter(NodeFilter filter) {
    this.filter = filter;
  }



  /**
   * Requests one extra level so the returned node's children are filled in. Returns null when the
   * URI is unknown or filtered.
   */
  public List getChildren(ExecutionContext executionContext, String uri, int depth) {
    TreeNode node = getNode(executionContext, uri, depth + 1);
    if (node != null) {
      return node.getChildren();
    }
    return null;
  }
  
  /**
   * depth counts the levels expanded below the requested node. Item nodes never get children.
   */
  public TreeNode getNode(ExecutionContext executionContext, String uriString, int depth) {
    
    if (rootList == null) { return null;  };
    TreeNode node;
    
    // The synthetic root gets id and label "Root" and the group type, so sortChilds descends into
    // it.
    if ("/".equals(uriString) ) {
      //this is the root of the whole schema
      //synthiesize a root node
      node = new TreeNodeImpl(this, "Root", "Root", ITEM_GROUP_TYPE, "/", 1);
      // The root expands one level more than other nodes. At depth 0 it still lists the top-level
      // objects, because processFolder receives 1, while a non-root node at depth 0 gets no
      // children.
      processFolder(node, rootList, depth+1);
      if (sorter != null) {
        sortChilds(node.getChildren());
      }
      return node;
    } else {
      //find the Item or ItemGroup
      PresentationObject po = findNode(uriString);
      
      // A filtered object is treated the same as a missing one.
      if (po == null || (filter != null && filter.isFiltered(po))) {
        return null;
      }
      
      String type = po instanceof ItemGroup ? ITEM_GROUP_TYPE : ITEM_TYPE;
      String label = resolveLabel(po);
      
      // Unlike in processFolder, the tooltip here is passed through JavaScript escaping.
      String tooltip = (labelResolver == null) ? escapeString(po.getDescription()) : escapeString(labelResolver.getPresentationObjectDescription(po ));
      
      boolean missingLabel = label == null || label.length() == 0;
      String fontStyle = null;
      if (missingLabel) {
        label = po.getId();
        if (component.equals(Component.DOMAIN_DESIGNER))
          fontStyle = "italic";
      }      
      
      tooltip = tooltip == null ? "" : tooltip;
      
      // Stays "?" for groups, so a group fetched directly gets dataType "?". Groups built in
      // processFolder pass null and get no dataType.
      String extraType = "?";
      // Identity comparison holds because type is always assigned one of the two constants above.
      if (type == ITEM_TYPE) {
        extraType = ((Item)po).getObjectType();
        log.debug("Type for " + po.getId() + ": " + extraType);
      } 
      
      if (type == ITEM_GROUP_TYPE) {
        node = new TreeNodeImpl(this, po.getId(), label, type, uriString, 1, new Extra(extraType, po));
      } else {
        node = new TreeNodeImpl(this, po.getId(), label, type, uriString, new Extra(extraType, po));
      }
      
      
      if (tooltip != null) node.setTooltip(tooltip);
      if (fontStyle != null) node.setFontStyle(fontStyle);
      
      // Runs after the tooltip is set, so a non-empty message from the invalid map overrides it.
      checkIfInvalid(node, po);
      
      if (depth > 0) {
        if (type == ITEM_GROUP_TYPE) {
          List items = ((ItemGroup)po).getChildren();
          if (items != null) {
            processFolder(node, items, depth);
          }
          // Sorting runs only after the children exist; sortChilds then recurses through nested
          // groups.
          if (sorter != null) {
            sortChilds(node.getChildren());
          }
          
        }
      }

      return node;
    }
  }
  
  
  
  
  
  /**
   * Appends one node per unfiltered child, in list order, and recurses into groups with depth - 1.
   * A null list or a depth of 0 or less adds nothing. A filtered group drops its whole subtree,
   * and objects that are neither Item nor ItemGroup are skipped.
   */
  private void processFolder(TreeNode folderNode, List children, int depth) {
    if (children != null && depth > 0) {
      int ix=0;
      for (Iterator iter = children.iterator(); iter.hasNext(); ) {
        PresentationObject po = (PresentationObject)iter.next();
        
        if (filter != null && filter.isFiltered(po)) {
          continue;
        }
        
        String label = resolveLabel(po);
        String tooltip = (labelResolver == null) ? po.getDescription() : labelResolver.getPresentationObjectDescription(po);
        boolean missingLabel = label == null || label.length() == 0;
        String fontStyle = null;
        if (missingLabel) {
          label = po.getId();
          if (component.equals(Component.DOMAIN_DESIGNER))
            fontStyle = "italic";
        }
        tooltip = tooltip == null ? "" : tooltip;

        if (po instanceof Item) {
          Item item = (Item)po;
          String extraType = ((Item)po).getObjectType();
          log.debug("Type for " + po.getId() + ": " + extraType);
          // Child URI is the parent URI plus "/" plus the id, avoiding "//" under the root. For
          // example, "sales" under "/" gives "/sales", and "amount" under it gives
          // "/sales/amount"; findNode splits these paths back into ids.
          String uriString = "/".equals(folderNode.getUriString()) ? "/" + item.getId() : folderNode.getUriString() + "/" + item.getId();
          TreeNode node = new TreeNodeImpl(this, item.getId(), label, ITEM_TYPE, uriString, useListPositionForOrder ? ++ix : 1, new Extra(extraType, item));
          if (tooltip != null)  node.setTooltip(tooltip);
          if (fontStyle != null) node.setFontStyle(fontStyle);
          checkIfInvalid(node, po);
          folderNode.getChildren().add(node);
        } else if (po instanceof ItemGroup) {
          ItemGroup itemGroup = (ItemGroup)po;
          String uriString = "/".equals(folderNode.getUriString()) ? "/" + itemGroup.getId() : folderNode.getUriString() + "/" + itemGroup.getId();
          // A null type means group nodes built here carry no dataType attribute.
          TreeNode node = new TreeNodeImpl(this, itemGroup.getId(), label, ITEM_GROUP_TYPE, uriString, useListPositionForOrder ? ++ix : 1, new Extra(null, itemGroup));
          if (tooltip != null)  node.setTooltip(tooltip);
          if (fontStyle != null) node.setFontStyle(fontStyle);
          checkIfInvalid(node, po);
          folderNode.getChildren().add(node);
          processFolder(node, itemGroup.getChildren(), depth - 1);
        }

      }
      
     
    }
  }

  /**
   * Shared by getNode and processFolder, so both pick labels the same way.
   */
  protected String resolveLabel(PresentationObject po) {
    return (labelResolver == null) ? po.getLabel() : labelResolver.getPresentationObjectLabel(po);    
  }
  
  /**
   * Any exception while rewriting the extra JSON is swallowed, such as a parse failure or a node
   * that is not a TreeNodeImpl. The node then stays red but has no isInvalid flag.
   */
  private void checkIfInvalid(TreeNode node, PresentationObject po) {
    if (invalidPresentationObjectsMap != null && invalidPresentationObjectsMap.containsKey(po.getId())) {
      String tooltip = (String) invalidPresentationObjectsMap.get(po.getId());
      node.setFontColor("red");
      
      if(tooltip != null && tooltip.length() > 0)
        node.setTooltip(tooltip);
      
      try {
        // Re-parses the current extra JSON so isInvalid can be added. jso is final so the
        // anonymous wrapper can return it later.
        final JSONObject jso = new JSONObject(node.getExtraProperty().toJSONString());
        jso.put("isInvalid", Boolean.TRUE.toString());
        ((TreeNodeImpl)node).setExtraProperty(new com.brirenex.jasperserver.war.model.JSONObject(){
            public String toJSONString() {
              return jso.toString();
            }
        });
      } catch (Exception e) {
        //Don't care if exception
      }
      
    }
      
  }

  /**
   * @return the node if it is an Item or ItemGroup, otherwise null
   */
  private PresentationObject findNode(String uriString) {
    // A leading slash is dropped before splitting. "/sales/amount" becomes ["sales", "amount"]:
    // "sales" is looked up in rootList, then "amount" among that group's items. A path that
    // continues past an Item yields null.
    String tokens[] = uriString.startsWith("/") ? uriString.substring(1).split("/") : uriString.split("/");
    List list = new ArrayList();
    list.addAll(rootList);
    PresentationObject po = findById(list, tokens[0]); //1st token
    for (int i = 1; i < tokens.length && po != null; i++) {
      list.clear();
      if (po instanceof ItemGroup) {
        po = findById(((ItemGroup)po).getItems(), tokens[i]);
      } else {
        po = null;
      }
    }
    return po;
  }

  
  /**
   * Linear scan; the first object with an equal id wins, so duplicate ids resolve to the earliest
   * one.
   */
  private PresentationObject findById(List list, String id) {
    for (Iterator iter = list.iterator(); iter.hasNext(); ) {
      PresentationObject po = (PresentationObject) iter.next();
      if (po.getId().equals(id)) {
        return po;
      }
    }
    return null;
  }
  
  
  /**
   * Sorts in place, depth first: descendants of each group node are sorted before the list that
   * holds them.
   */
  private void sortChilds(List<TreeNode> childs) {
    
    for (TreeNode n : childs) {
      if (n.getType().equals(ITEM_GROUP_TYPE)) {
        sortChilds(n.getChildren());
      }
    }
    
    Collections.sort(childs, sorter);
  }
  
  
  
  
  
  
  /**
   * Null passes through unchanged. Other strings get commons-lang JavaScript escaping of quotes,
   * backslashes and control characters, which lets Extra place them inside quoted JSON values.
   */
  protected String escapeString(String s) {
    if (s == null) {
      return null;
    }
    String res = s;
    res = StringEscapeUtils.escapeJavaScript(s);
    return res;
  }
  
  
}
