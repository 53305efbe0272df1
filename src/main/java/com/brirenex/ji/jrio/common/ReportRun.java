package com.brirenex.ji.jrio.common;

import com.brirenex.jasperserver.api.metadata.common.domain.Resource;
import com.brirenex.jasperserver.api.metadata.jasperreports.domain.ReportUnit;

/**
 * One run of a report unit, as handed to the JRIO execution voters: the unit, its repository URI and the data
 * source it runs with (null when the unit runs without one).
 */
public class ReportRun
{
    private ReportUnit reportUnit;
    private String reportUnitURI;
    private Resource dataSource;

    public ReportRun()
    {
    }

    public ReportRun(ReportUnit reportUnit, String reportUnitURI, Resource dataSource)
    {
        this.reportUnit = reportUnit;
        this.reportUnitURI = reportUnitURI;
        this.dataSource = dataSource;
    }

    public ReportUnit getReportUnit()
    {
        return reportUnit;
    }

    public void setReportUnit(ReportUnit reportUnit)
    {
        this.reportUnit = reportUnit;
    }

    public String getReportUnitURI()
    {
        return reportUnitURI;
    }

    public void setReportUnitURI(String reportUnitURI)
    {
        this.reportUnitURI = reportUnitURI;
    }

    public Resource getDataSource()
    {
        return dataSource;
    }

    public void setDataSource(Resource dataSource)
    {
        this.dataSource = dataSource;
    }
}
