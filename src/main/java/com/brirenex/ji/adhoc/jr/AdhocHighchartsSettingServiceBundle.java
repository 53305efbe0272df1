/*
 * Exposes the AdHoc chart setting service and fill interceptor under the single name "_jrs_adhoc";
 * lookups by any other name return null. During Spring initialization it writes properties
 * describing the service's script resources into the owning JasperReports context.
 * afterPropertiesSet needs settingService, with its script resource map, and ownerContext to be
 * set already. servletContext is optional: without it only the context url properties are written.
 * For a resource key K the properties are K$context.url and K$path, plus K$requirejs,
 * K$classpathresource, K$module, K$shimexports and numbered K$shimdeps$n for RequireJS resources.
 */
package com.brirenex.ji.adhoc.jr;

import com.brirenex.jasperreports.highcharts.charts.render.RequirejsScriptResource;
import com.brirenex.jasperreports.highcharts.charts.render.ScriptResource;
import com.brirenex.jasperreports.highcharts.charts.services.ChartSettingService;
import com.brirenex.jasperreports.highcharts.charts.settings.ChartSettingFillInterceptor;
import com.brirenex.jasperreports.highcharts.charts.settings.ChartSettingFillInterceptorBundle;

import java.util.List;
import java.util.Map;

import javax.servlet.ServletContext;

import net.sf.jasperreports.engine.JasperReportsContext;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.web.context.ServletContextAware;

public class AdhocHighchartsSettingServiceBundle implements ChartSettingFillInterceptorBundle, InitializingBean, ServletContextAware {

    private static final Log log = LogFactory.getLog(AdhocHighchartsSettingServiceBundle.class);

    private JasperReportsContext ownerContext;
    private ServletContext servletContext;

    /**
     * Returns exactly one name, the one both lookup methods below accept.
     */
    public String[] getChartSettingsServicesNames() {
        return new String[] {AdhocHighchartsSettingService.CHART_SETTINGS_NAME};
    }

    public ChartSettingService getChartSettingService(String chartSettingServiceName) {
        if (AdhocHighchartsSettingService.CHART_SETTINGS_NAME.equals(chartSettingServiceName)) {
            return getSettingService();
        }
        return null;
    }

    public ChartSettingFillInterceptor getFillInterceptor(String chartSettingServiceName) {
        if (AdhocHighchartsSettingService.CHART_SETTINGS_NAME.equals(chartSettingServiceName)) {
            return getFillInterceptor();
        }
        return null;
    }



    private AdhocHighchartsSettingService settingService;
    public AdhocHighchartsSettingService getSettingService() {
        return settingService;
    }

    public void setSettingService(AdhocHighchartsSettingService settingService) {
        this.settingService = settingService;
    }

    public JasperReportsContext getOwnerContext() {
        return ownerContext;
    }

    public void setOwnerContext(JasperReportsContext ownerContext) {
        this.ownerContext = ownerContext;
    }

    public void setServletContext(ServletContext servletContext) {
        this.servletContext = servletContext;
    }

    /**
     * Spring calls this after all setters, so the properties are derived once from the injected
     * service's resources.
     */
    public void afterPropertiesSet() throws Exception {
        setScriptResourceProperties();
    }

    protected void setScriptResourceProperties() {

        Map<String, ScriptResource> scriptResources = getSettingService().getScriptResources();

        for (Map.Entry<String, ScriptResource> scriptResourceEntry : scriptResources.entrySet()) {
            String scriptKey = scriptResourceEntry.getKey();
            ScriptResource scriptResource = scriptResourceEntry.getValue();
            // The location is both the context url value and, for non-classpath resources, the
            // input to getRealPath for the file path.
            String scriptContextUrl = scriptResource.getResourceLocation();

            // set property for context url
            if ( ownerContext.getProperty(scriptKey + "$context.url") == null ){
                // The context url is written only when the context does not already hold it, so an
                // existing value wins. The properties below are overwritten on every run.
                if (log.isDebugEnabled()){
                    log.debug("Setting property: " + scriptKey + "$context.url" + " = " + scriptContextUrl);
                }
                ownerContext.setProperty(scriptKey + "$context.url", scriptContextUrl);
            }

            // Everything in this branch needs the servlet context, even for classpath resources.
            if (servletContext != null){

                if (scriptResource instanceof RequirejsScriptResource){
                    if (log.isDebugEnabled()) log.debug("reqjs: creating properties for requirejsScriptResource with location: "
                            + scriptContextUrl);

                    ownerContext.setProperty(scriptKey + "$requirejs", "true");

                    RequirejsScriptResource requirejsResource = (RequirejsScriptResource)scriptResource;
                    // Stored as the string "true" or "false".
                    ownerContext.setProperty(scriptKey + "$classpathresource", String.valueOf(requirejsResource.isClasspathResource()));

                    // A classpath resource keeps its location as the path. Any other resource gets
                    // the file system path from getRealPath, which the servlet API returns as null
                    // when it cannot translate the location.
                    if (requirejsResource.isClasspathResource()){
                        if (log.isDebugEnabled()){
                            log.debug("reqjs: Setting classpath property: " + scriptKey + "$path" + " = " + scriptContextUrl);
                        }
                        ownerContext.setProperty(scriptKey + "$path", scriptContextUrl);
                    }
                    else {
                        if (log.isDebugEnabled()){
                            log.debug("reqjs: Setting non-classpath property: " + scriptKey + "$path" + " = " + servletContext.getRealPath(scriptContextUrl));
                        }
                        ownerContext.setProperty(scriptKey + "$path", servletContext.getRealPath(scriptContextUrl));
                    }

                    // Shim exports and shim deps are written only when a module name is present.
                    if (requirejsResource.getModuleName() != null){
                        if (log.isDebugEnabled()){
                            log.debug("reqjs: setting module prop: " + scriptKey + "$module" + " = " + requirejsResource.getModuleName());
                        }
                        ownerContext.setProperty(scriptKey + "$module", requirejsResource.getModuleName());
                        if (requirejsResource.getShimExports() != null){
                            ownerContext.setProperty(scriptKey + "$shimexports", requirejsResource.getShimExports());
                        }
                        List<String> shimDeps = requirejsResource.getShimDeps();
                        if (shimDeps != null && shimDeps.size() > 0){
                            // Dependencies are numbered from 1, e.g. deps [a, b] for key K give
                            // K$shimdeps$1=a and K$shimdeps$2=b.
                            int i = 1;
                            for (String shimDep : shimDeps) {
                                ownerContext.setProperty(scriptKey + "$shimdeps" + "$" + i, shimDep);
                                i++;
                            }

                        }


                    }
                }
                else {

                    // set path property
                    String scriptPath = servletContext.getRealPath(scriptContextUrl);
                    if (log.isDebugEnabled()){
                        log.debug("Setting property: " + scriptKey + "$path" + " = " + scriptPath);
                    }
                    // A plain resource gets only the resolved path, with no RequireJS properties.
                    ownerContext.setProperty(scriptKey + "$path", scriptPath);

                }
            } else {
                if (log.isDebugEnabled()){
                    log.debug("No servletContext: did not set any properties!");
                }
            }
        }
    }

    /**
     * Returned by getFillInterceptor(String) for the "_jrs_adhoc" name; it is null unless
     * injected.
     */
    private ChartSettingFillInterceptor fillInterceptor;

    public ChartSettingFillInterceptor getFillInterceptor() {
        return fillInterceptor;
    }

    public void setFillInterceptor(ChartSettingFillInterceptor fillInterceptor) {
        this.fillInterceptor = fillInterceptor;
    }
}
