package com.brirenex.ji.adhoc.service;

import com.brirenex.ji.adhoc.jr.FirstConsumedDataSourceWrapper;

import java.util.Map;

import net.sf.jasperreports.engine.JRDataSource;
import net.sf.jasperreports.engine.JREmptyDataSource;
import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRParameter;
import net.sf.jasperreports.engine.ParameterContributor;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Stateless singleton that moves the real adhoc data source to its own parameter.
 */
public final class DataAdapterParameterContributor implements ParameterContributor {

    private static final Log log = LogFactory.getLog(DataAdapterParameterContributor.class);

    private static final DataAdapterParameterContributor INSTANCE = new DataAdapterParameterContributor();

    public static final String ADHOC_REPORT_DATA_SOURCE = "com.brirenex.ji.adhoc.report.data.source";

    private DataAdapterParameterContributor() {
    }

    public static DataAdapterParameterContributor getInstance() {
        return INSTANCE;
    }

    public void contributeParameters(Map<String, Object> parameterValues) throws JRException {
        // Does nothing when no data source was supplied. A key that is present must map to a
        // non-null JRDataSource.
        if (parameterValues.containsKey(JRParameter.REPORT_DATA_SOURCE)) {
            final JRDataSource dataSource = (JRDataSource) parameterValues.get(JRParameter.REPORT_DATA_SOURCE);

            // next() consumes the first record, which is why the wrapper below is needed.
            boolean hasData = dataSource.next();

            if (log.isDebugEnabled()) {
                log.debug("adhoc data source has data " + hasData);
            }

            // The real data moves to ADHOC_REPORT_DATA_SOURCE; REPORT_DATA_SOURCE is replaced
            // by an empty data source with one record when there is data, none otherwise.

            if (hasData) { // data source has rows
                // the first row was already consumed by next(), so the wrapper replays it
                parameterValues.put(ADHOC_REPORT_DATA_SOURCE, new FirstConsumedDataSourceWrapper(dataSource));
                // An empty source with one record makes the main dataset iterate exactly once.
                parameterValues.put(JRParameter.REPORT_DATA_SOURCE, new JREmptyDataSource(1));
            } else { // data source is empty
                parameterValues.put(ADHOC_REPORT_DATA_SOURCE, new JREmptyDataSource(0));
                parameterValues.put(JRParameter.REPORT_DATA_SOURCE, new JREmptyDataSource(0));
            }
        }
    }

    /**
     * Nothing to release, because the singleton holds no state.
     */
    public void dispose() {
    }
}
