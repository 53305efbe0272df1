/*
 * Stand-in for mondrian.xmla.DataSourcesConfig,
 * the outside OLAP engine. Only the members that the parts call.
 */
package mondrian.xmla;

public class DataSourcesConfig {

    public static class DataSources {
        public DataSource[] dataSources = new DataSource[0];
    }

    public static class DataSource {
        public String name;
        public String dataSourceInfo;
        public Catalog[] catalogs = new Catalog[0];

        public String getDataSourceName() {
            return name;
        }

        public String getDataSourceInfo() {
            return dataSourceInfo;
        }
    }

    public static class Catalog {
        public String name;
        private DataSource dataSource;

        public DataSource getDataSource() {
            return dataSource;
        }

        public void setDataSource(DataSource dataSource) {
            this.dataSource = dataSource;
        }
    }
}
