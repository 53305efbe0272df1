/*
 * Judges an entity invalid when its id is a key in the supplied map; the map's values are not
 * read. Nodes are marked by setting a font colour and by adding or removing an "isInvalid" key in
 * the node's extra JSON, which is reparsed with org.json and replaced as a whole.
 */
package com.brirenex.commons.semantic.tree;

import com.brirenex.commons.semantic.metaapi.MetaEntity;
import com.brirenex.jasperserver.war.model.TreeNode;
import com.brirenex.jasperserver.war.model.impl.TreeNodeImpl;

import java.util.Map;

import org.json.JSONObject;

public class MetaEntityValidator implements NodeValidator<MetaEntity> {

	private Map<String, String> invalidEntityIds;
	private String validFontColor;
	private String invalidFontColor;

	public MetaEntityValidator(Map<String, String> invalidEntityIds, String validFontColor, String invalidFontColor) {
		this.invalidEntityIds = invalidEntityIds;
		this.validFontColor = validFontColor;
		this.invalidFontColor = invalidFontColor;
	}

	public boolean isValid(MetaEntity entity) {
		if (invalidEntityIds != null) {
			// A null map makes every entity valid.
			return !invalidEntityIds.containsKey(entity.getId());
		}
		return true;
	}

	public void setValidState(TreeNode node) {
        node.setFontColor(validFontColor);
        try {
            // If the extra property is null or is not parseable JSON, the exception is swallowed
            // and only the font colour changes.
            final JSONObject json = new JSONObject(node.getExtraProperty().toJSONString());
            json.remove("isInvalid");
            ((TreeNodeImpl)node).setExtraProperty(new com.brirenex.jasperserver.war.model.JSONObject(){
                public String toJSONString() {
                    return json.toString();
                }});
        } catch (Exception e) {}
	}

	public void setInvalidState(TreeNode node) {
        node.setFontColor(invalidFontColor);
        try {
        	final JSONObject json = new JSONObject(node.getExtraProperty().toJSONString());
        	// The flag is stored as the string "true", not a JSON boolean.
        	json.put("isInvalid", Boolean.TRUE.toString());
        	((TreeNodeImpl)node).setExtraProperty(new com.brirenex.jasperserver.war.model.JSONObject(){
        		public String toJSONString() {
        			return json.toString();
        		}});
        } catch (Exception e) {}
	}
	
	
	
}
