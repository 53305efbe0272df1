/*
 * Stand-in for mondrian.xmla.XmlaException,
 * the outside OLAP engine. Only the members that the parts call.
 */
package mondrian.xmla;

import mondrian.olap.MondrianException;

public class XmlaException extends MondrianException {

    public XmlaException(String message, Throwable cause) {
        super(message, cause);
    }

    public static Throwable getRootCause(Throwable throwable) {
        Throwable root = throwable;
        while (root.getCause() != null && root.getCause() != root) {
            root = root.getCause();
        }
        return root;
    }
}
