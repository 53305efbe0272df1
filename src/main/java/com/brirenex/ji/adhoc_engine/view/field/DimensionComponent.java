/*
 * Adds nothing to BaseComponent beyond fixing its chaining type to DimensionComponent.
 */
package com.brirenex.ji.adhoc_engine.view.field;

import com.brirenex.ji.adhoc_engine.view.BaseComponent;

public class DimensionComponent extends BaseComponent<DimensionComponent> {

}
