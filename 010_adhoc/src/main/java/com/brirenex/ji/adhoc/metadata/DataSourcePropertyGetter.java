/*
 * Builds a semantic-layer schema and factory over one report data source and hands them out
 * through a lazily filled parameter map. The source is either a caller's report parameter map,
 * whose connection ReportDataSourceServiceWrapper hands out, or a given data source service.
 * DomainDataSourceWrapper wraps it and creates a schema whose resolver sends every data source id
 * to that one service. getSchema and getSemanticLayerFactory share the params map. Whichever runs
 * first fills it through setReportParameterValues, and later calls read the same entries.
 */
package com.brirenex.ji.adhoc.metadata;

import com.brirenex.commons.semantic.datasource.SemanticLayerFactory;
import com.brirenex.commons.semantic.impl.DataSourceResolverImpl;
import com.brirenex.commons.semantic.impl.MultiUseJdbcDataSourceService;
import com.brirenex.commons.semantic.impl.SchemaImpl;
import com.brirenex.jasperserver.api.engine.jasperreports.service.impl.BaseJdbcDataSource;
import com.brirenex.jasperserver.api.engine.jasperreports.service.impl.JdbcDataSourceService;
import com.brirenex.jasperserver.api.metadata.common.domain.ResourceReference;
import com.brirenex.jasperserver.api.metadata.jasperreports.domain.ReportDataSource;
import com.brirenex.jasperserver.api.metadata.jasperreports.service.ReportDataSourceService;

import java.util.HashMap;
import java.util.Map;

import net.sf.jasperreports.engine.JRParameter;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class DataSourcePropertyGetter {

    private static final Log log = LogFactory.getLog(DataSourcePropertyGetter.class);
    /**
     * Source of the report connection that ReportDataSourceServiceWrapper copies. The map-based
     * constructor replaces it with the caller's map.
     */
    private Map<String, ?> parameterValues = new HashMap<>();
    private DomainDataSourceWrapper wrappedDataSourceService;

    /**
     * Hands out the report connection taken from the given parameter values,
     * allowing only one allocation until the connection is closed.
     */
    protected class ReportDataSourceServiceWrapper implements ReportDataSourceService {
        /**
         * Set by the first setReportParameterValues call and cleared by closeConnection. A second
         * allocation before closing throws IllegalStateException.
         */
        public boolean connectionBusy;

        public void setReportParameterValues(Map parameterValuesMap) {
            if (connectionBusy) {
                throw new IllegalStateException("connection has already been allocated");
            }
            connectionBusy = true;

            // Copies only the connection entry from the outer parameter values. The given map
            // receives whatever the outer map holds under that key.
            parameterValuesMap.put(JRParameter.REPORT_CONNECTION, parameterValues.get(JRParameter.REPORT_CONNECTION));
        }

        public void closeConnection() {
            connectionBusy = false;
        }
    }

    protected class SingleDataSourceResolver extends DataSourceResolverImpl {

        private transient ReportDataSourceService rdss;

        SingleDataSourceResolver(ReportDataSourceService rdss) {
            this.rdss = rdss;
        }

        @Override
        protected ReportDataSourceService createDataSourceService(String datasourceId) {
            // The requested id is ignored. A BaseJdbcDataSource is wrapped in a new
            // MultiUseJdbcDataSourceService on each call, and any other service is returned as is.
            return rdss instanceof BaseJdbcDataSource ? new MultiUseJdbcDataSourceService((BaseJdbcDataSource) rdss) : rdss;
        }
    }


    protected class DomainDataSourceWrapper implements ReportDataSourceService {
        private SchemaImpl schema;
        private SemanticLayerFactory slFactory = SemanticLayerFactory.getInstance();

        protected DomainDataSourceWrapper(ReportDataSourceService rdss, final ReportDataSource datasource) {

            // When no factory instance is available, schema stays null, so getSchema later returns
            // null.
            if (slFactory != null) {
                schema = slFactory.newSchema();
                SingleDataSourceResolver sdsr = new SingleDataSourceResolver(rdss);
                sdsr.setSchema(schema);
                sdsr.setSemanticLayerFactory(slFactory);

                // Seeds a single-entry map keyed by the data source's name, but only when the
                // resolver has no map yet and the service is JDBC-based. This branch reads
                // datasource's name, so datasource must be non-null whenever it runs.
                if (sdsr.getDataSourceMap() == null && rdss instanceof JdbcDataSourceService) {
                    sdsr.setDataSourceMap(new HashMap<String, ResourceReference>() {{
                        put(datasource.getName(), new ResourceReference(datasource));
                    }});
                }
                schema.setDataSourceResolver(sdsr);
            }
        }

        public void setReportParameterValues(Map parameterValues) {
            // Publishes the factory and schema under the keys that getSchema and
            // getSemanticLayerFactory read back.
            parameterValues.put("slFactory", slFactory);
            parameterValues.put("slSchema", schema);
        }

        public void closeConnection() {
            schema.closeDataSourceServices();
        }

    }


    /**
     * Null until the first getter call. After that it holds the slFactory and slSchema entries for
     * both getters.
     */
    private Map<String, Object> params = null;

    public DataSourcePropertyGetter(Map<String, ?> parameters) {
        this.parameterValues = parameters;
        ReportDataSourceService wrappedDSS = new ReportDataSourceServiceWrapper();
        // The connection wrapper serves as the data source service, and no data source object is
        // given.
        wrappedDataSourceService = new DomainDataSourceWrapper(wrappedDSS, null);
    }

    public DataSourcePropertyGetter(ReportDataSourceService dataSourceService, ReportDataSource datasource) {
        wrappedDataSourceService = new DomainDataSourceWrapper(dataSourceService, datasource);
    }

    public SchemaImpl getSchema() {
        // Fills params once. A later call to either getter skips this and reads the cached
        // entries.
        if (params == null) {
            params = new HashMap<>();
            wrappedDataSourceService.setReportParameterValues(params);
        }
        return (SchemaImpl) params.get("slSchema");
    }

    public SemanticLayerFactory getSemanticLayerFactory() {
        if (params == null) {
            params = new HashMap<>();
            wrappedDataSourceService.setReportParameterValues(params);
        }
        return (SemanticLayerFactory) params.get("slFactory");
    }
}
