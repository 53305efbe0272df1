/*
 * Stand-in for mondrian.olap.RoleImpl,
 * the outside OLAP engine. Only the members that the parts call.
 */
package mondrian.olap;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/*
 * Keeps the grants it is given; a union keeps, per element, the widest access of its roles.
 */
public class RoleImpl implements Role {

    private final Map<Object, Access> grants = new LinkedHashMap<Object, Access>();
    private boolean mutable = true;

    public void grant(Schema schema, Access access) {
        put(schema, access);
    }

    public void grant(Cube cube, Access access) {
        put(cube, access);
    }

    public void grant(Dimension dimension, Access access) {
        put(dimension, access);
    }

    /**
     * topLevel, bottomLevel and rollupPolicy are ignored in this stub; Mondrian's RoleImpl keeps
     * them to limit the hierarchy's levels and rollup.
     */
    public void grant(Hierarchy hierarchy, Access access, Level topLevel, Level bottomLevel, RollupPolicy rollupPolicy) {
        put(hierarchy, access);
    }

    public void grant(Member member, Access access) {
        put(member, access);
    }

    public void makeImmutable() {
        mutable = false;
    }

    public static Role union(List<Role> roles) {
        RoleImpl union = new RoleImpl();
        for (Role role : roles) {
            for (Map.Entry<Object, Access> entry : ((RoleImpl) role).grants.entrySet()) {
                Access access = union.grants.get(entry.getKey());
                if (access == null || access.compareTo(entry.getValue()) < 0) {
                    union.grants.put(entry.getKey(), entry.getValue());
                }
            }
        }
        union.makeImmutable();
        return union;
    }

    private void put(Object element, Access access) {
        if (!mutable) {
            throw new IllegalStateException("Role is immutable");
        }
        grants.put(element, access);
    }
}
