/*
 * Stand-in for com.brirenex.jasperserver.war.model.impl.TreeNodeImpl,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.war.model.impl;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import com.brirenex.jasperserver.war.model.JSONObject;
import com.brirenex.jasperserver.war.model.TreeDataProvider;
import com.brirenex.jasperserver.war.model.TreeNode;

public class TreeNodeImpl implements TreeNode, Serializable {

    private transient TreeDataProvider dataProvider;
    private String id;
    private String label;
    private String type;
    private String uriString;
    private int order;
    private JSONObject extraProperty;
    private String tooltip;
    private String fontStyle;
    private String fontColor;
    private List<TreeNode> children = new ArrayList<TreeNode>();

    public TreeNodeImpl(TreeDataProvider dataProvider, String id, String label, String type, String uriString) {
        this(dataProvider, id, label, type, uriString, 0, null);
    }

    public TreeNodeImpl(TreeDataProvider dataProvider, String id, String label, String type, String uriString, int order) {
        this(dataProvider, id, label, type, uriString, order, null);
    }

    public TreeNodeImpl(TreeDataProvider dataProvider, String id, String label, String type, String uriString,
                        JSONObject extraProperty) {
        this(dataProvider, id, label, type, uriString, 0, extraProperty);
    }

    public TreeNodeImpl(TreeDataProvider dataProvider, String id, String label, String type, String uriString,
                        int order, JSONObject extraProperty) {
        this.dataProvider = dataProvider;
        this.id = id;
        this.label = label;
        this.type = type;
        this.uriString = uriString;
        this.order = order;
        this.extraProperty = extraProperty;
    }

    public String getId() {
        return id;
    }

    public String getLabel() {
        return label;
    }

    public String getType() {
        return type;
    }

    public String getUriString() {
        return uriString;
    }

    public int getOrder() {
        return order;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    public List<TreeNode> getChildren() {
        return children;
    }

    public JSONObject getExtraProperty() {
        return extraProperty;
    }

    public void setExtraProperty(JSONObject extraProperty) {
        this.extraProperty = extraProperty;
    }

    public void setTooltip(String tooltip) {
        this.tooltip = tooltip;
    }

    public void setFontStyle(String fontStyle) {
        this.fontStyle = fontStyle;
    }

    public void setFontColor(String fontColor) {
        this.fontColor = fontColor;
    }

    public TreeNode clone(boolean withChildren) {
        TreeNodeImpl copy = new TreeNodeImpl(dataProvider, id, label, type, uriString, order, extraProperty);
        copy.tooltip = tooltip;
        copy.fontStyle = fontStyle;
        copy.fontColor = fontColor;
        if (withChildren) {
            copy.children.addAll(children);
        }
        return copy;
    }

    public String toJSONString() {
        StringBuilder sb = new StringBuilder("{");
        sb.append("\"id\":").append(quote(id));
        sb.append(",\"label\":").append(quote(label));
        sb.append(",\"type\":").append(quote(type));
        sb.append(",\"uri\":").append(quote(uriString));
        sb.append(",\"order\":").append(order);
        if (tooltip != null) {
            sb.append(",\"tooltip\":").append(quote(tooltip));
        }
        if (fontStyle != null) {
            sb.append(",\"fontStyle\":").append(quote(fontStyle));
        }
        if (fontColor != null) {
            sb.append(",\"fontColor\":").append(quote(fontColor));
        }
        if (extraProperty != null) {
            sb.append(",\"extra\":").append(extraProperty.toJSONString());
        }
        sb.append(",\"children\":[");
        for (int i = 0; i < children.size(); i++) {
            if (i > 0) {
                sb.append(",");
            }
            sb.append(children.get(i).toJSONString());
        }
        return sb.append("]}").toString();
    }

    private static String quote(String value) {
        return value == null ? "null" : org.json.JSONObject.quote(value);
    }
}
