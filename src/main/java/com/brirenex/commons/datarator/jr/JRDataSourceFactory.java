package com.brirenex.commons.datarator.jr;

import com.brirenex.commons.dataset.CacheableDataSet;
import com.brirenex.commons.semantic.dsimpl.JRQueryDataSet;
import com.brirenex.commons.semantic.dsimpl.SemanticLayerField;

import java.util.LinkedHashMap;
import java.util.Map;

import net.sf.jasperreports.engine.JRDataSource;
import net.sf.jasperreports.engine.JRDataset;
import net.sf.jasperreports.engine.JRField;
import net.sf.jasperreports.engine.JRParameter;

public class JRDataSourceFactory {

    /**
     * A data set over the rows of the report dataset's query, run when the data set cache fetches
     * it, with the given parameter values (the connection among them); its columns are the
     * dataset's fields. The data is told apart in the cache by query, columns and the values of
     * the query's own parameters. The interceptor, if the engine has one, has been given the
     * dataset and the values already.
     */
    public static CacheableDataSet createDataSet(JRDataset jrDataset, Map params, QueryInterceptor interceptor) {
        final Map<String, JRParameter> queryParameters = new LinkedHashMap<String, JRParameter>();
        JRQueryDataSet ds = new JRQueryDataSet() {
            @Override
            public String getDatasetKey() {
                Map<String, Object> values = new LinkedHashMap<String, Object>();
                for (String name : queryParameters.keySet()) {
                    values.put(name, getParameterValues().get(name));
                }
                return getClass().getName() + ":" + getQueryLanguage() + ":" + getQuery() + ":" + getColumnNames() + ":" + values;
            }
        };
        if (jrDataset.getQuery() != null) {
            ds.setQuery(jrDataset.getQuery().getText());
            ds.setQueryLanguage(jrDataset.getQuery().getLanguage());
        }
        if (jrDataset.getParameters() != null) {
            for (JRParameter p : jrDataset.getParameters()) {
                if (!p.isSystemDefined()) {
                    queryParameters.put(p.getName(), p);
                }
            }
        }
        ds.setQueryParameters(queryParameters);
        ds.setParameterValues(params);
        if (jrDataset.getFields() != null) {
            for (JRField f : jrDataset.getFields()) {
                SemanticLayerField column = new SemanticLayerField();
                column.setName(f.getName());
                column.setType(f.getValueClassName());
                ds.addColumnInfo(column);
            }
        }
        return ds;
    }
}
