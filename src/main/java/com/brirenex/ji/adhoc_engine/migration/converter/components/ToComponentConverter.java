/*
 * Contract for turning a source of type F into a component.
 */
package com.brirenex.ji.adhoc_engine.migration.converter.components;

import com.brirenex.ji.adhoc_engine.view.Component;

public interface ToComponentConverter<F, T extends Component> {
	public T convert(F source);
}
