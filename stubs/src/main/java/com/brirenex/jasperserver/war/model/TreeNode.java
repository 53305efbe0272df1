/*
 * Stand-in for com.brirenex.jasperserver.war.model.TreeNode,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.war.model;

import java.util.List;

public interface TreeNode extends JSONObject {

    String getId();

    String getLabel();

    String getType();

    String getUriString();

    int getOrder();

    void setOrder(int order);

    List<TreeNode> getChildren();

    JSONObject getExtraProperty();

    void setTooltip(String tooltip);

    void setFontStyle(String fontStyle);

    void setFontColor(String fontColor);

    TreeNode clone(boolean withChildren);
}
