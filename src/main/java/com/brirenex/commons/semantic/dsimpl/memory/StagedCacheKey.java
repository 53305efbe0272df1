/*
 * Identifies a staged in-memory cache entry by a snapshot of a semantic-layer data set, taken once
 * in the constructor from its alias, max rows, data source id, filter string, path and
 * "datasourceURI" parameter. Only those six values take part in equals and hashCode, so two data
 * sets with the same six values share a key. Column names and join info are still copied in, so
 * whoever holds a key can read them back.
 */
package com.brirenex.commons.semantic.dsimpl.memory;

import com.brirenex.commons.dataset.expr.JoinInfo;
import com.brirenex.commons.semantic.dsimpl.AbstractSemanticLayerDataSet;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;

public class StagedCacheKey implements Serializable {
	// implements hashCode and equals!!

	private static final long serialVersionUID = 5858752057575635158L;

	private String name;
	/**
	 * Filled from the data set's max row count, so the same alias fetched with a different row
	 * limit gets a different key.
	 */
	private int count = 0;

	private List<String> columnNames;
	private String dataSourceId;
	private JoinInfo joinInfo;
	private String filterInfo;

	private String path;

	private String datasourceURI;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getCount() {
		return count;
	}

	/**
	 * Changing any of the six compared fields after the key is stored in a hash-based map changes
	 * its hash code, and the entry can no longer be found under it.
	 */
	public void setCount(int count) {
		this.count = count;
	}

	public List<String> getColumnNames() {
		return columnNames;
	}

	public void setColumnNames(List<String> columnNames) {
		this.columnNames = columnNames;
	}

	public String getDataSourceId() {
		return dataSourceId;
	}

	public void setDataSourceId(String dataSourceId) {
		this.dataSourceId = dataSourceId;
	}

	public JoinInfo getJoinInfo() {
		return joinInfo;
	}

	public void setJoinInfo(JoinInfo joinInfo) {
		this.joinInfo = joinInfo;
	}



	public String getFilterInfo() {
		return filterInfo;
	}

	public void setFilterInfo(String filterInfo) {
		this.filterInfo = filterInfo;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	

	public String getDatasourceURI() {
		return datasourceURI;
	}

	public void setDatasourceURI(String datasourceURI) {
		this.datasourceURI = datasourceURI;
	}

	public StagedCacheKey(AbstractSemanticLayerDataSet abs) {
		name = abs.getAlias();
		count = abs.getMaxRows();
		// Copied into a new list, so later changes to the data set's column list do not show up in
		// this key.
		columnNames = new ArrayList<String>(abs.getColumnNames());

		dataSourceId = abs.getDatasourceId();

		joinInfo = abs.getJoinInfo();
		filterInfo = abs.getFilterString();

		path = abs.getPath();

		// Null when the data set has no parameter map or the map has no "datasourceURI" entry; a
		// non-String value there makes the cast throw ClassCastException.
		datasourceURI = (String) (abs.getParameterValues() != null ? abs.getParameterValues().get("datasourceURI") : null);
	}

	@Override
	public boolean equals(Object obj) {
		// The instanceof test also returns false for null, before any cast.
		if (!(obj instanceof StagedCacheKey))
			return false;

		if (obj == this)
			return true;

		StagedCacheKey target = (StagedCacheKey) obj;

		// column names and join info are not part of the key
		return new EqualsBuilder().append(getName(), target.getName()).append(getCount(), target.getCount())
				.append(getDataSourceId(), target.getDataSourceId()).append(getFilterInfo(), target.getFilterInfo())
				.append(getPath(), target.getPath()).append(getDatasourceURI(), target.getDatasourceURI()).isEquals();
	}

	@Override
	public int hashCode() {
		// Appends the same six fields as equals, in the same order, so equal keys always get equal
		// hash codes.
		return new HashCodeBuilder().append(name).append(count).append(dataSourceId).append(filterInfo)
				.append(path).append(datasourceURI).toHashCode();
	}
}
