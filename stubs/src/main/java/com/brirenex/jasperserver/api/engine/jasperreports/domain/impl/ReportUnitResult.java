/*
 * Stand-in for com.brirenex.jasperserver.api.engine.jasperreports.domain.impl.ReportUnitResult,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.api.engine.jasperreports.domain.impl;

import java.io.Serializable;
import java.util.Objects;

import com.brirenex.jasperserver.api.engine.common.domain.Result;

import net.sf.jasperreports.engine.JRVirtualizer;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.web.servlets.JasperPrintAccessor;
import net.sf.jasperreports.web.servlets.SimpleJasperPrintAccessor;

public class ReportUnitResult implements Result, Serializable {

    private final String reportUnitURI;
    private final JasperPrintAccessor jasperPrintAccessor;
    private final JRVirtualizer virtualizer;
    private String requestId;
    private PaginationParameters paginationParameters;

    public ReportUnitResult(String reportUnitURI, JasperPrint jasperPrint, JRVirtualizer virtualizer) {
        this(reportUnitURI, new SimpleJasperPrintAccessor(jasperPrint), virtualizer);
    }

    public ReportUnitResult(String reportUnitURI, JasperPrintAccessor jasperPrintAccessor, JRVirtualizer virtualizer) {
        this.reportUnitURI = reportUnitURI;
        this.jasperPrintAccessor = jasperPrintAccessor;
        this.virtualizer = virtualizer;
    }

    public String getReportUnitURI() {
        return reportUnitURI;
    }

    public JasperPrintAccessor getJasperPrintAccessor() {
        return jasperPrintAccessor;
    }

    public JasperPrint getJasperPrint() {
        return jasperPrintAccessor.getFinalJasperPrint();
    }

    public JRVirtualizer getVirtualizer() {
        return virtualizer;
    }

    public String getRequestId() {
        return requestId;
    }

    public void setRequestId(String requestId) {
        this.requestId = requestId;
    }

    public PaginationParameters getPaginationParameters() {
        return paginationParameters;
    }

    public void setPaginationParameters(PaginationParameters paginationParameters) {
        this.paginationParameters = paginationParameters;
    }

    public boolean matchesPagination(PaginationParameters pagination) {
        Boolean own = paginationParameters == null ? null : paginationParameters.getPaginated();
        Boolean other = pagination == null ? null : pagination.getPaginated();
        return Objects.equals(own, other);
    }
}
