package com.brirenex.ji.adhoc_engine.view;

/**
 * Component to represent a collection of already used components
 *
 */
public class CollectionComponent extends BaseComponent<CollectionComponent> {

    /**
     * The collection name becomes the component type, e.g. "filters".
     */
    public CollectionComponent(String collectionName) {
        setComponentType(collectionName);
    }

    public CollectionComponent(Component original) {
        super (original);
    }
}
