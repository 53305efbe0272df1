/*
 * Stand-in for mondrian.spi.CatalogLocator,
 * the outside OLAP engine. Only the members that the parts call.
 */
package mondrian.spi;

public interface CatalogLocator {
}
