/*
 * Contract for factories that say whether they handle a data source definition and, if they do,
 * build its data sets and list or look up named transforms on a data set.
 */
package com.brirenex.commons.semantic.dsimpl;

import com.brirenex.commons.dataset.DataSet;
import com.brirenex.commons.dataset.DataSetTransform;
import com.brirenex.jasperserver.api.metadata.common.domain.DataSource;

import java.util.List;

public interface DataSetFactory {
	/**
	 * Checked first, so the other methods are called only for definitions this factory accepts.
	 */
	public boolean supports(DataSource dataSetDef);
	public List getDataSets(DataSource dataSetDef) throws Exception;
	public List getTransforms(DataSet dataset) throws Exception;
	public DataSetTransform getTransform(DataSet dataset, String transformName) throws Exception;
}
