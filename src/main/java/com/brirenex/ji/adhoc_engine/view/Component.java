/*
 * Node contract for the view tree: a property map, a type name, child components and visitor
 * dispatch.
 */
package com.brirenex.ji.adhoc_engine.view;

import com.brirenex.ji.adhoc_engine.view.ast.ComponentVisitor;

import java.util.List;
import java.util.Map;

public interface Component {

    Map<String, Object> getProperties();

    Object getProperty(String key);

    String getComponentType();

    List<Component> getComponents();

    void accept(ComponentVisitor visitor);

}
