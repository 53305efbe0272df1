/*
 * Keeps the ad hoc state and, at construction, resolves the cube named by the metadata from its
 * connection's schema, so lookup errors surface from the constructor.
 */
package com.brirenex.ji.adhoc.mdx;

import com.brirenex.ji.adhoc.AdhocUnifiedState;
import com.brirenex.ji.adhoc.metadata.AdhocOLAPMetadata;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.olap4j.metadata.Cube;

public class FilterFactory {

	private AdhocUnifiedState state;
	private Cube cube;

	private Logger log = LogManager.getLogger(FilterFactory.class);
	
	public FilterFactory(AdhocOLAPMetadata metadata, AdhocUnifiedState state) throws Exception {
		this.state = state;
		this.cube = metadata.getConnection().getOlapSchema().getCubes().get(metadata.getCubeName());
	}
		
}
