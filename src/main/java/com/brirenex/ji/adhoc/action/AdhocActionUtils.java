/*
 * Static helpers for the ad hoc web flow actions. They unwrap exception chains to flag query
 * governor errors in flow scope and read the realm request parameter, URL-decoding it by default.
 * They also reload repository data into local file resources, time the loading of a report's main
 * JasperReport, and check a data view for a local resource named dashboardReport.
 */
package com.brirenex.ji.adhoc.action;

import com.brirenex.commons.util.QueryGovernorException;
import com.brirenex.jasperserver.api.JSException;
import com.brirenex.jasperserver.api.metadata.common.domain.FileResource;
import com.brirenex.jasperserver.api.metadata.common.domain.FileResourceData;
import com.brirenex.jasperserver.api.metadata.common.domain.ResourceContainer;
import com.brirenex.jasperserver.api.metadata.common.domain.ResourceReference;
import com.brirenex.jasperserver.api.metadata.common.service.RepositoryService;
import com.brirenex.jasperserver.war.common.JasperServerUtil;
import com.brirenex.ji.adhoc.AdhocDataView;
import com.brirenex.ji.adhoc.action.vo.ReportRendering;
import com.brirenex.ji.adhoc.service.AdhocEngineServiceImpl;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Iterator;
import java.util.List;

import net.sf.jasperreports.engine.JRReport;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.springframework.webflow.execution.RequestContext;

public class AdhocActionUtils
{
	/**
	 * Follows getCause down to the innermost cause; an exception without a cause is returned as it
	 * is.
	 */
	public static Exception getTheVeryCause(Exception th) {
		while(th.getCause() != null) {
			th = (Exception) th.getCause();
		}
		return th;
	}

	/**
	 * Only the root cause is tested, so a QueryGovernorException that itself wraps another cause
	 * is not detected. When found, it is put in flow scope under dataratorQueryGovernorError.
	 */
	public static void detectQueryGovernorException(RequestContext context, Exception e) {

		Exception cause = getTheVeryCause(e);
		if(cause instanceof QueryGovernorException) {
			context.getFlowScope().put("dataratorQueryGovernorError", cause);
		}

	}

	/**
	 * Decodes by default.
	 */
	public static String getTopicUri(RequestContext context) {
		return getTopicUri(context, true);
	}

	public static String getTopicUri(RequestContext context, boolean decode)
	{
		// The topic URI arrives in the realm parameter and may be null when the parameter is
		// absent.
		String topicURI = context.getRequestParameters().get("realm");

		if (decode)
			topicURI = decodeString(topicURI);

		return topicURI;
	}

	public static String decodeString(String str)
	{
		try
		{
			// Null and empty input are returned unchanged, so an absent parameter passes through
			// without an error.
			if (StringUtils.isEmpty(str))
				return str;
			// For example, %2Fpublic%2Ftopic decodes to /public/topic, and any plus sign becomes a
			// space.
			return URLDecoder.decode(str, "UTF-8");
		} catch (UnsupportedEncodingException e)
		{
			throw new JSException("Cannot decode string into UTF-8", e);
		}
	}

	/**
	 * Skips non-local references. Each local one must hold a FileResource: its version is set to
	 * -1 and its data is replaced with the bytes the repository stores under its URI.
	 */
	public static void retrieveResourceDate( ResourceContainer container, RepositoryService repositoryService )
	{
		List fileResources = container.getResources();
		if( fileResources != null && fileResources.size() > 0 ){
			for( Iterator iter = fileResources.iterator(); iter.hasNext(); ){
				ResourceReference resRef = (ResourceReference) iter.next();
				if( resRef.isLocal() ){
					FileResource res = (FileResource) resRef.getLocalResource();
					res.setVersion( -1 );

					FileResourceData fileData =
							repositoryService.getResourceData( null, res.getURIString() );

					res.setData( fileData.getData() );
				}
			}
		}
	}

	/**
	 * Start and finish times surround the report load, so the rendering records how long it took;
	 * a null URI yields a rendering whose report is null.
	 */
	public static ReportRendering doReportRendering(RequestContext context, AdhocEngineServiceImpl engineService, String uriString){
		ReportRendering rendering = new ReportRendering(System.currentTimeMillis());

		JRReport report = null;
		if( uriString != null ){
			report = engineService.getMainJasperReport(JasperServerUtil.getExecutionContext(context), uriString);
		}

		rendering.setReport(report);

		rendering.setFinishTime(System.currentTimeMillis());
		return rendering;
	}

    /**
     * True only when some local reference's resource is named exactly dashboardReport; external
     * references and a null or empty list give false.
     */
    public static boolean isDashboardReportExist(AdhocDataView dataView) {
        if (CollectionUtils.isEmpty(dataView.getReports())) return false;

        for (ResourceReference ref: dataView.getReports()) {
            if (!ref.isLocal()) continue;

            // Guards against a local reference that holds no resource.
            if (ref.getLocalResource() != null && ref.getLocalResource().getName().equals("dashboardReport")) {
                return true;
            }
        }

        return false;

    }
}
