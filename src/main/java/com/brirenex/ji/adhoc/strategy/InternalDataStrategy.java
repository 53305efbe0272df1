package com.brirenex.ji.adhoc.strategy;

import com.brirenex.commons.adhoc.AdhocField;
import com.brirenex.commons.datarator.WorkingDataSet;
import com.brirenex.commons.dataset.DataSet;
import com.brirenex.commons.dimengine.DimensionDataSet;
import com.brirenex.ji.adhoc.query.CompiledQuery;

import java.util.List;
import java.util.Map;

/**
 * Internal interface to convert datasets into one common AdhocField list
 * and DataSet implementation
 */
interface InternalDataStrategy {

    /**
     * Returns the AdhocField list representing all queryable fields.
     *
     * @return
     */
    List<AdhocField> getFieldList(CompiledQuery cq) throws Exception;
    
	/**
	 * Creates a RUNTIME data set, which has calculated fields, local
	 * filters and sorts.  This is for use by table, chart, etc. engines
	 * when they need a dataset on the server.
	 * 
	 * @return
	 * @throws Exception 
	 */
	DataSet getRuntimeDataSet(CompiledQuery cq) throws Exception;

	/** 
	 * Returns DataSet using faster method which vary depending on engine of data item. 
	 * 
	 * @throws Exception 
	*/
	WorkingDataSet getWorkingDataSet(CompiledQuery cq) throws Exception;

	/**
	 * 
	 * @param includeFieldMgtOps indicates if field management, i.e. calculated fields/sorts/filters should be included in query
	 * @return
	 */
	WorkingDataSet getWorkingDataSet(boolean includeFieldMgtOps, CompiledQuery cq) throws Exception;

	/**
	 * Returns an optimized DataSet without applying parameters in
	 * the query.  This is used when getting ready to apply parameters
	 * in a separate process.  When applying parameters, it should
	 * pass in the roots of the created dataset (which will be flat
	 * files or in-memory- anything created by prior logic using
	 * this).
	 *
	 * @param wds
	 * @param includeFieldMgtOps indicates if field management, i.e. calculated fields/sorts/filters should be included in query
	 * @param cq
	 * @return
	 */
	DimensionDataSet getDimensionDataSet(WorkingDataSet wds, boolean includeFieldMgtOps, CompiledQuery cq) throws Exception;

	/**
	 * Returns an optimized DataSet without applying parameters in
	 * the query.  This is used when getting ready to apply parameters
	 * in a separate process.  When applying parameters, it should
	 * pass in the roots of the created dataset (which will be flat
	 * files or in-memory- anything created by prior logic using
	 * this).
	 *
	 * @param wds
	 * @param includeFieldMgtOps indicates if field management, i.e. calculated fields/sorts/filters should be included in query
	 * @param cq
	 * @param appendQueryExecutionTime - indicates if the query execution time should be appended as extra dimension column.
	 * @return
	 */
	DimensionDataSet getDimensionDataSet(WorkingDataSet wds, boolean includeFieldMgtOps, CompiledQuery cq, boolean appendQueryExecutionTime) throws Exception ;

	/**
	 * returns the dimension names used when getting the dimension data set
	 * mapped to the fields they represent, needed for joining the filters back to it
	 */
	Map<String, AdhocDDSField> getDimensionDataSetMapping(CompiledQuery cq);


}
