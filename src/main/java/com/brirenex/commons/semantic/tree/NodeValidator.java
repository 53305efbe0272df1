/*
 * Contract for judging entities valid and marking tree nodes as valid or invalid.
 */
package com.brirenex.commons.semantic.tree;

import com.brirenex.jasperserver.war.model.TreeNode;

public interface NodeValidator<T> {
	
	public boolean isValid(T entity);
	
	public void setValidState(TreeNode node);
	
	public void setInvalidState(TreeNode node);

}
