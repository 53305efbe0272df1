/*
 * Serializable bean for one leaf of the metadata tree. Instances sit in a SimpleMetaLevel's items
 * array and hold only text fields plus their own key and value properties.
 */
package com.brirenex.ji.ws.axis2.domain.generate;

/**
 * A field of the domain metadata, with its Java type and properties.
 */
public class SimpleMetaItem implements java.io.Serializable {
    private String id;
    private String label;
    /**
     * The type is held as text; nothing here checks that it names a real class.
     */
    private String javaType;
    private SimpleProperty[] properties;

    public SimpleMetaItem() {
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

    public String getJavaType() {
        return javaType;
    }

    public void setJavaType(String javaType) {
        this.javaType = javaType;
    }

    public SimpleProperty[] getProperties() {
        return properties;
    }

    public void setProperties(SimpleProperty[] properties) {
        this.properties = properties;
    }
}
