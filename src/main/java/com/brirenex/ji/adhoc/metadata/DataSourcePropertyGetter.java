package com.brirenex.ji.adhoc.metadata;

import com.brirenex.commons.semantic.datasource.SemanticLayerFactory;
import com.brirenex.commons.semantic.impl.DataSourceResolverImpl;
import com.brirenex.commons.semantic.impl.MultiUseJdbcDataSourceService;
import com.brirenex.commons.semantic.impl.SchemaImpl;
import com.brirenex.jasperserver.api.engine.jasperreports.service.impl.BaseJdbcDataSource;
import com.brirenex.jasperserver.api.metadata.jasperreports.service.ReportDataSourceService;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Exposes a semantic layer schema and factory built around either a JDBC connection passed in a
 * parameter map or a given data source service.
 */
public class DataSourcePropertyGetter
{
    private static final Log log = LogFactory.getLog(DataSourcePropertyGetter.class);

    /** Map of parameters passed in through the constructor */
    private Map<String, ?> parameterValues = new HashMap<String, Object>();

    /**
     * Hands out the REPORT_CONNECTION parameter value to callers of setReportParameterValues,
     * allowing only one allocation until closeConnection is called.
     */
    protected class ReportDataSourceServiceWrapper implements ReportDataSourceService
    {
        /**
         * Set by setReportParameterValues and cleared only by closeConnection; a second allocation
         * while set throws.
         */
        public boolean connectionBusy;

        @SuppressWarnings("unchecked")
        public void setReportParameterValues(Map parameterValues)
        {
            if (connectionBusy)
            {
                throw new IllegalStateException("connection has already been allocated");
            }
            connectionBusy = true;

            // Copies the connection from the map given to the outer constructor into the caller's
            // map; a missing entry is copied as null.
            parameterValues.put("REPORT_CONNECTION", DataSourcePropertyGetter.this.parameterValues.get("REPORT_CONNECTION"));
        }

        public void closeConnection()
        {
            connectionBusy = false;
        }
    }

    /**
     * Resolves every data source id to the single service given to the constructor, whatever id is
     * asked for.
     */
    protected class SingleDataSourceResolver extends DataSourceResolverImpl
    {
        private ReportDataSourceService rdss;

        SingleDataSourceResolver(ReportDataSourceService rdss)
        {
            this.rdss = rdss;
        }

        /**
         * @see com.brirenex.commons.semantic.impl.DataSourceResolverImpl#createDataSourceService(java.lang.String)
         */
        @Override
        protected ReportDataSourceService createDataSourceService(String datasourceId)
        {
            // A BaseJdbcDataSource is wrapped in a new MultiUseJdbcDataSourceService on every
            // call; other services are returned as is.
            if (rdss instanceof BaseJdbcDataSource)
            {
                return new MultiUseJdbcDataSourceService((BaseJdbcDataSource)rdss);
            }

            return rdss;
        }
    }

    /**
     * Wraps a ReportDataSourceService in a semantic layer schema whose data source resolver always
     * yields the wrapped service. The factory and the schema are exposed as the "slFactory" and
     * "slSchema" parameter values.
     */
    protected class DomainDataSourceWrapper implements ReportDataSourceService
    {
        private SchemaImpl schema;
        private SemanticLayerFactory slFactory;

        protected DomainDataSourceWrapper(ReportDataSourceService rdss)
        {
            // If no factory instance exists, schema and slFactory stay null and
            // setReportParameterValues puts null under both keys.
            slFactory = SemanticLayerFactory.getInstance();
            if (slFactory != null)
            {
                schema = slFactory.newSchema();
                SingleDataSourceResolver sdsr = new SingleDataSourceResolver(rdss);
                sdsr.setSchema(schema);
                sdsr.setSemanticLayerFactory(slFactory);
                schema.setDataSourceResolver(sdsr);
            }
        }

        /**
         * @see com.brirenex.jasperserver.api.metadata.jasperreports.service.ReportDataSourceService#setReportParameterValues(Map)
         */
        @SuppressWarnings("unchecked")
        public void setReportParameterValues(Map parameterValues)
        {
            parameterValues.put("slFactory", slFactory);
            parameterValues.put("slSchema", schema);
        }

        public void closeConnection()
        {
            schema.closeDataSourceServices();
        }
    }

    private Map<String, Object> params = null;
    private DomainDataSourceWrapper wrappedDataSourceService;

    /**
     * Constructor.
     * @param parameters map of parameters that includes REPORT_CONNECTION, which should be the JDBC connection.
     */
    public DataSourcePropertyGetter(Map<String, ?> parameters)
    {
        // The wrapper reads REPORT_CONNECTION from this map when the schema asks for a connection,
        // so this map must be assigned first.
        parameterValues = parameters;
        ReportDataSourceService wrappedDSS = new ReportDataSourceServiceWrapper();
        wrappedDataSourceService = new DomainDataSourceWrapper(wrappedDSS);
    }

    /**
     * Constructor.
     * @param dataSourceService the data source service backing the schema.
     */
    public DataSourcePropertyGetter(ReportDataSourceService dataSourceService)
    {
        wrappedDataSourceService = new DomainDataSourceWrapper(dataSourceService);
    }

    /**
     * Exposes the raw schema used to walk tree.
     * @return SchemaImpl instance.
     */
    public SchemaImpl getSchema(){
        // getSchema and getSemanticLayerFactory share this map, so setReportParameterValues runs
        // at most once per instance, whichever getter is called first.
        if (params == null)
        {
            params = new HashMap<String, Object>();
            wrappedDataSourceService.setReportParameterValues(params);
        }
        return (SchemaImpl)params.get("slSchema");
    }

    public SemanticLayerFactory getSemanticLayerFactory(){
        if (params == null)
        {
            params = new HashMap<String, Object>();
            wrappedDataSourceService.setReportParameterValues(params);
        }
        return (SemanticLayerFactory)params.get("slFactory");
    }



}
