package com.brirenex.commons.xml;

public interface EasyXMLMapping {
}
