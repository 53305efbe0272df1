/*
 * Stand-in for org.eigenbase.xom.XOMException,
 * the outside OLAP engine. Only the members that the parts call.
 */
package org.eigenbase.xom;

public class XOMException extends Exception {

    public XOMException(String message) {
        super(message);
    }

    public XOMException(Throwable cause, String message) {
        super(message, cause);
    }
}
