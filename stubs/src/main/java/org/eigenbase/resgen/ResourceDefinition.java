/*
 * Stand-in for org.eigenbase.resgen.ResourceDefinition,
 * the outside OLAP engine. Only the members that the parts call.
 */
package org.eigenbase.resgen;

public class ResourceDefinition {
}
