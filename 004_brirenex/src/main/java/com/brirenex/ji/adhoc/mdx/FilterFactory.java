/*
 * Keeps the ad hoc unified state and, when constructed, looks up the cube named by the metadata in
 * the connection's OLAP schema; any exception from getting the connection or schema propagates to
 * the caller.
 */
package com.brirenex.ji.adhoc.mdx;

import com.brirenex.ji.adhoc.AdhocUnifiedState;
import com.brirenex.ji.adhoc.metadata.AdhocOLAPMetadata;

import org.apache.log4j.Logger;
import org.olap4j.metadata.Cube;
import org.olap4j.metadata.Schema;

public class FilterFactory {

	private Logger log = Logger.getLogger(FilterFactory.class);

	private AdhocUnifiedState state;

	private Cube cube;

	public FilterFactory(AdhocOLAPMetadata metadata, AdhocUnifiedState state)
			throws Exception {

		this.state = state;
		
		Schema schema = metadata.getConnection().getOlapSchema();
		cube = schema.getCubes().get(metadata.getCubeName());
	}

	
	
	
}
