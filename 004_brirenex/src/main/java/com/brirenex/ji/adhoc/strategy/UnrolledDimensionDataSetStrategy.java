/*
 * Wraps another data strategy and exposes its crosstab result as an UnrolledDimensionDataSet.
 * getFieldList merges the wrapped strategy's fields with the unrolled columns. getRuntimeDataSet
 * builds a fresh unrolled set, attaches the dimension data set produced by the wrapped strategy,
 * and under debug logging dumps a sample. Filter calls are forwarded to the wrapped strategy cast
 * to MDXDataStrategy.
 */
package com.brirenex.ji.adhoc.strategy;

import com.brirenex.commons.adhoc.AdhocField;
import com.brirenex.commons.datarator.ColumnInfo;
import com.brirenex.commons.datarator.WorkingDataSet;
import com.brirenex.commons.dataset.DataSet;
import com.brirenex.commons.dataset.DataSetIterator;
import com.brirenex.commons.dataset.expr.Expression;
import com.brirenex.commons.dimengine.DimensionDataSet;
import com.brirenex.ji.adhoc.AdhocQueryAxis;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class UnrolledDimensionDataSetStrategy extends BaseWrappingDataStrategy {

	private static final Logger log = Logger.getLogger(UnrolledDimensionDataSetStrategy.class);

	/**
	 * Maximum number of records printed by the debug dump in getRuntimeDataSet.
	 */
	private int LOG_DISPLAY_ROW = 20;


	@Override
	public List<AdhocField> getFieldList() throws Exception {
    	UnrolledDimensionDataSet udds = getUnrolledDimensionDataSet();
    	Map <String, AdhocField> fieldMap = new LinkedHashMap<String, AdhocField>();
		for(AdhocField f : getWrappedStrategy().getFieldList()) {
			fieldMap.put(f.getName(), f);
		}

    	int i = 0;
    	// Unrolled columns overwrite wrapped fields of the same name; LinkedHashMap keeps a
    	// replaced field in its original position and appends new names at the end.
    	for(ColumnInfo c : udds.getColumnInfoList()) {
    		AdhocField newField = new AdhocField(c.getName(), c.getType());
    		AdhocDDSField fieldMapping = udds.getMapping(c.getName());
    		// Each add method in UnrolledDimensionDataSet records a mapping with its column, which
    		// this lookup depends on; the mapping kind is exposed through the udds_mapping
    		// property.
    		newField.setProperty("udds_mapping", fieldMapping.getMappingType().toString());
    		newField.setProperty("format", fieldMapping.getFormat());
    		newField.setDisplay(c.getDisplay());

    		AdhocField oldField = fieldMap.get(newField.getName());
    		
    		if(oldField != null) {
    			log.debug("old field " + oldField + " replaced by " + newField);
    		}
    		fieldMap.put(newField.getName(), newField);
    		
    		log.debug("METADATA[" + i + "] = " + c.getName() + ", " + fieldMapping.getMappingType().toString() + ", " + c.getDisplay());
    		i++;
    	}
    	
    	return new ArrayList<AdhocField>(fieldMap.values());
	}

	@Override
	public DataSet getRuntimeDataSet() throws Exception {
    	UnrolledDimensionDataSet udds = getUnrolledDimensionDataSet();
    	WorkingDataSet wds = null;
		try {
			// Any failure, including a runtime data set that is not a WorkingDataSet, falls back
			// to the wrapped strategy's working data set.
			wds = (WorkingDataSet) getWrappedStrategy().getRuntimeDataSet();		
		} catch(Exception ex) {
			//fall back to the wrapped strategy's working data set
			wds = getWrappedStrategy().getWorkingDataSet();
		}
		
		DimensionDataSet dds = getWrappedStrategy().getDimensionDataSet(wds, true);		
		udds.setDimensionDataSet(dds);

		// The dump uses its own iterator and closes it; each getIterator call returns a new one,
		// so callers still start from the first record. Example: with 25 records, records 0 to 19
		// are printed and the 21st logs the overflow line.
		if(log.isDebugEnabled()) {

			List<ColumnInfo> columnInfoList = udds.getColumnInfoList();
			int k = 0;
			for(ColumnInfo columnInfo : columnInfoList) {
				log.debug("RT-META[" + k + "] = " + columnInfo.getName() + ", " + columnInfo.getDisplay() + ", " + columnInfo.getType());
				k++;
			}
	
			DataSetIterator dsi = udds.getIterator();
			int colCount = udds.getColumnCount();
			k = 0;
			while(dsi.next()) {
				if(k >= LOG_DISPLAY_ROW) {
					log.debug("RT-ROW[" + k + "] and more!");
					break;
				}
				StringBuffer buf = new StringBuffer("RT-ROW[" + k + "] = ");
				for(int i = 0; i < colCount; i++) {
					buf.append(" [" + dsi.getObject(i) + "] ");
				}
				log.debug(buf.toString());
				k++;
			}
			dsi.close();
			return udds;
		} else {
			return udds;
		}
	}

	private UnrolledDimensionDataSet getUnrolledDimensionDataSet() {
		// OLAP crosstabs use the OLAP subclass; a new instance is built on every call, so the
		// field list and the runtime data set do not share one.
		if(getState().forOLAPCrosstab()) {
    		return new UnrolledOLAPDimensionDataSet(getWrappedStrategy());
    	} else {
    		return new UnrolledDimensionDataSet(getWrappedStrategy());
    	}
	}

	/**
	 * These delegations require the wrapped strategy to be an MDXDataStrategy; any other type
	 * throws ClassCastException.
	 */
	@Override
	public void updateFilters(SubFilter newFilter) throws Exception {
		((MDXDataStrategy)getWrappedStrategy()).updateFilters(newFilter);
	}

	public List<Expression> getFiltersFromPathList(AdhocQueryAxis queryAxis,
			List<String> paths, boolean include) throws Exception {
		return ((MDXDataStrategy)getWrappedStrategy()).getFiltersFromPathList(queryAxis, paths, include);
	}

	@Override
	public List<Expression> getMemberExpressionList(String fieldLabel, int i, Expression valueFilter) throws Exception {
		return ((MDXDataStrategy)getWrappedStrategy()).getMemberExpressionList(fieldLabel, i, valueFilter);
	}

	@Override
	public int getMaxFilterValues() {
		return ((MDXDataStrategy)getWrappedStrategy()).getMaxFilterValues();
	}
}
