package com.brirenex.commons.xml;

/**
 * An object told when EasyXML has read all its properties.
 */
public interface EasyXMLInittable {

    void easyXMLisDone();
}
