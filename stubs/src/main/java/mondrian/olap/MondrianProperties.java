/*
 * Stand-in for mondrian.olap.MondrianProperties,
 * the outside OLAP engine. Only the members that the parts call.
 */
package mondrian.olap;

import java.util.Properties;

public class MondrianProperties extends Properties {

    private static final MondrianProperties INSTANCE = new MondrianProperties();

    public static MondrianProperties instance() {
        return INSTANCE;
    }

    // the method the profiling aspect advises; there are no property files to load here
    public void populate() {
    }
}
