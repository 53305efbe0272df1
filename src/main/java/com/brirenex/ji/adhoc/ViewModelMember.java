package com.brirenex.ji.adhoc;

import java.util.List;

public interface ViewModelMember {
	
	/*
	 * Gets a MemberList of the children of this ViewModelMember
	 */
	public List<ViewModelMember> getChildMembers();
	
	/*
	 * Adds this member to the list of child members
	 * 
	 * @param member ViewModelMemberImpl This member will be added to the list of children
	 */
	public ViewModelMember addChildMember(ViewModelMember member);

	/*
	 * Returns whether this Member is a parent and has children.
	 * 
	 * @return boolean Whether this ViewModelMemberImpl has children.
	 */
	public boolean hasChildren();
	
	/*
	 * Returns whether this Member holds a Row and should not be traversed.
	 */
	public boolean getIsRow();

	/**
	 * Returns Object, so callers must cast the copy.
	 */
	public Object clone();

    boolean getIsGroupMember();
}
