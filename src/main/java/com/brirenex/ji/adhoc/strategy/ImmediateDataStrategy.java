package com.brirenex.ji.adhoc.strategy;

import com.brirenex.commons.adhoc.AdhocField;
import com.brirenex.commons.semantic.dsimpl.AbstractSemanticLayerDataSet;
import com.brirenex.commons.semantic.dsimpl.SemanticLayerField;
import com.brirenex.commons.semantic.dsimpl.memory.MemoryDataSet;
import com.brirenex.ji.adhoc.metadata.AdhocLiveMetadata;
import com.brirenex.ji.adhoc.query.CompiledQuery;

import java.util.Map;

public class ImmediateDataStrategy extends NewClassicDataStrategy {

	/**
	 * Valid only for live metadata; getLiveMetadata's cast depends on this check.
	 */
	@Override
	public boolean isValid() {
		return getAdhocData() instanceof AdhocLiveMetadata;
	}

	protected AdhocLiveMetadata getLiveMetadata() {
		return (AdhocLiveMetadata) getAdhocData();
	}
	
	/**
	 * Builds an in-memory data set wrapping the live metadata's data set.
	 *
	 * @param cq
	 * @return
	 * @throws Exception
	 */
	@Override
	protected AbstractSemanticLayerDataSet getBaseQueryDataSet(CompiledQuery cq) throws Exception {
		// Column metadata comes from the adhoc field list. Rows come from the live metadata's data
		// set, which is wrapped at the end.
		MemoryDataSet memds = (MemoryDataSet) getSchema().createDataSet("memory");
		for (AdhocField f : getAdhocData().getFieldList()) {
			if (!f.isCalculated()) {  // should never have calculated fields in live metadata?  but if so don't include them
				SemanticLayerField slField = new SemanticLayerField();
				slField.setName(f.getName());
				slField.setType(f.getType());
				slField.setProperty("jr.description", f.getDescription());
				Map propMap = f.getPropertyMap();
				if (propMap != null) {
					// Property names and values are cast to String; any other type throws
					// ClassCastException.
					for (Object propName : propMap.keySet()) {
						if ( ! propName.equals("jr.description") // now that semantic layer sets this, don't override
								&& ! propName.equals("jr.description")) {  // same for this, use value provided
							slField.setProperty((String) propName, (String) propMap.get(propName));								
						}
					}
				}
				memds.addColumnInfo(slField);
			}
		}
		// Wrapping happens after all columns are added, so the memory data set exposes only the
		// non-calculated fields.
		memds.setWrappedDataSet(getLiveMetadata().getDataSet());
		return memds;
	}


}
