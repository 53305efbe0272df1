/*
 * Stand-in for org.eigenbase.xom.DOMWrapper,
 * the outside OLAP engine. Only the members that the parts call.
 */
package org.eigenbase.xom;

public interface DOMWrapper {

    String getTagName();

    // null when the attribute is absent
    String getAttribute(String attrName);

    DOMWrapper[] getElementChildren();
}
