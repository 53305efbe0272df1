/*
 * Stand-in for mondrian.rolap.RolapCube,
 * the outside OLAP engine. Only the members that the parts call.
 */
package mondrian.rolap;

import mondrian.olap.Cube;
import mondrian.olap.Role;
import mondrian.olap.SchemaReader;

public class RolapCube implements Cube {

    public SchemaReader getSchemaReader(Role role) {
        throw new UnsupportedOperationException("No OLAP engine is available");
    }
}
