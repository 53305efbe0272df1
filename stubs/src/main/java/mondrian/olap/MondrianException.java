/*
 * Stand-in for mondrian.olap.MondrianException,
 * the outside OLAP engine. Only the members that the parts call.
 */
package mondrian.olap;

public class MondrianException extends RuntimeException {

    public MondrianException(String message) {
        super(message);
    }

    public MondrianException(String message, Throwable cause) {
        super(message, cause);
    }
}
