/*
 * Stand-in for com.brirenex.jasperserver.rest.services.RESTJobSummary,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 * The legacy REST job summary resource (/rest/jobsummary/{report URI}): GET lists the scheduled jobs of the report
 * through the SOAP scheduler service (bean reportSchedulerService), as <jobSummaryList> XML.
 */
package com.brirenex.jasperserver.rest.services;

import com.brirenex.jasperserver.api.metadata.common.domain.Resource;
import com.brirenex.jasperserver.api.metadata.jasperreports.domain.ReportUnit;
import com.brirenex.jasperserver.remote.ResourcesManagementRemoteService;
import com.brirenex.jasperserver.remote.ServiceException;
import com.brirenex.jasperserver.rest.RESTAbstractService;
import com.brirenex.jasperserver.ws.axis2.scheduling.ReportSchedulerServiceImpl;
import com.brirenex.jasperserver.ws.scheduling.JobSummary;

import java.io.StringWriter;
import java.rmi.RemoteException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.bind.JAXBElement;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.namespace.QName;

public class RESTJobSummary extends RESTAbstractService {

    private ResourcesManagementRemoteService resourcesManagementRemoteService;

    @javax.annotation.Resource(name = "reportSchedulerService")
    private ReportSchedulerServiceImpl reportSchedulerService;

    protected boolean isValidUri(String reportUri) {
        Resource resource = getResourcesManagementRemoteService().locateResource(reportUri);
        return resource != null && ReportUnit.class.getName().equals(resource.getResourceType());
    }

    /**
     * The jobs of the report the path names after the resource's name (/jobsummary/reports/Sales); 404 when
     * isValidUri refuses the URI.
     */
    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServiceException {
        String path = req.getPathInfo();
        int slash = path.indexOf('/', 1);
        String reportUri = slash < 0 ? "/" : path.substring(slash);
        if (!isValidUri(reportUri)) {
            throw new ServiceException(HttpServletResponse.SC_NOT_FOUND, "report " + reportUri + " could not be found");
        }
        try {
            StringWriter body = new StringWriter();
            body.append("<jobSummaryList>");
            Marshaller marshaller = restUtils.getMarshaller(JobSummary.class);
            for (JobSummary summary : reportSchedulerService.getReportJobs(reportUri)) {
                marshaller.marshal(new JAXBElement<JobSummary>(new QName("jobSummary"), JobSummary.class, summary), body);
            }
            body.append("</jobSummaryList>");
            restUtils.setStatusAndBody(HttpServletResponse.SC_OK, resp, body.toString());
        } catch (JAXBException | RemoteException e) {
            throw new ServiceException(e.getLocalizedMessage());
        }
    }

    public ResourcesManagementRemoteService getResourcesManagementRemoteService() {
        return resourcesManagementRemoteService;
    }

    @javax.annotation.Resource(name = "resourcesManagementRemoteService")
    public void setResourcesManagementRemoteService(ResourcesManagementRemoteService resourcesManagementRemoteService) {
        this.resourcesManagementRemoteService = resourcesManagementRemoteService;
    }
}
