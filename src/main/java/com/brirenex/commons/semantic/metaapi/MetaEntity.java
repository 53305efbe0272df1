/*
 * Base of metadata nodes: id, label, parent level and a property map with object and string reads
 * and additions.
 */
package com.brirenex.commons.semantic.metaapi;

import java.util.Map;

public interface MetaEntity extends MetaDataConstants {

    public Map getProperties();

    public void addProperty(String name, Object prop);

    public Object getProperty(String propName);

    public String getPropertyString(String propName);

    public String getId();

    public String getLabel();

    public MetaLevel getParentLevel();
}
