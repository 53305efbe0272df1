package com.brirenex.commons.semantic;

import com.brirenex.commons.adhoc.AdhocMetadata;

/**
 * Gives the field metadata of saved ad hoc views in the form the older view code reads.
 */
public interface LegacyMetadataService {

	/**
	 * The field metadata of a saved ad hoc view (or of the view object itself).
	 */
	public AdhocMetadata getAdhocMetadata(Object adhocDataViewObject);
}
