/*
 * Holds one sort key for a table: a field name, an optional path, an optional measure name and
 * index, and a direction flag. Equality and hash code use only the field name, so two keys that
 * differ only in direction, path or measure compare equal and collide in hash-based sets. clone is
 * the plain Object copy, and every field is a String, Integer or boolean, so the copy holds no
 * mutable object shared with the original.
 */
package com.brirenex.ji.adhoc;

import com.brirenex.commons.formula.FieldUser;
import com.brirenex.commons.xml.EasyXML;

import java.io.Serializable;
import java.util.Collections;
import java.util.Set;

import org.apache.commons.lang.builder.ToStringBuilder;

public class AdhocTableSortField implements FieldUser, Cloneable, Serializable {
	
	private String fieldName;
	private String path;
	private String measure;
	private Integer measureIndex;
	private boolean ascending;
	
	public AdhocTableSortField() {
		super();
	}
	
	public AdhocTableSortField(String fieldName, boolean ascending) {
		this.fieldName = fieldName;
		this.ascending = ascending;
	}
	
	public AdhocTableSortField(String fieldName, String path, boolean ascending) {
		this(fieldName, ascending);
		this.path = path;
	}
	
	@EasyXML.MapToAttribute
	public boolean isAscending() {
		return ascending;
	}
	
	public void setAscending(boolean ascending) {
		this.ascending = ascending;
	}

	@EasyXML.MapToAttribute
	public String getFieldName() {
		return fieldName;
	}
	
	public void setFieldName(String fieldName) {
		this.fieldName = fieldName;
	}
	
	@EasyXML.MapToAttribute
	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}	
		
	@EasyXML.MapToAttribute
	public String getMeasure() {
		return measure;
	}
	
	public void setMeasure(String measure) {
		this.measure = measure;
	}

	@EasyXML.MapToAttribute
	public Integer getMeasureIndex() {
		return measureIndex;
	}
	
	public void setMeasureIndex(Integer measure) {
		this.measureIndex = measure;
	}

	/**
	 * Returns an immutable one-element set; when fieldName is null the set holds a single null.
	 */
	public Set<String> getFieldNamesUsed() {
		return Collections.singleton(getFieldName());
	}

	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		AdhocTableSortField sortField = (AdhocTableSortField) o;

		// Null-safe comparison: two sort fields whose names are both null are equal.
		if (fieldName != null ? !fieldName.equals(sortField.fieldName) : sortField.fieldName != null) return false;

		return true;
	}

	public int hashCode() {
		return (fieldName != null ? fieldName.hashCode() : 0);
	}

	public String toString() {
		return new ToStringBuilder(this)
		.append("fieldName", fieldName)
		.append("path", path)
		.append("ascending", ascending)
		.append("measureIndex", measureIndex)
		.toString();
	}

	public AdhocTableSortField clone() throws CloneNotSupportedException {
		return (AdhocTableSortField) super.clone();
	}	
}
