/*
 * Runs once at web application startup to derive where the charting assets live. It takes the
 * deployment URI from a bean in the Spring web context and the configured context URL from the
 * global JasperReports context. It then writes two derived properties back into that same context:
 * a filesystem path and a full URL. Nothing is undone on shutdown.
 */
package com.brirenex.ji.war.common;

import com.brirenex.jasperserver.api.engine.common.service.impl.WebDeploymentInformation;

import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

import net.sf.jasperreports.engine.DefaultJasperReportsContext;

import org.springframework.context.ApplicationContext;
import org.springframework.web.context.support.WebApplicationContextUtils;

public class FusionConfigListener implements ServletContextListener
{
	private static final String WEB_DEPLOYMENT_INFO_BEAN = "defaultWebDeploymentInformation";

	public void contextInitialized( ServletContextEvent sce )
	{
		ServletContext servletContext = sce.getServletContext();
		// The Spring root web application context must already be stored in the servlet context,
		// so this listener has to run after whatever loads it.
		ApplicationContext applicationContext = WebApplicationContextUtils.getWebApplicationContext(servletContext);
		WebDeploymentInformation deploymentInfo = applicationContext.getBean(WEB_DEPLOYMENT_INFO_BEAN, WebDeploymentInformation.class);
		String deploymentURI = deploymentInfo.getDeploymentURI();
		DefaultJasperReportsContext jrCtx = DefaultJasperReportsContext.getInstance();
		
		// This property must be set, because startsWith is called on it directly.
		String fusionUrl = jrCtx.getProperty("com.brirenex.jasperreports.fusion.context.url");
		// Ensures a leading slash so that both getRealPath and the concatenation below get a
		// rooted path, e.g. "fusion" becomes "/fusion".
		fusionUrl = fusionUrl.startsWith("/") ? fusionUrl : "/" + fusionUrl;
		jrCtx.setProperty("com.brirenex.jasperreports.fusion.base.path", servletContext.getRealPath(fusionUrl));
		jrCtx.setProperty("com.brirenex.jasperreports.fusion.base.url", deploymentURI + fusionUrl);
	}

	public void contextDestroyed( ServletContextEvent sce )
	{}
}
