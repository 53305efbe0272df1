/*
 * A data strategy whose four shown methods each throw a RuntimeException whenever they are called,
 * so any caller that routes a query here fails at once. The fields list is never read or written
 * in this class, and the logger is kept although unused.
 */
package com.brirenex.ji.adhoc.strategy;

import com.brirenex.commons.adhoc.AdhocField;
import com.brirenex.commons.dataset.DataSet;
import com.brirenex.commons.query.MultiLevelQuery;
import com.brirenex.ji.adhoc.AdhocUnifiedState;

import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class FlattenedWorkingDataSetStrategy extends BaseWrappingDataStrategy {
	@SuppressWarnings("unused")
	private static final Logger log = LogManager.getLogger(FlattenedWorkingDataSetStrategy.class);

	private List<AdhocField> fields;
	
	List<AdhocField> getFieldList() throws Exception {
         throw new RuntimeException("Should not be using FlattenedWorkingDataSet any more");
    }

	
	public AdhocField getFieldForName(String fieldName) throws Exception {
		throw new RuntimeException("Should not be using FlattenedWorkingDataSet any more");
	}


    public DataSet getRuntimeDataSet() throws Exception {
        throw new RuntimeException("Should not be using FlattenedWorkingDataSet any more");
    }
	
	public MultiLevelQuery getMultiLevelQuery(AdhocUnifiedState state) {
		throw new RuntimeException("Should not be using FlattenedWorkingDataSet any more");
	}
}
