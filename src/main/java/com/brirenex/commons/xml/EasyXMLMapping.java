package com.brirenex.commons.xml;

/**
 * An object that decides itself how some of its properties are written.
 */
public interface EasyXMLMapping {

    /**
     * How the property is written, or null to follow its annotations.
     */
    EasyXML.Mapping getPropertyXMLMapping(String propName);
}
