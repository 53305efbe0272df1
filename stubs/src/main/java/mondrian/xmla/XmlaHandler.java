/*
 * Stand-in for mondrian.xmla.XmlaHandler,
 * the outside OLAP engine. Only the members that the parts call.
 */
package mondrian.xmla;

import java.util.HashMap;
import java.util.Map;

import mondrian.spi.CatalogLocator;

public class XmlaHandler {

    private final Map<String, DataSourcesConfig.DataSource> dataSourcesMap = new HashMap<String, DataSourcesConfig.DataSource>();
    protected final CatalogLocator catalogLocator;

    /**
     * Ignores prefix, which Mondrian's handler keeps as the namespace prefix of its responses.
     */
    public XmlaHandler(DataSourcesConfig.DataSources dataSources, CatalogLocator catalogLocator, String prefix) {
        this.catalogLocator = catalogLocator;
        if (dataSources != null) {
            for (DataSourcesConfig.DataSource ds : dataSources.dataSources) {
                dataSourcesMap.put(ds.getDataSourceName(), ds);
            }
        }
    }

    public Map<String, DataSourcesConfig.DataSource> getDataSourceEntries() {
        return dataSourcesMap;
    }
}
