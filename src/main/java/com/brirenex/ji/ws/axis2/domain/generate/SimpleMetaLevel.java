/*
 * Serializable bean for one node of the metadata tree. subLevels nests further SimpleMetaLevel
 * instances to any depth and items holds the leaves, so a reader walks it recursively from
 * SimpleMetaData's root level.
 */
package com.brirenex.ji.ws.axis2.domain.generate;

/**
 * A level (set) of the domain metadata: its properties, sub-levels and items.
 */
public class SimpleMetaLevel implements java.io.Serializable {
    private String id;
    private String label;
    private SimpleProperty[] properties;
    /**
     * The default constructor leaves every array field null, so code that walks the tree should
     * check for null before iterating.
     */
    private SimpleMetaLevel[] subLevels;
    private SimpleMetaItem[] items;

    public SimpleMetaLevel() {
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public SimpleProperty[] getProperties() {
        return properties;
    }

    public void setProperties(SimpleProperty[] properties) {
        this.properties = properties;
    }

    public SimpleMetaLevel[] getSubLevels() {
        return subLevels;
    }

    public void setSubLevels(SimpleMetaLevel[] subLevels) {
        this.subLevels = subLevels;
    }

    public SimpleMetaItem[] getItems() {
        return items;
    }

    public void setItems(SimpleMetaItem[] items) {
        this.items = items;
    }
}
