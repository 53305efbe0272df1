/*
 * Decides whether a report run is kept out of JRIO, looking only at report units whose parent
 * folder equals the Adhoc engine's temp folder name. Units named with an "aru" prefix whose label
 * equals the name and whose run has no data source have their main JRXML loaded through the engine
 * service; if that design sets the drill-through contributor property, the vote is false. Units
 * named with a "Report" prefix vote false when the run's data source is an Adhoc data view. Every
 * other case returns null, and the engine service must be injected before any vote.
 */
package com.brirenex.ji.adhoc.report;

import com.brirenex.jasperserver.api.metadata.common.domain.Resource;
import com.brirenex.jasperserver.api.metadata.common.domain.ResourceReference;
import com.brirenex.jasperserver.api.metadata.jasperreports.domain.ReportUnit;
import com.brirenex.ji.adhoc.AdhocDataView;
import com.brirenex.ji.adhoc.service.AdhocEngineService;
import com.brirenex.ji.adhoc.service.AdhocEngineServiceImpl;
import com.brirenex.ji.jrio.common.JRIOExecutionVoter;
import com.brirenex.ji.jrio.common.ReportRun;

import java.io.IOException;
import java.io.InputStream;

import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.design.JasperDesign;
import net.sf.jasperreports.engine.xml.JRXmlLoader;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Votes on reports that live in the Adhoc temp folder. Temporary Adhoc report units without a data source whose
 * main report is marked as a drill-through target are voted out of JRIO, as are temporary reports backed by an
 * Adhoc data view. All other reports get no vote.
 */
public class AdhocTempJRIOExecutionVoter implements JRIOExecutionVoter
{
    private static final Log log = LogFactory.getLog(AdhocTempJRIOExecutionVoter.class);
    
    private AdhocEngineServiceImpl adhocEngineService;
    
    @Override
    public Boolean runInJRIO(ReportRun reportRun)
    {
        ReportUnit reportUnit = reportRun.getReportUnit();
        if(reportUnit.getParentFolder().equals(adhocEngineService.getTempFolderName())) {
            // All three checks must hold: "aru7" labelled "aru7" with no data source qualifies,
            // while "aru7" labelled "Sales" falls through and, lacking the "Report" prefix, ends
            // with null.
            if(reportUnit.getName().startsWith("aru") && reportUnit.getName().equals(reportUnit.getLabel()) && reportRun.getDataSource() == null) {
                ResourceReference mainReport = reportUnit.getMainReport();
                InputStream is = adhocEngineService.getFileResourceDataStream(adhocEngineService.getFinalFileResource(mainReport));
                try {
                    JasperDesign jasperDesign = JRXmlLoader.load(is);
                    // Boolean.valueOf(String) is true only for "true" in any letter case, so an
                    // absent property (null) or a value such as "yes" yields a null vote, while
                    // "TRUE" yields false.
                    String drillContribProp = jasperDesign.getPropertiesMap().getProperty("com.brirenex.jasperserver.parameter.contributor.drill.through");
                    if(!Boolean.valueOf(drillContribProp)) {
                        return null;
                    } else {
                        return false;
                    }
                } catch (JRException e) {
                    // The unchecked wrapper is needed because runInJRIO declares no checked
                    // exceptions; the finally block still closes the stream first.
                    throw new RuntimeException(e);
                } finally {
                    // Closing here releases the stream on both returns and on a load failure; a
                    // close failure is only logged, so it never replaces the vote or the thrown
                    // exception.
                    try {
                        is.close();
                    } catch (IOException ex) {
                        log.debug("Could not close main report stream", ex);
                    }
                }
            } else if(reportUnit.getName().startsWith("Report")) {
                Resource dataSource = reportRun.getDataSource();
                // A null data source fails instanceof, so such runs also reach the final null
                // vote.
                if (dataSource instanceof AdhocDataView) {
                    return false;
                }
            }
        }
        return null;
    }

    public AdhocEngineService getAdhocEngineService()
    {
        return adhocEngineService;
    }

    /**
     * runInJRIO reads this field on every call, so it must be set before the first vote.
     */
    public void setAdhocEngineService(AdhocEngineServiceImpl adhocEngineService)
    {
        this.adhocEngineService = adhocEngineService;
    }

}
