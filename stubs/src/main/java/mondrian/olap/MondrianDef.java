/*
 * Stand-in for mondrian.olap.MondrianDef,
 * the outside OLAP engine. Only the members that the parts call.
 */
package mondrian.olap;

import java.util.ArrayList;
import java.util.List;

import org.eigenbase.xom.DOMWrapper;
import org.eigenbase.xom.XOMException;

/*
 * The access-control part of the schema definition, read from a DOM tree:
 * Role > SchemaGrant > CubeGrant > DimensionGrant | HierarchyGrant > MemberGrant.
 */
public class MondrianDef {

    public static class Role {
        public String name;
        public SchemaGrant[] schemaGrants;

        public Role(DOMWrapper def) throws XOMException {
            check(def, "Role");
            name = def.getAttribute("name");
            List<SchemaGrant> grants = new ArrayList<SchemaGrant>();
            for (DOMWrapper child : children(def, "SchemaGrant")) {
                grants.add(new SchemaGrant(child));
            }
            schemaGrants = grants.toArray(new SchemaGrant[grants.size()]);
        }

        public String getName() {
            return name;
        }
    }

    public static class SchemaGrant {
        public String access;
        public CubeGrant[] cubeGrants;

        /**
         * This stub, and the grant classes below it, check neither the tag name nor required
         * attributes, so an absent access gives null; the classes XOM generates for Mondrian throw
         * XOMException in both cases.
         */
        public SchemaGrant(DOMWrapper def) throws XOMException {
            access = def.getAttribute("access");
            List<CubeGrant> grants = new ArrayList<CubeGrant>();
            for (DOMWrapper child : children(def, "CubeGrant")) {
                grants.add(new CubeGrant(child));
            }
            cubeGrants = grants.toArray(new CubeGrant[grants.size()]);
        }
    }

    public static class CubeGrant {
        public String cube;
        public String access;
        public DimensionGrant[] dimensionGrants;
        public HierarchyGrant[] hierarchyGrants;

        public CubeGrant(DOMWrapper def) throws XOMException {
            cube = def.getAttribute("cube");
            access = def.getAttribute("access");
            List<DimensionGrant> dimensions = new ArrayList<DimensionGrant>();
            for (DOMWrapper child : children(def, "DimensionGrant")) {
                dimensions.add(new DimensionGrant(child));
            }
            dimensionGrants = dimensions.toArray(new DimensionGrant[dimensions.size()]);
            List<HierarchyGrant> hierarchies = new ArrayList<HierarchyGrant>();
            for (DOMWrapper child : children(def, "HierarchyGrant")) {
                hierarchies.add(new HierarchyGrant(child));
            }
            hierarchyGrants = hierarchies.toArray(new HierarchyGrant[hierarchies.size()]);
        }
    }

    public static class DimensionGrant {
        public String dimension;
        public String access;

        public DimensionGrant(DOMWrapper def) throws XOMException {
            dimension = def.getAttribute("dimension");
            access = def.getAttribute("access");
        }
    }

    public static class HierarchyGrant {
        public String hierarchy;
        public String access;
        public String topLevel;
        public String bottomLevel;
        public String rollupPolicy;
        public MemberGrant[] memberGrants;

        public HierarchyGrant(DOMWrapper def) throws XOMException {
            hierarchy = def.getAttribute("hierarchy");
            access = def.getAttribute("access");
            topLevel = def.getAttribute("topLevel");
            bottomLevel = def.getAttribute("bottomLevel");
            rollupPolicy = def.getAttribute("rollupPolicy");
            List<MemberGrant> members = new ArrayList<MemberGrant>();
            for (DOMWrapper child : children(def, "MemberGrant")) {
                members.add(new MemberGrant(child));
            }
            memberGrants = members.toArray(new MemberGrant[members.size()]);
        }
    }

    public static class MemberGrant {
        public String member;
        public String access;

        public MemberGrant(DOMWrapper def) throws XOMException {
            member = def.getAttribute("member");
            access = def.getAttribute("access");
        }
    }

    private static void check(DOMWrapper def, String tagName) throws XOMException {
        if (!tagName.equals(def.getTagName())) {
            throw new XOMException("Expected <" + tagName + "> but found <" + def.getTagName() + ">");
        }
    }

    private static List<DOMWrapper> children(DOMWrapper def, String tagName) {
        List<DOMWrapper> result = new ArrayList<DOMWrapper>();
        for (DOMWrapper child : def.getElementChildren()) {
            if (tagName.equals(child.getTagName())) {
                result.add(child);
            }
        }
        return result;
    }
}
