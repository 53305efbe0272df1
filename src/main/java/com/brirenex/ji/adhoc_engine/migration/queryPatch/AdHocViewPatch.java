package com.brirenex.ji.adhoc_engine.migration.queryPatch;

import com.brirenex.ji.adhoc.AdhocUnifiedState;
import com.brirenex.ji.adhoc_engine.AdhocView;

/**
 * A migration fix for an AdhocView. Callers must keep the returned instance, since an
 * implementation may return a copy and leave the input untouched.
 */
public interface AdHocViewPatch {

	/**
	 * Apply any fixes to the input adhocView and return the fixed instance.
	 * 
	 * The implementing classes might fix the input instance directly and return it, 
	 * or leave it unmodified and return a fixed copy. 
	 * 
	 * @param adhocView the view to fix
	 * @param state the unified state the view belongs to
	 * @return An instance of {@link AdhocView} with all the needed fixes done.
	 */
	public AdhocView apply(AdhocView adhocView, AdhocUnifiedState state);

}
