/*
 * Builds the tree of available ad hoc fields, either from a flat list of fields or from a nested
 * tree field set. For a flat list, each field's "adhoc.tree.uri" property is split into group
 * nodes that are created on demand. Group labels and the sort order come from JSON properties on
 * the first field, and orders are then overwritten from that map unless the list is flat. Both
 * paths make leaf nodes through createTreeNode, which attaches an AdhocFieldExtraStuff carrying
 * the field's JSON data. The flat-list constructor also gives the metadata the next free "field_N"
 * number.
 */
package com.brirenex.ji.adhoc.action.tree;

import com.brirenex.commons.adhoc.AdhocField;
import com.brirenex.commons.adhoc.AdhocMetadata;
import com.brirenex.commons.adhoc.AdhocTreeFieldSet;
import com.brirenex.commons.dimengine.CategorizerFactory;
import com.brirenex.commons.formula.Field;
import com.brirenex.jasperserver.war.model.TreeNode;
import com.brirenex.jasperserver.war.model.impl.TreeNodeImpl;
import com.brirenex.ji.adhoc.converter.JsonConverterUtils;
import com.brirenex.ji.tree.BaseTreeDataProvider;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.StringTokenizer;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AvailableFieldsTreeDataProvider extends BaseTreeDataProvider implements Serializable {
    private static final Logger log = Logger.getLogger(AvailableFieldsTreeDataProvider.class);

    public static final String ITEM_GROUP_TYPE = "ItemGroupType";
    public static final String ITEM_TYPE = "ItemType";
    /**
     * Order given to "_spacer" fields in place of their position among siblings, so every spacer
     * carries the same fixed value.
     */
    public static final int SPACER_ORDER = 36000;

    /**
     * Filled only by the flat-list constructor, and stays null for the field-set constructor and
     * for an empty list.
     */
    private Map<String, String> groupLabels; // uri of the group is the key, label to display is the value
    /**
     * Metadata whose field counter is set after a non-empty flat list has been turned into a tree.
     */
    private AdhocMetadata fieldManager;
    /**
     * Stored only by the field-set constructor.
     */
    private AdhocTreeFieldSet fieldSet;
    /**
     * Used for group labels through "labelId" and for tooltips through "semantic.item.desc.id";
     * when it is null, the texts from the metadata are shown.
     */
    private ResourceBundle resourceBundle;

    /**
     * Creates the fields tree from a list of adhoc fields
     */
    public AvailableFieldsTreeDataProvider(AdhocMetadata fieldManager, List<AdhocField> adhocFields,
                                           ResourceBundle resourceBundle) {
        this.fieldManager = fieldManager;
        this.resourceBundle = resourceBundle;
        // The root is created before the empty check, so a null or empty list still yields a root
        // with no children, and the field counter is then left unchanged.
        root = new TreeNodeImpl(this, "root", "root", ITEM_GROUP_TYPE, "/", 1);
        if (adhocFields == null || adhocFields.size() == 0) {
            return;
        }
        groupLabels = new HashMap<String, String>();
        // Maps each group uri such as "/a/b" to its node, so fields that share a path reuse the
        // same group nodes.
        Map<String, TreeNode> parentsMap = new HashMap<String, TreeNode>(); // uri of the node is the key
        boolean isFlatList = false;

        // parse the JSON string with groups data and flat list option and sort order, ids are display names if not set explicitly
        parentsMap.put("/", root);
        // all fields share the same tree properties, so the first field carries them
        AdhocField fieldWithParentLabels = adhocFields.get(0);
        // Expected as a JSON array of objects with "uri", "label" and an optional "labelId", e.g.
        // [{"uri":"/a","label":"Group A"}]; a "labelId" found in the bundle replaces the label.
        String labelsJSON = fieldWithParentLabels.getProperty("adhoc.tree.labels");
        if (labelsJSON != null) {
            JSONArray labels = null;
            try {
                labels = new JSONArray(labelsJSON);
                for (int i = 0; i < labels.length(); i++) {
                    JSONObject parent = (JSONObject) labels.get(i);
                    // A missing "uri" or "label" key makes get throw JSONException, which aborts
                    // the whole constructor; a non-string value fails the cast instead.
                    String uri = (String) parent.get("uri");
                    String label = (String) parent.get("label");
                    if (resourceBundle != null && parent.has("labelId") && resourceBundle.containsKey(parent.getString("labelId"))) {
                        label = resourceBundle.getString(parent.getString("labelId"));
                    }
                    groupLabels.put(uri, label);
                }
            } catch (JSONException e) {
                // invalid JSON here means broken metadata, so fail
                throw new RuntimeException(e);
            }

        }
        // get groups and sort properties

        String isFlatListProperty = fieldWithParentLabels.getProperty("slIsTableAsList");
        // Boolean.valueOf yields true only for "true" in any letter case, so any other text leaves
        // the tree to be sorted.
        if (isFlatListProperty != null) {
            isFlatList = Boolean.valueOf(isFlatListProperty);
        }
        // A missing or malformed sort order yields an empty map, so the nodes keep the orders they
        // get while being added.
        Map<String, Integer> orderMap = parseOrderMap(fieldWithParentLabels.getProperty("semantic.tree.sort.order"));
        // Tracks the highest "field_N" number seen; it starts at 0, but every field counts as at
        // least 1.
        int lastUsedFieldNumber = 0;

        // build the tree
        for (AdhocField field : adhocFields) {
            // Fields without a tree uri go straight under the root.
            String groupUri = "/";
            String treeUri = field.getProperty("adhoc.tree.uri");
            if (treeUri != null) {
                groupUri = createGroupsFromUri(treeUri, parentsMap);
            }
            TreeNode node = createTreeNode(field, ITEM_TYPE, groupUri, 1);
            TreeNode parent = parentsMap.get(groupUri);
            if (parent != null) {
                // Order is the 1-based position at the time of adding, so the third node added to
                // a group gets 3, while spacers get SPACER_ORDER.
                node.setOrder(!node.getId().equals("_spacer") ? parent.getChildren().size()+1 : SPACER_ORDER);
                parent.getChildren().add(node);
            } else {
                root.getChildren().add(node);
            }
            // A calculated field named "field_" with a non-numeric suffix makes parseInt throw
            // NumberFormatException, which aborts the constructor.
            int number = parseFieldNumber(field);
            lastUsedFieldNumber = (number > lastUsedFieldNumber) ? number : lastUsedFieldNumber;
        }
        // sortTree only overwrites order values from the map, so flat lists keep their insertion
        // positions.
        if (!isFlatList) {
            sortTree(root, orderMap);
        }
        // The counter is set one past the highest number: fields field_3 and field_7 give 8, and a
        // list with no calculated fields gives 2.
        lastUsedFieldNumber++;
        fieldManager.setFieldNumber(lastUsedFieldNumber);
    }        

    /**
     * Creates the fields tree from a tree field set
     */
    public AvailableFieldsTreeDataProvider(AdhocMetadata fieldManager,
            AdhocTreeFieldSet adhocTreeFieldSet, ResourceBundle bundle) {

        this.fieldManager = fieldManager;
        this.resourceBundle = bundle;
        this.fieldSet = adhocTreeFieldSet;
        if (adhocTreeFieldSet == null) {
            return;
        }

        root = new TreeNodeImpl(
                this,
                fieldSet.getId(),
                fieldSet.getLabel(),
                ITEM_GROUP_TYPE,
                "/",
                1);

        if (adhocTreeFieldSet.getFields().isEmpty()) {
            return;
        }

        // Top-level entries get an empty parent uri, so both groups and fields end up as "/id".
        // This path neither applies an order map nor updates the field counter.
        root.getChildren().addAll(createChildren(adhocTreeFieldSet.getFields(), ""));
    }

    /**
     * Makes a leaf node whose uri joins the parent uri and the field name: parent "/a" and field
     * "x" give "/a/x", and root "/" gives "/x". Only the label is escaped; the id and uri are used
     * as they are.
     */
    private TreeNode createTreeNode(AdhocField adhocField, String type, String parentUri, int order) {
        String id = adhocField.getName();
        String label = adhocField.getDisplay();
        String descr = adhocField.getProperty("semantic.item.desc");
        String descrId = adhocField.getProperty("semantic.item.desc.id");

        // root uri already ends with a slash, others need one
        String correctedParentUri = "/".equals(parentUri) ? "/" : parentUri + "/";

        TreeNode node = new TreeNodeImpl(this, id, escapeString(label), type, correctedParentUri + id,
                order, new AdhocFieldExtraStuff(adhocField));
        //prefer tooltip from bundle if available, else show description from metadata
        if(resourceBundle != null && !StringUtils.isEmpty(descrId)) {            
            // A descrId missing from the bundle makes getString throw, and the id itself then
            // becomes the tooltip. The plain description is used only when there is no bundle or
            // descrId is empty.
            try {
                String tooltip = resourceBundle.getString(descrId);
                node.setTooltip(tooltip);
            } catch (Exception ex) {
                node.setTooltip(descrId);
            }
        } else if (!StringUtils.isEmpty(descr)) {
            node.setTooltip(descr);
        }        
        // Spacers are told apart only by the name "_spacer".
        if (id.equals("_spacer")) {
            node.setFontStyle("italic");
        }
        return node;

    }


    /**
     * Build field tree nodes from the fields and nested field sets passed.
     *
     * @param fields fields and nested field sets to convert.
     * @param parentUri uri of the parent node.
     * @return List of tree nodes converted from the passed fields.
     */
    private List createChildren(List fields, String parentUri) {
        List result = new ArrayList();
        // The index counts every entry, groups and spacers included, so a spacer still uses up a
        // position and the next field's order skips one.
        int index = 0;
        for (Object obj : fields) {
            // Entries are either nested field sets or fields; anything else fails the cast to
            // AdhocField.
            if (obj instanceof AdhocTreeFieldSet) {
                AdhocTreeFieldSet fieldSet = (AdhocTreeFieldSet) obj;
                String id = fieldSet.getId();
                String label = fieldSet.getLabel();
                final String resourceId = fieldSet.getTreeUri();
                // The group's JSON extra carries only "resourceId", the set's tree uri; if putting
                // it fails, this is logged and an empty object is sent.
                com.brirenex.jasperserver.war.model.JSONObject extra = new com.brirenex.jasperserver.war.model.JSONObject() {
                    public String toJSONString() {
                        JSONObject jsonObject = new JSONObject();
                        try {
                            jsonObject.put("resourceId", resourceId);
                        } catch (JSONException ignored) {
                           log.info("Ignored JSON resourceId " + resourceId);
                        }
                        return jsonObject.toString();
                    }
                };

                TreeNode node = new TreeNodeImpl(this, id, escapeString(label), ITEM_GROUP_TYPE, parentUri + "/" + id,
                        ++index,extra);

                // Recursion passes this group's uri as the parent, so the nesting follows the
                // field set to any depth.
                node.getChildren().addAll(createChildren(fieldSet.getFields(), node.getUriString()));

                result.add(node);
            } else {
                AdhocField field = (AdhocField) obj;
                int order = ++index;
                if (field.getName().equals("_spacer")) {
                    order = SPACER_ORDER;
                }
                result.add(createTreeNode(field, ITEM_TYPE, parentUri, order));
            }
        }
        return result;
    }

    /**
     * Creates any group nodes missing along a slash-separated uri and returns the deepest group's
     * uri, taking the last segment as the field and skipping it. For "a/b/f", groups "/a" and
     * "/a/b" are made if absent and "/a/b" is returned, while "f" alone or an empty uri returns
     * "/". Empty segments are dropped by the tokenizer, and each built uri gets a leading slash.
     */
    private String createGroupsFromUri(String fullUri, Map<String, TreeNode> parents) {
        // drop leaf uri that points to the field itself
        StringBuilder uri = new StringBuilder(); // key for look up map
        String prevUri = "/";
        StringTokenizer st = new StringTokenizer(fullUri, "/", false);
        while (st.hasMoreTokens()) {
            String id = st.nextToken();
            if (!st.hasMoreTokens()){
                // this step is id of the leaf
                return prevUri;
            } else {
               uri.append("/").append(id);
                if (parents.containsKey(uri.toString())) {
                    prevUri = uri.toString();
                    continue;
                } else { // groups only, leafs are specified explicitly
                    // The previous uri is always a key in the map, since the caller registers "/"
                    // and every later value was just found or added.
                    TreeNode parent = parents.get(prevUri);
                    // build label from uri
                    String label = groupLabels.get(uri.toString());
                    // Falls back to the segment itself when the labels JSON gave no label for this
                    // uri.
                    label = label == null ? id : label;
                    TreeNode newGroup = new TreeNodeImpl(this, id, label, ITEM_GROUP_TYPE, uri.toString(), 1);
                    parent.getChildren().add(newGroup);
                    parents.put(uri.toString(), newGroup);
                    prevUri = uri.toString();
                }
            }
        }
        return prevUri;
    }

    /**
     * Returns N for a calculated field, meaning one with a non-empty expression, named "field_N";
     * "field_12" gives 12, and every other field counts as 1.
     */
    private int parseFieldNumber(AdhocField field) {
        String prefix = "field_";
        String fName = field.getName();
        if (field.getExpression() != null && field.getExpression().length() > 0 && fName.startsWith(prefix)){
            String number = fName.substring(prefix.length(), fName.length());
            return Integer.parseInt(number);
        }
        return 1;
    }

    /**
     * Doubles each backslash, so a\b becomes a\\b. In replaceAll, both the pattern and the
     * replacement need their backslashes escaped once more.
     */
    private String escapeString(String s) {
        String res = s;
        // Double backslashes to bring them through server-side parsing
        res = res.replaceAll("\\\\", "\\\\\\\\");
        return res;
    }

    /**
     * Reads a JSON object that maps node ids to integer orders, e.g. {"amount":2,"region":1}. Keys
     * read before a bad value are kept and the rest are dropped with a log entry.
     */
    private Map<String, Integer> parseOrderMap(String s) {
        Map<String, Integer> result = new HashMap<String, Integer>(); // id of node is the key
        if (s != null) {
            try {
                JSONObject json = new JSONObject(s);
                Iterator i = json.keys();
                while(i.hasNext()) {
                    String id = (String) i.next();
                    result.put(id, json.getInt(id));
                }
            } catch (JSONException e) {
               log.info("Ignored malformed JSON order map", e);
            }
        }
        return result;
    }

    /**
     * Walks the whole tree depth-first and sets each node's order from the map when its id is
     * listed. Unlisted nodes keep their order, and the child lists themselves are not rearranged
     * here.
     */
    private void sortTree(TreeNode root, Map<String, Integer> orderMap) {
        List<TreeNode> childs = root.getChildren();
        for (TreeNode node : childs) {
            // new style ids are complex, extract last element, which is the real field id
            String id = node.getId();
            // For "orders.amount" the lookup key is "amount"; ids without a dot are used as they
            // are.
            if (node.getId().contains(".")) {
                String[] ids = node.getId().split("\\.");
                id = ids[(ids.length-1)];
            }

            if (orderMap.containsKey(id)) {
                int order = orderMap.get(id);
                node.setOrder(order);
            }
            if (!node.getChildren().isEmpty()) {
                sortTree(node, orderMap);
            }
        }
    }

/**
 * Non-static inner class that exposes a field's data for the JSON sent with each leaf node;
 * toJSONString hands this object to JsonConverterUtils.
 */
public class AdhocFieldExtraStuff implements com.brirenex.jasperserver.war.model.JSONObject {
    private AdhocField field;

    public AdhocFieldExtraStuff(AdhocField field) {
        this.field = field;
    }

    public String getId() {
        return field.getName();
    }

    public String getName() {
        return field.getName();
    }

    public boolean getIsMeasure() {
        return Field.Kind.MEASURE.equals(this.field.getKind());
    }

    public String getDimensionId() {
        // All measures share the "Measures" dimension id, while any other field is its own
        // dimension, named after the field.
        return getIsMeasure() ? "Measures" : this.field.getName();
    }

    /**
     * Maps the field's type to its categorizer type name.
     */
    public String getType() {
        return CategorizerFactory.getCategorizerType(this.field.getType());
    }

    public String getExpression() {
        return this.field.getExpression();
    }


    public String toJSONString() {
            return JsonConverterUtils.toJSON(this);
          }
    }
}
