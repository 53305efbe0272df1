package com.brirenex.ji.adhoc.util;

import com.brirenex.jasperserver.api.metadata.common.service.RepositoryService;
import com.brirenex.jasperserver.api.metadata.jasperreports.domain.ReportUnit;
import com.brirenex.jasperserver.api.metadata.olap.util.OlapReportCheckUtil;
import com.brirenex.jasperserver.war.common.JasperServerUtil;
import com.brirenex.ji.adhoc.AdhocReportUnit;
import com.brirenex.ji.adhoc.service.EasyXMLizer;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Detects adhoc OLAP crosstab reports whose saved state has no adhoc version property.
 */
public class ProOlapReportCheckUtil implements OlapReportCheckUtil {

    protected final Log log = LogFactory.getLog(ProOlapReportCheckUtil.class);

    private RepositoryService repositoryService;
    private EasyXMLizer adhocEasyXMLizer;

    public void setRepositoryService(RepositoryService repositoryService) {
        this.repositoryService = repositoryService;
    }

    public void setAdhocEasyXMLizer(EasyXMLizer adhocEasyXMLizer) {
        this.adhocEasyXMLizer = adhocEasyXMLizer;
    }

    /**
     * Checks if the resource at the given uri is an ADHOC Report Unit in OLAP crosstab mode
     * that was saved without an Adhoc version.
     *
     * @param uri uri of check resource
     * @return bool value that indicates if given resource is such an ADHOC Report Unit
     */
    @Override
    public boolean isOlapReportFrom421OrBelow(String uri) {
        // A null uri is reported as false without touching the repository.
        if (uri == null) {
            return false;
        }
        // Any failure while loading, including a resource that is not a ReportUnit, is logged and
        // reported as false.
        try {
            ReportUnit reportUnit = (ReportUnit) repositoryService.getResource(JasperServerUtil.getExecutionContext(), uri);
            return isOlapReportFrom421OrBelow(reportUnit);
        } catch (Exception ex) {
            log.warn(ex);
            return false;
        }
    }

    @Override
    public boolean isOlapReportFrom421OrBelow(ReportUnit reportUnit) {
        // Report units that are not adhoc are always false.
        if (reportUnit != null && reportUnit instanceof AdhocReportUnit) {
            AdhocReportUnit aru = (AdhocReportUnit) reportUnit;
            if (aru.getAdhocState() == null) {
                try {
                    // The state is loaded once and stored on the unit, so later calls reuse it. A
                    // load failure is logged and reported as false.
                    aru.setAdhocState(adhocEasyXMLizer.getAdhocStateFromResource(aru));
                } catch (Exception e) {
                    log.warn(e);
                    return false;
                }
            }
            // Extract the version of the Adhoc designer that this report was created with.
            // Condition used here is a simple and straight forward verification that Adhoc Version is not set.
            String version = aru.getAdhocState().getProperty("ADHOC_VERSION");
            // True only for mode "olap_crosstab" when ADHOC_VERSION is missing or empty.
            return aru.getAdhocState().getMode().equals("olap_crosstab") && (version == null || version.length() == 0);
        }
        return false;
    }
}
