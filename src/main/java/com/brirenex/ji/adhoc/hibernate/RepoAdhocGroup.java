package com.brirenex.ji.adhoc.hibernate;

import com.brirenex.ji.adhoc.AdhocGroup;

/**
 * Persisted form of one group of an ad hoc state, copied to and from the client AdhocGroup.
 */
public class RepoAdhocGroup {
	private long id;
	private String name;
	private String type;
	private String label;
	private String mask;

	public long getId() {
		return id;
	}
	public void setId(long id) {
		this.id = id;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getType() {
		return type;
	}
	public void setType(String type) {
		this.type = type;
	}
	public String getLabel() {
		return label;
	}
	public void setLabel(String label) {
		this.label = label;
	}
	public String getMask() {
		return mask;
	}
	public void setMask(String mask) {
		this.mask = mask;
	}
	public void copyFromClient(AdhocGroup group) {
		setName(group.getName());
		setType(group.getType());
		// Only the label override is stored, as for columns.
		setLabel(group.getLabelOverride());
		setMask(group.getMask());
	}
	public AdhocGroup copyToClient() {
		AdhocGroup group = new AdhocGroup();
		group.setName(getName());
		group.setType(getType());
		group.setLabelOverride(getLabel());
		group.setMask(getMask());
		return group;
	}
}
