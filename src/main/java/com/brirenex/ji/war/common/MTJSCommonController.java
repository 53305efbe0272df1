/*
 * Extends the common controller with multi-tenant logout and a richer login page. Logout
 * invalidates the session and records an audit event. It then reads the tenant id and the
 * external-user flag from the current Authentication, clears the security context, and picks one
 * of three redirects, passing showPasswordChange and weakPassword through. Login fills request and
 * session attributes for the login view: license flags, a single-organization flag, AWS instance
 * data and a JSON list of report generators. Collaborators are injected through setters, except
 * the license manager, which comes through @Resource.
 */
package com.brirenex.ji.war.common;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.brirenex.jasperserver.api.engine.jasperreports.util.AwsEc2MetadataClient;
import com.brirenex.jasperserver.api.logging.audit.context.AuditContext;
import com.brirenex.jasperserver.api.logging.audit.domain.AuditEvent;
import com.brirenex.jasperserver.api.logging.audit.domain.AuditEventType;
import com.brirenex.jasperserver.api.metadata.user.domain.impl.client.MetadataUserDetails;
import com.brirenex.jasperserver.api.metadata.user.service.TenantService;
import com.brirenex.jasperserver.api.security.externalAuth.ExternalAuthProperties;
import com.brirenex.jasperserver.multipleTenancy.MTWebAuthenticationDetails;
import com.brirenex.jasperserver.war.control.JSCommonController;
import com.brirenex.ji.adhoc.service.AdhocReportGenerator;
import com.brirenex.ji.adhoc.service.ReportGeneratorFactory;
import com.brirenex.ji.license.LicenseManager;
import com.brirenex.ji.license.ProInstanceProductTypeResolver;
import com.brirenex.ji.remote.report.converter.ReportGeneratorConverter;

import java.io.IOException;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.net.URLEncoder;
import java.util.Collections;
import java.util.List;

import javax.annotation.Resource;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.springframework.context.MessageSource;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.web.servlet.ModelAndView;

public class MTJSCommonController extends JSCommonController
{
	/**
	 * Session attribute name under which setReportGeneratorsAttributes stores the generator list
	 * as a JSON string.
	 */
	public static String REPORT_GENERATORS_ATTR = "reportGenerators";

	private TenantService tenantService;
	private AuditContext auditContext;
	private AwsEc2MetadataClient awsMetadataClient;
	private ReportGeneratorFactory reportGeneratorFactory;
	private MessageSource messages;
	private ProInstanceProductTypeResolver proInstanceTypeResolver;
	@Resource
	private LicenseManager licenseManager;

	/**
	 * Creates a LOGOUT audit event and closes it at once, inside the audit context's callback.
	 */
	private void auditLogout()
	{
		auditContext.doInAuditContext(new AuditContext.AuditContextCallback()
			{
				public void execute()
				{
					AuditEvent auditEvent = auditContext.createAuditEvent(AuditEventType.LOGOUT.toString());
					auditContext.closeAuditEvent(auditEvent);
				}
			});
	}

	public ModelAndView logout(HttpServletRequest req, HttpServletResponse res) throws ServletException
	{
		// Passing false avoids creating a new session only to invalidate it.
		HttpSession session = req.getSession(false);
		if (session != null)
			session.invalidate();

		// Runs while the Authentication is still held by SecurityContextHolder, because
		// clearContext is only called further down.
		auditLogout();

		Object details = null;
		String tenantId = null;
		Authentication authObj = SecurityContextHolder.getContext().getAuthentication();
		// A null Authentication throws here and is swallowed by the catch, which leaves tenantId
		// null so the plain login redirect is chosen.
		try
		{
			details = authObj.getDetails();
			if ((details != null) && (details instanceof MTWebAuthenticationDetails))
			{
				tenantId = ((MTWebAuthenticationDetails) details).getTenantId();
			}
		}
		catch (Exception e)
		{// if there is a problem retrieving tenant Id that's ok, it will redirect to default login
		}

		boolean loggedinUserIsExternal = false;
		Object principal = (authObj != null) ? authObj.getPrincipal() : null;
		if (principal instanceof MetadataUserDetails)
		{
			loggedinUserIsExternal = ((MetadataUserDetails) principal).isExternallyDefined();
		}
		// Must come after the tenant id and principal have been read, since both are taken from
		// this context.
		SecurityContextHolder.clearContext();

		ExternalAuthProperties externalAuthProperties = getExternalAuthPropertiesBean();
		String externalLogoutUrl = null;
		if (externalAuthProperties != null)
		{
			externalLogoutUrl = externalAuthProperties.getLogoutUrl();
		}

		// The external logout URL is used only for externally defined users and only when it is
		// non-empty; everyone else falls through to the local login page.
		if (loggedinUserIsExternal && (externalLogoutUrl != null) && (externalLogoutUrl.length() > 0))
		{
			return new ModelAndView("redirect:" + externalLogoutUrl);
		}
		else
		{
			// An empty tenant id, or the literal text "null" in any letter case, is treated the
			// same as no tenant.
			if ((tenantId != null) && !"".equals(tenantId) && !"null".equalsIgnoreCase(tenantId))
			{
				String encodedTenantId = null;
				try
				{
					// Encodes twice, e.g. "org 1" becomes "org+1" and then "org%2B1". UTF-8 is
					// always supported, so the catch is not reached.
					encodedTenantId = URLEncoder.encode(URLEncoder.encode(tenantId, "UTF-8"), "UTF-8");
				}
				catch (UnsupportedEncodingException e)
				{
				}

				// The query string already starts with orgId, so any further parameters are joined
				// with "&".
				String redirectURL = "redirect:/login.html?orgId=" + encodedTenantId;
				if (req.getParameter("showPasswordChange") != null)
					redirectURL += "&showPasswordChange=" + req.getParameter("showPasswordChange");
				if (req.getParameter("weakPassword") != null)
					redirectURL += "&weakPassword=" + req.getParameter("weakPassword");

				return new ModelAndView(redirectURL);

			}
			else
			{
				// Without a tenant, the first added parameter needs "?" and a second one needs
				// "&". For example, weakPassword=true alone gives "/login.html?weakPassword=true",
				// while both parameters give "?showPasswordChange=...&weakPassword=...".
				String redirectURL = "redirect:/login.html";
				if (req.getParameter("showPasswordChange") == null)
				{
					if (req.getParameter("weakPassword") != null)
						redirectURL += "?weakPassword=" + req.getParameter("weakPassword");
				}
				else
				{
					redirectURL += "?showPasswordChange=" + req.getParameter("showPasswordChange");
					if (req.getParameter("weakPassword") != null)
						redirectURL += "&weakPassword=" + req.getParameter("weakPassword");
				}
				return new ModelAndView(redirectURL);
			}
		}
	}

