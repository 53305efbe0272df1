/*
 * Base for grant lists that holds an untyped list, empty at first. The setter replaces the list
 * reference, and subclasses expose this same list under their own element names.
 */
package com.brirenex.commons.semantic.impl;

import com.brirenex.commons.semantic.AccessGrantList;

import java.util.ArrayList;
import java.util.List;

public abstract class AccessGrantListImpl extends IdentifiedObjectImpl implements AccessGrantList {
	private List accessGrants = new ArrayList();

	public List getAccessGrants() {
		return accessGrants;
	}

	public void setAccessGrants(List accessGrants) {
		this.accessGrants = accessGrants;
	}

}
