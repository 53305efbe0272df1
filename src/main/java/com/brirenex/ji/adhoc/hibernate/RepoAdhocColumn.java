/*
 * Stores one report column's settings for persistence and converts them to and from the
 * client-side AdhocColumn. copyFromClient fills the fields from a client column, and copyToClient
 * builds a new client column, choosing its class by the stored name. adhocState links the column
 * to its owning state and is set by neither copy method.
 */
package com.brirenex.ji.adhoc.hibernate;

import com.brirenex.ji.adhoc.AdhocArtificialColumn;
import com.brirenex.ji.adhoc.AdhocColumn;
import com.brirenex.ji.adhoc.AdhocColumnSpacer;

public class RepoAdhocColumn {
	public String getFunction() {
		return function;
	}
	public void setFunction(String function) {
		this.function = function;
	}
	public String getFunctionMask() {
		return functionMask;
	}
	public void setFunctionMask(String functionMask) {
		this.functionMask = functionMask;
	}
	private long id;
	private String name;
	private String label;
	private int width;
	private String function;
	private String type;
	private String mask;
	private String functionMask;
	public RepoAdhocState adhocState;
	public long getId() {
		return id;
	}
	public void setId(long id) {
		this.id = id;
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
	public int getWidth() {
		return width;
	}
	public void setWidth(int width) {
		this.width = width;
	}
	public RepoAdhocState getAdhocState() {
		return adhocState;
	}
	public void setAdhocState(RepoAdhocState adhocState) {
		this.adhocState = adhocState;
	}
	public void copyFromClient(AdhocColumn column) {
		setName(column.getName());
		// The stored label is the client's override, and copyToClient writes it back as the
		// override.
		setLabel(column.getLabelOverride());
		setWidth(column.getWidth());
		setFunction(column.getFunction());
		setType(column.getType());
		setMask(column.getMask());
		setFunctionMask(column.getFunctionMask());
	}
	public AdhocColumn copyToClient() {
		AdhocColumn column;
		// The name must be non-null, or equals throws NullPointerException. Spacer and artificial
		// columns are recognised only by these reserved names, and they do not get the stored name
		// and type.
		if (getName().equals("_spacer")) {
			column = new AdhocColumnSpacer();
		} else if (getName().equals("_artificial")) {
		    column = new AdhocArtificialColumn();
		} else {
			// Regular columns are rebuilt from name and type.
			column = new AdhocColumn();
			column.setName(getName());
			column.setType(getType());
		}
		// These settings apply to every kind of column, so a spacer keeps its stored width.
		column.setLabelOverride(getLabel());
		column.setWidth(getWidth());
		column.setFunction(getFunction());
		column.setMask(getMask());
		column.setFunctionMask(getFunctionMask());
		return column;
	}
}
