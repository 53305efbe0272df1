/*
 * Stand-in for com.brirenex.jasperserver.war.xmla.XmlaServletImpl,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.war.xmla;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;

import com.brirenex.jasperserver.api.metadata.common.service.RepositoryService;
import com.brirenex.jasperserver.api.metadata.olap.service.OlapConnectionService;
import com.brirenex.jasperserver.api.metadata.olap.service.OlapManagementService;
import com.brirenex.jasperserver.api.metadata.user.service.TenantService;

import mondrian.spi.CatalogLocator;
import mondrian.xmla.DataSourcesConfig;
import mondrian.xmla.XmlaHandler;

import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.context.support.WebApplicationContextUtils;

/*
 * The XMLA servlet. Its services come from the web application context; the SOAP processing
 * itself belongs to the OLAP engine, which is not available here.
 */
public class XmlaServletImpl extends HttpServlet {

    protected XmlaHandler xmlaHandler;
    protected CatalogLocator catalogLocator;
    protected String charEncoding = "UTF-8";
    protected TenantService tenantService;
    private RepositoryService repository;
    private OlapConnectionService connectionService;
    private OlapManagementService olapManagementService;

    @Override
    public void init(ServletConfig config) throws ServletException {
        super.init(config);
        WebApplicationContext context = WebApplicationContextUtils.getWebApplicationContext(config.getServletContext());
        if (context != null) {
            repository = context.getBean(RepositoryService.class);
            connectionService = context.getBean(OlapConnectionService.class);
            olapManagementService = context.getBean(OlapManagementService.class);
            tenantService = context.getBean(TenantService.class);
        }
    }

    protected XmlaHandler getXmlaHandler() {
        if (xmlaHandler == null) {
            xmlaHandler = new XmlaHandlerImpl(makeDataSources(getServletConfig(), true), catalogLocator, getRepository(),
                    getConnectionService(), getOlapManagementService());
        }
        return xmlaHandler;
    }

    // no data sources file is read here
    protected DataSourcesConfig.DataSources makeDataSources(ServletConfig servletConfig, boolean refresh) {
        return new DataSourcesConfig.DataSources();
    }

    public RepositoryService getRepository() {
        return repository;
    }

    public OlapConnectionService getConnectionService() {
        return connectionService;
    }

    public OlapManagementService getOlapManagementService() {
        return olapManagementService;
    }
}
