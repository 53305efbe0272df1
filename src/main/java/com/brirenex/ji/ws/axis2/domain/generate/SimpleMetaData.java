/*
 * Plain serializable bean that carries domain metadata in two fields: a flat array of
 * SimpleProperty pairs and one SimpleMetaLevel, from which the nested tree of levels and items
 * hangs.
 */
package com.brirenex.ji.ws.axis2.domain.generate;

/**
 * Domain metadata: its properties and the root level of its tree.
 */
public class SimpleMetaData implements java.io.Serializable {
    private SimpleProperty[] properties;
    private SimpleMetaLevel rootLevel;

    public SimpleMetaData() {
    }

    public SimpleProperty[] getProperties() {
        return properties;
    }

    public void setProperties(SimpleProperty[] properties) {
        this.properties = properties;
    }

    public SimpleMetaLevel getRootLevel() {
        return rootLevel;
    }

    public void setRootLevel(SimpleMetaLevel rootLevel) {
        this.rootLevel = rootLevel;
    }
}
