/*
 * Stand-in for mondrian.olap.SchemaReader,
 * the outside OLAP engine. Only the members that the parts call.
 */
package mondrian.olap;

import java.util.List;

import org.olap4j.mdx.IdentifierSegment;

public interface SchemaReader {

    SchemaReader withLocus();

    OlapElement lookupCompound(OlapElement parent, List<IdentifierSegment> names, boolean failIfNotFound, int category);

    Member getMemberByUniqueName(List<IdentifierSegment> uniqueNameParts, boolean failIfNotFound);
}
