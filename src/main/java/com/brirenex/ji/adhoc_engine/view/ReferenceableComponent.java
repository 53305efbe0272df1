/*
 * Mixin adding a reference string whose setter returns C for chaining.
 */
package com.brirenex.ji.adhoc_engine.view;

public interface ReferenceableComponent<C extends Component> {

	String COMPONENT_REFERENCE = "reference";


    String getReference();

	@SuppressWarnings("unchecked")
	C setReference(String reference);

}
