/*
 * Builds a new unrolled data set from the wrapped strategy for each request, using the OLAP
 * subclass when the adhoc data is OLAP, and uses it both to describe fields and to serve data.
 * getFieldList merges the wrapped strategy's fields with the unrolled columns, and an unrolled
 * column replaces a field with the same name. getRuntimeDataSet gets a working data set from the
 * wrapped strategy, turns it into a dimension data set and attaches it to the unrolled set it
 * returns. The filter methods delegate to the wrapped strategy as an MDXDataStrategy.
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
import com.brirenex.ji.adhoc.query.CompiledQuery;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Exposes the dimension data set of the wrapped strategy as an unrolled dimension dataset,
 * whose rows are the data cells in row major order
 */
public class UnrolledDimensionDataSetStrategy extends BaseWrappingDataStrategy
{
	private static final Logger log = LogManager.getLogger(UnrolledDimensionDataSetStrategy.class);

	/**
	 * Number of runtime rows dumped to the debug log before the dump stops.
	 */
	private int LOG_DISPLAY_ROW = 20;
	
	public UnrolledDimensionDataSetStrategy()
	{
	}

	public List<AdhocField> getFieldList(CompiledQuery cq) throws Exception
	{
		UnrolledDimensionDataSet udds = getUnrolledDimensionDataSet(cq);

		// start with the fields of the wrapped strategy
		Map<String, AdhocField> fieldMap = new LinkedHashMap<String, AdhocField>();		
		for(AdhocField f: ((InternalDataStrategy)getWrappedStrategy()).getFieldList(cq))
		{
			fieldMap.put(f.getName(), f);
		}

		// process each column of the udds (in its order) with its mapping and create a new meta data
		// entry for it
		int i = 0;
		for(ColumnInfo c: udds.getColumnInfoList())
		{
			AdhocField newField = new AdhocField(c.getName(), c.getType());
			AdhocDDSField fieldMapping = udds.getMapping(c.getName());
			// Records the mapping type and format on each field, so consumers can tell how the
			// column was derived.
			newField.setProperty("udds_mapping", fieldMapping.getMappingType().toString());
			newField.setProperty("format", fieldMapping.getFormat());
			newField.setDisplay(c.getDisplay());
			AdhocField oldField = fieldMap.get(newField.getName());
			
			if (oldField != null)
			{
				log.debug("old field " + oldField + " replaced by " + newField);
			}

			// Replacing an existing key keeps that field's original position in the LinkedHashMap,
			// and new names are appended at the end.
			fieldMap.put(newField.getName(), newField);
			log.debug("METADATA[" + i + "] = " + c.getName() + ", " + fieldMapping.getMappingType().toString() + ", " + c.getDisplay());
			i++;
		}
		return new ArrayList<AdhocField>(fieldMap.values());
	}

    public DataSet getRuntimeDataSet(CompiledQuery cq) throws Exception
    {
		UnrolledDimensionDataSet udds = getUnrolledDimensionDataSet(cq);
		
		WorkingDataSet wds = null;
		
		// pass the request down to the wrapped strategy
		try {
			// The cast is inside the try, so a result that is not a WorkingDataSet, like any
			// exception, falls back to getWorkingDataSet.
			wds = (WorkingDataSet)((InternalDataStrategy)getWrappedStrategy()).getRuntimeDataSet(cq);
		}
		catch (Exception ex) {
			wds = ((InternalDataStrategy)getWrappedStrategy()).getWorkingDataSet(cq);
		}
		DimensionDataSet dds = ((InternalDataStrategy)getWrappedStrategy()).getDimensionDataSet(wds, true, cq);
		udds.setDimensionDataSet(dds);
		
		// dump the first rows of the data set
		if (log.isDebugEnabled())
		{
			List<ColumnInfo> columnInfoList = udds.getColumnInfoList();
			int k = 0;
			for(ColumnInfo columnInfo: columnInfoList)
			{
				log.debug("RT-META[" + k  + "] = " + columnInfo.getName() + ", " + columnInfo.getDisplay() + ", " + columnInfo.getType());
				k++;
			}
			
			// The dump walks a separate iterator that it closes afterwards. Once 20 rows are
			// logged it reads one more row, logs the "and more" marker, and stops.
			DataSetIterator dsi = udds.getIterator();
			int colCount = udds.getColumnCount();
			k = 0;
			while(dsi.next())
			{
				if (k >= LOG_DISPLAY_ROW)
				{
					log.debug("RT-ROW[" + k  + "] and more!");
					break;
				}
				StringBuffer buf = new StringBuffer("RT-ROW[" + k  + "] = ");
				for (int i=0; i < colCount; i++)
				{
					String cellValue = " [" + dsi.getObject(i) + "] ";
					buf.append(cellValue);
				}
				log.debug(buf.toString());
				k++;
			}
			dsi.close();
		}
        
		return udds;
    }
    
    private UnrolledDimensionDataSet getUnrolledDimensionDataSet(CompiledQuery cq)
    {
    	// A new instance is built on every call, so getFieldList and getRuntimeDataSet never share
    	// an unrolled data set.
    	if (getWrappedStrategy().getAdhocData().isOLAP())
    	{
    		return new UnrolledOLAPDimensionDataSet(getWrappedStrategy(), cq);
    	}
    	return new UnrolledDimensionDataSet(getWrappedStrategy(), cq);    	
    }    

	public List<Expression> getFiltersFromPathList(AdhocQueryAxis queryAxis, List<String> paths, boolean include) throws Exception
	{
		// The wrapped strategy must be an MDXDataStrategy, otherwise this cast and the casts in
		// the next two methods throw ClassCastException.
		return ((MDXDataStrategy)getWrappedStrategy()).getFiltersFromPathList(queryAxis, paths, include);
	}

	public List<Expression>  getMemberExpressionList(String fieldLabel, int i, Expression valueFilter) throws Exception 
	{
		return ((MDXDataStrategy)getWrappedStrategy()).getMemberExpressionList(fieldLabel, i, valueFilter);
	}

	@Override
	public int getMaxFilterValues()
	{
		return ((MDXDataStrategy)getWrappedStrategy()).getMaxFilterValues();
	}		
}
