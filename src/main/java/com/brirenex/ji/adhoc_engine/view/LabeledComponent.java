/*
 * Mixin adding a label whose setter returns C for chaining.
 */
package com.brirenex.ji.adhoc_engine.view;

public interface LabeledComponent<C extends Component> {

	String COMPONENT_LABEL = "label";

    String getLabel();

	@SuppressWarnings("unchecked")
	C setLabel(String label);

}
