package com.brirenex.ji.adhoc;

import java.util.ArrayList;
import java.util.List;

/**
 * Base member of the view model tree. A member keeps its children in the order they were added
 * and its index among the members of the same kind.
 */
public class ViewModelMemberImpl implements ViewModelMember, Cloneable
{
	private List<ViewModelMember> childMembers = new ArrayList<ViewModelMember>();
	private int index;

	public List<ViewModelMember> getChildMembers() {
		return childMembers;
	}

	/**
	 * Appends the member and returns it, so a caller can go on filling the child.
	 */
	public ViewModelMember addChildMember(ViewModelMember member) {
		childMembers.add(member);
		return member;
	}

	public boolean hasChildren() {
		return !childMembers.isEmpty();
	}

	public boolean getIsRow() {
		return false;
	}

	public boolean getIsGroupMember() {
		return false;
	}

	public int getIndex() {
		return index;
	}

	public void setIndex(int index) {
		this.index = index;
	}

	/**
	 * The copy gets its own child list, holding the same child members.
	 */
	public Object clone() {
		try {
			ViewModelMemberImpl copy = (ViewModelMemberImpl) super.clone();
			copy.childMembers = new ArrayList<ViewModelMember>(childMembers);
			return copy;
		} catch (CloneNotSupportedException e) {
			throw new IllegalStateException(e);
		}
	}
}
