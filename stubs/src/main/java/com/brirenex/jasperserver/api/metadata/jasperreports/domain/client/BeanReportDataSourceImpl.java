/*
 * Stand-in for com.brirenex.jasperserver.api.metadata.jasperreports.domain.client.BeanReportDataSourceImpl,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.api.metadata.jasperreports.domain.client;

import com.brirenex.jasperserver.api.metadata.jasperreports.domain.BeanReportDataSource;

public class BeanReportDataSourceImpl extends ReportDataSourceImpl implements BeanReportDataSource {

    private String beanName;

    protected Class getImplementingItf() {
        return BeanReportDataSource.class;
    }

    public String getBeanName() {
        return beanName;
    }

    public void setBeanName(String beanName) {
        this.beanName = beanName;
    }
}
