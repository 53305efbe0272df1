/*
 * Presents ad hoc state as a multi-axis query, though the constructor reads and stores nothing
 * from it.
 */
package com.brirenex.ji.adhoc.query;

import com.brirenex.commons.query.MultiAxisQuery;
import com.brirenex.ji.adhoc.AdhocUnifiedState;

public class AdhocMultiAxisQuery implements MultiAxisQuery {

	public AdhocMultiAxisQuery(AdhocUnifiedState adhocState) {
	}


}
