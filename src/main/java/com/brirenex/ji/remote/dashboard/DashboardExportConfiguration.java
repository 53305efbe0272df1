/*
 * Spring component that holds the repository URIs of the template reports for each dashlet kind
 * and for the dashboard screenshot, plus per-format default pagination for detailed exports. Each
 * URI field is filled from a property placeholder and falls back to the path after the colon when
 * the property is unset. The pagination map is injected by bean name. DetailedDashboardOutput
 * reads this map to decide pagination when the exporter leaves it undecided, and the setters let
 * any value be replaced after injection.
 */
package com.brirenex.ji.remote.dashboard;

import java.util.Map;

import javax.annotation.Resource;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class DashboardExportConfiguration {

    /**
     * The placeholder names the property key, then a default. With no
     * dashboard.text.component.report property set, the field receives
     * /public/Dashboards/Templates/Dashlet_Text, and the other four URI fields follow the same
     * pattern.
     */
    @Value("${dashboard.text.component.report:/public/Dashboards/Templates/Dashlet_Text}")
    private String textComponentReportURI;
    @Value("${dashboard.image.component.report:/public/Dashboards/Templates/Dashlet_Image}")
    private String imageComponentReportURI;
    @Value("${dashboard.webpage.component.report:/public/Dashboards/Templates/Dashlet_WebPage}")
    private String webPageComponentReportURI;
    @Value("${dashboard.filtergroup.component.report:/public/Dashboards/Templates/Dashlet_FilterGroup}")
    private String filterGroupComponentReportURI;
    @Value("${dashboard.image.export.report:/public/Dashboards/Templates/Dashboard_Screenshot}")
    private String dashboardScreenshotReportURI;

    /**
     * Keyed by export format. A format absent from the map yields null from get, which
     * DetailedDashboardOutput treats as having no default. Spring fails at startup if no bean
     * carries this name.
     */
    @Resource(name = "dashboardDetailedExportDefaultPagination")
    private Map<String, Boolean> detailedExportDefaultPagination;

    public String getTextComponentReportURI() {
        return textComponentReportURI;
    }

    public void setTextComponentReportURI(String textComponentReportURI) {
        this.textComponentReportURI = textComponentReportURI;
    }

    public String getImageComponentReportURI() {
        return imageComponentReportURI;
    }

    public void setImageComponentReportURI(String imageComponentReportURI) {
        this.imageComponentReportURI = imageComponentReportURI;
    }


    public String getWebPageComponentReportURI() {
        return webPageComponentReportURI;
    }

    public void setWebPageComponentReportURI(String webPageComponentReportURI) {
        this.webPageComponentReportURI = webPageComponentReportURI;
    }

    public String getFilterGroupComponentReportURI() {
        return filterGroupComponentReportURI;
    }

    public void setFilterGroupComponentReportURI(String filterGroupComponentReportURI) {
        this.filterGroupComponentReportURI = filterGroupComponentReportURI;
    }

    public String getDashboardScreenshotReportURI() {
        return dashboardScreenshotReportURI;
    }

    public void setDashboardScreenshotReportURI(String dashboardScreenshotReportURI) {
        this.dashboardScreenshotReportURI = dashboardScreenshotReportURI;
    }

    /**
     * DetailedDashboardOutput.getPaginationParameters looks up one entry here per output format.
     */
    public Map<String, Boolean> getDetailedExportDefaultPagination() {
        return detailedExportDefaultPagination;
    }

    public void setDetailedExportDefaultPagination(Map<String, Boolean> detailedExportDefaultPagination) {
        this.detailedExportDefaultPagination = detailedExportDefaultPagination;
    }
}
