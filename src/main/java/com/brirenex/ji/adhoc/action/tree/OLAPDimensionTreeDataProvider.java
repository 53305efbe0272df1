/*
 * Builds two kinds of OLAP trees: one of dimensions with their hierarchies and levels, and one of
 * measures grouped by their measure group. Every node carries an Extra whose JSON describes it,
 * and the constructor that builds the node picks the JSON shape. Hidden dimensions, levels and
 * measures are skipped. Node uris are names joined by slashes below the root "/".
 */
package com.brirenex.ji.adhoc.action.tree;

import com.brirenex.commons.adhoc.AdhocDimension;
import com.brirenex.commons.adhoc.AdhocField;
import com.brirenex.commons.adhoc.AdhocLevel;
import com.brirenex.commons.dimengine.CategorizerFactory;
import com.brirenex.jasperserver.api.JSException;
import com.brirenex.jasperserver.war.model.JSONObject;
import com.brirenex.jasperserver.war.model.impl.TreeNodeImpl;
import com.brirenex.ji.tree.BaseTreeDataProvider;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.json.JSONException;

public class OLAPDimensionTreeDataProvider extends BaseTreeDataProvider {
    public static final String ITEM_GROUP_TYPE = "ItemGroupType";
    public static final String ITEM_TYPE = "ItemType";

    /**
     * Holds a JSON object that is filled once in the constructor and returned as text by
     * toJSONString; JSON errors are rethrown as JSException.
     */
    private static class Extra implements JSONObject {
    	private org.json.JSONObject jsonObject = new org.json.JSONObject();

        /**
         * Shape for dimension and measure group nodes: id, isMeasure and dataType.
         */
        Extra(String id, boolean isMeasure, String nonOLAPType) {
			try {
				jsonObject.put("id", id);
				jsonObject.put("isMeasure", isMeasure);
				jsonObject.put("dataType", nonOLAPType);
			} catch (JSONException e) {
				throw new JSException(e);
			}
        }

        /**
         * Shape for level and measure nodes. "name" repeats the id, and "depth" holds the level
         * depth or, for measures, their position among the visible measures.
         */
        Extra(String id, boolean isMeasure, String dimensionId, int depth, String nonOLAPType) {
			try {
				jsonObject.put("id", id);
				jsonObject.put("name", id);
				jsonObject.put("isMeasure", isMeasure);
				jsonObject.put("dimensionId", dimensionId);
				jsonObject.put("depth", depth);
				jsonObject.put("dataType", nonOLAPType);
			} catch (JSONException e) {
				throw new JSException(e);
			}
        }

        /**
         * The level shape plus the hierarchy key, used only when a dimension has several
         * hierarchies.
         */
        Extra(String id, boolean isMeasure, String dimensionId, int depth, String nonOLAPType, String hierarchyName){
            this(id, isMeasure, dimensionId, depth, nonOLAPType);
            try {
				jsonObject.put("hierarchyName", hierarchyName);
			} catch (JSONException e) {
				throw new JSException(e);
			}
        }

        /**
         * Shape for hierarchy nodes, flagged with isHierarchy instead of isMeasure.
         */
        Extra(String id, String nonOLAPType, boolean isHierarchy) {
			try {
				jsonObject.put("id", id);
				jsonObject.put("isHierarchy", isHierarchy);
				jsonObject.put("dataType", nonOLAPType);
			} catch (JSONException e) {
				throw new JSException(e);
			}
        }

		

        public String toJSONString() {
			return jsonObject.toString();
		}
    }

