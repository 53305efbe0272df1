/*
 * Stand-in for org.eigenbase.resgen.ResourceDefinition,
 * the outside OLAP engine. Only the members that the parts call.
 */
package org.eigenbase.resgen;

public class ResourceDefinition {

    private final String key;
    private final String baseMessage;

    public ResourceDefinition(String key, String baseMessage, String[] props) {
        this.key = key;
        this.baseMessage = baseMessage;
    }

    public String getKey() {
        return key;
    }

    // the method the I18N aspect advises
    public mondrian.olap.MondrianException ex(String message) {
        return new mondrian.olap.MondrianException(baseMessage + ": " + message);
    }
}
