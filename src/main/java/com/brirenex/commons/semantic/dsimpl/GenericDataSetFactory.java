/*
 * Abstract base for data set factories. Subclasses decide which DataSource they support and build
 * its data sets, while transforms and possible-value lookups return null by default.
 */
package com.brirenex.commons.semantic.dsimpl;

import com.brirenex.commons.dataset.DataSet;
import com.brirenex.commons.dataset.DataSetTransform;
import com.brirenex.commons.dataset.GenericDataSet;
import com.brirenex.jasperserver.api.metadata.common.domain.DataSource;

import java.util.List;

public abstract class GenericDataSetFactory implements DataSetFactory{

	/**
	 * @see DataSetFactory#getDataSets(DataSource)
	 */
	public abstract List getDataSets(DataSource ds) throws Exception;

	/**
	 * @see DataSetFactory#supports(DataSource)
	 */
	public abstract boolean supports(DataSource ds);

	/**
	 * @see DataSetFactory#getTransform(DataSet, String)
	 */
	public DataSetTransform getTransform(DataSet ds, String xformType) throws Exception{
		// No transforms by default; callers get null rather than an empty list or a transform.
		return null;
	}
	
	/**
	 * @see DataSetFactory#getTransforms(DataSet)
	 */
	public List getTransforms(DataSet ds) throws Exception{
		return null;
	}
	
	/**
	 * A transform of type "copy" whose apply methods return null and leave both data sets
	 * untouched.
	 */
	public class Copy implements DataSetTransform{
		public String getType() {
			return "copy";
		}
		
		public String apply(DataSet src, DataSet target) {
			return null;
		}
		
		public String apply(DataSet src, DataSet target, Object which) {
			return null;
		}
	}

	/**
	 * Default gives no possible-values data set for any input.
	 */
	public GenericDataSet getPossibleValuesDataSet(GenericDataSet input){
		return null;
	}

}
