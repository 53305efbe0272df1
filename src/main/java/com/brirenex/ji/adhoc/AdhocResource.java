/*
 * Lets a resource expose and replace its AdhocState.
 */
package com.brirenex.ji.adhoc;

public interface AdhocResource {
	public AdhocState getAdhocState();
	public void setAdhocState(AdhocState state);
}
