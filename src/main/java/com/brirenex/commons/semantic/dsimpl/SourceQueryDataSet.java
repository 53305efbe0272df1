package com.brirenex.commons.semantic.dsimpl;

/**
 * This interface is used for Datasets that get their data from an underlying
 * query.
 */
public interface SourceQueryDataSet {
	/**
	 * Returns the query text this data set reads from.
	 */
	public String getQuery();
}