    /**
     * This is a constructor for OLAP Dimensions excluding Measures
     *
     * @param dimensionList dimensions to show in the tree
     */
    public OLAPDimensionTreeDataProvider(List<AdhocDimension> dimensionList) {
        root = new TreeNodeImpl(
            this,
            "root",
            "root",
            ITEM_GROUP_TYPE,
            "/",
            1);
        for (AdhocDimension dim : dimensionList) {
            if (!dim.isVisible())
                continue;
            // The dimension node's dataType comes from the dimension's own type.
            String dimType = getNonOLAPType(dim);
            TreeNodeImpl dimNode = new TreeNodeImpl(
                this,
                dim.getName(),
                dim.getDisplay(),
                ITEM_GROUP_TYPE,
                "/" + dim.getName(),
                new Extra(dim.getName(), false, dimType)
                );
            root.getChildren().add(dimNode);
            // The map keys serve as hierarchy names in the uris and the JSON.
            Map<String, List<AdhocLevel>> levelsByHierarchyMap = dim.getLevelsByHierarchy();
            for (Map.Entry<String, List<AdhocLevel>> entry : levelsByHierarchyMap.entrySet()) {
                TreeNodeImpl hierarchyNode = null;
                List<AdhocLevel> levels = entry.getValue();
                // A hierarchy node is inserted only when a dimension has more than one hierarchy;
                // with a single hierarchy, the levels hang straight under the dimension.
                if (levelsByHierarchyMap.size() > 1 ) {
                    // Create Node for Hierarchy.
                    String hierarchyLabel = levels.size() > 0 ? levels.get(0).getHierarchyLabel() : entry.getKey();
                    // The hierarchy node reuses the dimension's name as its id, so the two differ
                    // only by uri, e.g. "/Time" and "/Time/Fiscal". It is added even when all its
                    // levels are hidden.
                    hierarchyNode = new TreeNodeImpl(
                        this,
                        dim.getName(),
                        hierarchyLabel,
                        ITEM_GROUP_TYPE,
                        "/" + dim.getName() + "/" + entry.getKey(),
                        new Extra(entry.getKey(), dimType, true)
                        );
                    dimNode.getChildren().add(hierarchyNode);
                    for (AdhocLevel level : levels) {
                        if (!level.isVisible())
                           continue;
                        String levelType = getNonOLAPType(level);
                        String id = level.getUniqueName();
                        // Level nodes take the level's unique name as id and its depth as order.
                        TreeNodeImpl levelNode = new TreeNodeImpl(
                                                this,
                                                id,
                                                level.getDisplay(),
                                                ITEM_TYPE,
                                                hierarchyNode.getUriString() + "/" + level.getName(),
                                                level.getDepth(),
                                                new Extra(id, false, dim.getName(), level.getDepth(), levelType, entry.getKey())
                                                );
                        hierarchyNode.getChildren().add(levelNode);
                    }
                } else {
                    for (AdhocLevel level : levels) {
                        if (!level.isVisible())
                            continue;
                        String levelType = getNonOLAPType(level);
                        String id = level.getUniqueName();
                        TreeNodeImpl levelNode = new TreeNodeImpl(
                                                this,
                                                id,
                                                level.getDisplay(),
                                                ITEM_TYPE,
                                                dimNode.getUriString() + "/" + level.getName(),
                                                level.getDepth(),
                                                new Extra(id, false, dim.getName(), level.getDepth(), levelType)
                                                );
                        dimNode.getChildren().add(levelNode);
                    }
                }
            }
    
        }
    }

    // Builds the tree of OLAP measures, grouped by their measure group
    public OLAPDimensionTreeDataProvider(AdhocDimension measuresDimension, List<AdhocField> measureList) {
        root = new TreeNodeImpl(
            this,
            "root",
            "root",
            ITEM_GROUP_TYPE,
            "/",
            1);
        // All group nodes are created and added to the root first, in the order each group first
        // appears, so measures without a group follow them. Groups whose measures are all hidden
        // are still shown.
        Map<String, TreeNodeImpl> groupsMap = getGroupsFromMeasures(measureList);
        // Counts only visible measures, so hidden ones leave no gap; the value is sent as depth in
        // the measure's JSON.
        int order = 0;
        for (AdhocField measure : measureList) {
            if (!measure.isVisible())
                continue;
            String group = measure.getGroup();
            if (StringUtils.isNotEmpty(group)) {
                // The lookup never misses, since getGroupsFromMeasures made a node for every
                // non-empty group.
                groupsMap.get(group).getChildren().add(generateMeasureNode(measure, order));
            } else { // If no group, we just add measure node to root.
                root.getChildren().add(generateMeasureNode(measure, order));
            }
            order++;
        }
    }

    /**
     * The uri is "/group/name", or "/name" when there is no group, e.g. "/Sales/Amount"; the
     * dimension id is always "Measures".
     */
    private TreeNodeImpl generateMeasureNode(AdhocField measure, int order) {
        String measureType = getNonOLAPType(measure);
        String url = StringUtils.isEmpty(measure.getGroup()) ? "" : "/" + measure.getGroup();
        url += "/" + measure.getName();
        return new TreeNodeImpl(
            this,
            measure.getName(),
            measure.getDisplay(),
            ITEM_TYPE,
            url,
            new Extra(measure.getName(), true, "Measures", order, measureType)
            );
    }

    /**
     * Each distinct group gets one node, with the group name as id and label and the fixed
     * dataType "String".
     */
    private Map<String, TreeNodeImpl> getGroupsFromMeasures(List<AdhocField> measureList) {
        Map<String, TreeNodeImpl> nodeMap = new HashMap<String, TreeNodeImpl>();
        for (AdhocField measure : measureList) {
            String group = measure.getGroup();
            if (StringUtils.isEmpty(group))
                continue;
            if (!nodeMap.containsKey(group)) {
                 TreeNodeImpl groupNode = new TreeNodeImpl(
                     this,
                     group,
                     group,
                     ITEM_GROUP_TYPE,
                     "/" + group,
                     new Extra(group, false, "String")
                     );
                nodeMap.put(group, groupNode);
                root.getChildren().add(groupNode);
            }
        }
        return nodeMap;
    }

    /**
     * Dimensions and levels are passed here as well, since they are AdhocField values.
     */
    private String getNonOLAPType(AdhocField f) {
        return CategorizerFactory.getCategorizerType(f.getType());
    }
}