	/**
	 * Fills all login-page attributes before returning the view name, so the view can read them.
	 */
	public ModelAndView login(HttpServletRequest req, HttpServletResponse res) throws ServletException
	{
		setupLoginPage(req);
		setSingleOrganizationAttribute(req);
		setAwsAttributes(req);
		setReportGeneratorsAttributes(req);
		return new ModelAndView("modules/login/login");
	}
	
	@Override
	protected void setupLoginPage(HttpServletRequest req)
	{
		super.setupLoginPage(req);
		// Exposes the license manager's environment-type, user-limit and ban flags to the login
		// view.
		req.setAttribute("isDevelopmentEnvironmentType", licenseManager.isDevelopmentEnvironmentType());
		req.setAttribute("usersExceeded", licenseManager.isUsersCountExceeded());
		req.setAttribute("banUser", licenseManager.banUserRole());
	}

	private void setSingleOrganizationAttribute(HttpServletRequest req)
	{
		ExternalAuthProperties externalAuthProperties = getExternalAuthPropertiesBean();
		HttpSession session = req.getSession();
		// The login form asks for an organization when external auth requires it or when
		// getDefaultTenant(null) finds no default tenant; otherwise the session is marked as
		// single-organization.
		if (((externalAuthProperties != null) && (externalAuthProperties.isAlwaysRequestOrgIdOnLoginForm()))
				|| tenantService.getDefaultTenant(null) == null)
			session.setAttribute("singleOrganization", Boolean.FALSE);
		else
			session.setAttribute("singleOrganization", Boolean.TRUE);
	}
	
    private void setAwsAttributes(HttpServletRequest req) {
        req.setAttribute("isAwsMpProduct", proInstanceTypeResolver.isMpAmi());
        req.setAttribute("isEC2", proInstanceTypeResolver.isEC2());
        req.setAttribute("awsProductType", proInstanceTypeResolver.getProductTypeName());
        
        // When the resolver is overriding, fixed literal values are set and the metadata client is
        // not queried.
        if (proInstanceTypeResolver.isOverriding()) {
            req.setAttribute("ec2InstanceId", "i-111111");
            req.setAttribute("awsAccountId", "0000000000000");
        } else {
            req.setAttribute("ec2InstanceId", awsMetadataClient.getEc2InstanceId());
            req.setAttribute("awsAccountId", awsMetadataClient.getAwsAccountId());
        }
    }

	private void setReportGeneratorsAttributes(HttpServletRequest req)
	{
		HttpSession session = req.getSession();
		// Serializes the generator view models into the writer. If that fails, it writes an empty
		// JSON list instead, and the session attribute is set in either case.
		Writer json = new StringWriter();
		List<AdhocReportGenerator> reportGenerators = getReportGeneratorFactory().getGenerators();
		ObjectMapper objectMapper = new ObjectMapper();
		try
		{
			objectMapper.writeValue(json, ReportGeneratorConverter.toViewModel(reportGenerators, getMessages()));
		}
		catch (IOException e)
		{
			try
			{
				objectMapper.writeValue(json, Collections.EMPTY_LIST);
			}
			catch (IOException e1)
			{
			}
		}
		session.setAttribute(REPORT_GENERATORS_ATTR, json.toString());

	}

	public TenantService getTenantService()
	{
		return tenantService;
	}

	public void setTenantService(TenantService tenantService)
	{
		this.tenantService = tenantService;
	}

	public AuditContext getAuditContext()
	{
		return auditContext;
	}

	public void setAuditContext(AuditContext auditContext)
	{
		this.auditContext = auditContext;
	}

	public AwsEc2MetadataClient getAwsMetadataClient() {
		return awsMetadataClient;
	}

	public void setAwsMetadataClient(AwsEc2MetadataClient awsMetadataClient) {
		this.awsMetadataClient = awsMetadataClient;
	}
	
	public void setProInstanceTypeResolver(
			ProInstanceProductTypeResolver proInstanceTypeResolver) {
		this.proInstanceTypeResolver = proInstanceTypeResolver;
	}

	public ReportGeneratorFactory getReportGeneratorFactory()
	{
		return reportGeneratorFactory;
	}

	public void setReportGeneratorFactory(ReportGeneratorFactory reportGeneratorFactory)
	{
		this.reportGeneratorFactory = reportGeneratorFactory;
	}

	public MessageSource getMessages()
	{
		return messages;
	}

	/**
	 * Supplies the MessageSource that ReportGeneratorConverter uses when building the generator
	 * view models for the login page.
	 */
	public void setMessages(MessageSource messages)
	{
		this.messages = messages;
	}
}
