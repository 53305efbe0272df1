/*
 * Supplies a fresh DummyDataSource as the report's REPORT_DATA_SOURCE parameter, so reports bound
 * to this bean render one blank row.
 */
package com.brirenex.ji.remote.dashboard;

import com.brirenex.jasperserver.api.metadata.jasperreports.service.ReportDataSourceService;

import java.util.Map;

import org.springframework.stereotype.Component;

@Component
public class DummyDataSourceService implements ReportDataSourceService {

    public void closeConnection() {
    }

    @Override
    public void setReportParameterValues(Map parameterValues) {
        parameterValues.put("REPORT_DATA_SOURCE", new DummyDataSource());
    }
}
