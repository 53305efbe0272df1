/*
 * Generic tree node for the view model, holding an insertion-ordered property map, a type string
 * and an ordered list of child components. The self type C lets setters return the concrete
 * subclass for fluent chaining. The copy constructor rebuilds a whole subtree by reflection, and
 * accept walks the tree depth-first, visiting a node before its children.
 */
package com.brirenex.ji.adhoc_engine.view;

import com.brirenex.ji.adhoc_engine.view.ast.ComponentVisitor;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class BaseComponent<C extends BaseComponent<C>> implements Component{
    private Map<String, Object> propertyMap;
    private String componentType;
    private List<Component> components;

    public BaseComponent() {
        //do not switch to immutable map, it needs to be easily changeable
        propertyMap = new LinkedHashMap<String, Object>();
        components = new ArrayList<Component>();
    }

    /**
     * Copies properties and type, then copies each child through its class's public constructor
     * taking a Component, so every child class needs one. Any reflection failure becomes a
     * RuntimeException naming the class. If the original's child list is null, this copy's list
     * stays null too.
     */
    public BaseComponent(Component original) {
        setProperties(original.getProperties());
        setComponentType(original.getComponentType());
        List<Component> subComponents = original.getComponents();
        if (subComponents != null) {
            List<Component> copyComponents = new ArrayList<Component>(subComponents.size());
            for (Component subComponent : subComponents) {
                try {
                    Class<? extends Component> componentClass = (Class<? extends Component>) subComponent.getClass();
                    Constructor<? extends Component> constructor = componentClass.getConstructor(Component.class);
                    copyComponents.add(constructor.newInstance(subComponent));
                } catch (Exception e) {
                    throw new RuntimeException(String.format("Unsupported component type: %s", subComponent.getClass()));
                }
            }
            setComponents(copyComponents);
        }
    }

    @Override
    public Map<String, Object> getProperties() {
        return propertyMap;
    }


    @SuppressWarnings("unchecked")
    public C setProperties(Map<String, Object> properties) {
        // Copies the given map, so later changes to the caller's map do not reach this component.
        this.propertyMap = new LinkedHashMap<String, Object>(properties);
        return (C) this;
    }

    @Override
    public Object getProperty(String key) {
        return propertyMap.get(key);
    }

    @SuppressWarnings("unchecked")
    protected C setProperty(String key, Object value) {
        propertyMap.put(key, value);
        return (C) this;
    }

    @Override
    public String getComponentType() {
        return componentType;
    }

    @SuppressWarnings("unchecked")
    public C setComponentType(String type) {
        this.componentType = type;
        return (C) this;
    }

    @Override
    public List<Component> getComponents() {
        return components;
    }

    @Override
    public void accept(ComponentVisitor visitor) {
        // Pre-order traversal: the visitor sees this node, then each child subtree in list order.
        visitor.visit(this);
        if (getComponents() != null && !getComponents().isEmpty()) {
            for (Component component : getComponents()) {
                component.accept(visitor);
            }
        }
    }

    @SuppressWarnings("unchecked")
    public C setComponents(List<? extends Component> components) {
        // Keeps the given list itself rather than a copy, so later changes to it show in this
        // component; null is stored as is.
        this.components = (List<Component>) components;
        return (C) this;
    }

    @SuppressWarnings("unchecked")
    public C addSubComponent(Component component) {
        components.add(component);
        return (C) this;
    }
}
