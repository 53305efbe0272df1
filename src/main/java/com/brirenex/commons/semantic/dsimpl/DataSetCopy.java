/*
 * A data set that stands for a copy of another one. Each call to getSource resolves the wrapped
 * source's references, creates a new data set of the same type through the resolver and copies the
 * query and generic settings into it. Callers work with that result, because iterating the copy
 * itself always fails.
 */
package com.brirenex.commons.semantic.dsimpl;

import com.brirenex.commons.dataset.DataSetIterator;
import com.brirenex.commons.dataset.GenericDataSet;
import com.brirenex.commons.xml.EasyXML;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class DataSetCopy extends AbstractSemanticLayerDataSet {
	private static final Log log = LogFactory.getLog(DataSetCopy.class);
	public static final String DATA_SET_COPY = "dataSetCopy";
	private String dataSetType;
	
	public DataSetCopy() {
	}
	@Override
	public GenericDataSet getSource() {
		// The wrapped source must be an AbstractSemanticLayerDataSet or this cast fails.
		AbstractSemanticLayerDataSet source = (AbstractSemanticLayerDataSet) super.getSource();
		source = source.resolveReferences();
		// A new instance on every call, so changes made to the result never reach the original
		// source.
		AbstractSemanticLayerDataSet newSource = getDataSourceResolver().createDataSet(source.getDataSetType());
		source.copyQueryInfo(newSource);
		source.copyGenericInfo(newSource);
		return newSource;
	}
	@Override
	public DataSetIterator getIterator() {
		// Always throws; callers must iterate the data set returned by getSource.
		throw new IllegalArgumentException("getIterator() shouldn't get called on a copy");
	}
	/**
	 * Written and read as an XML attribute through the EasyXML annotation.
	 */
	@Override
	@EasyXML.MapToAttribute
	public String getDataSetType() {
		return dataSetType;
	}
	public void setDataSetType(String dataSetType) {
		this.dataSetType = dataSetType;
	}
	
}
