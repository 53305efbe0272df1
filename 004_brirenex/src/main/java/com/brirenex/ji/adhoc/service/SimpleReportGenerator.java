/*
 * Turns an adhoc data strategy's state into JRXML text. It loads a template from the JRXML
 * properties, picks a report builder from the state's mode, and hands the builder the strategy,
 * template and properties. It then asks the builder for a JasperDesign and writes it out as UTF-8.
 * Each builder is either a new default instance or a Spring bean named in configuration, so the
 * application context must be set before a named builder is requested.
 */
package com.brirenex.ji.adhoc.service;

import com.brirenex.ji.adhoc.AdhocUnifiedState;
import com.brirenex.ji.adhoc.strategy.AdhocDataStrategy;

import java.util.Map;

import net.sf.jasperreports.engine.design.JasperDesign;
import net.sf.jasperreports.engine.xml.JRXmlWriter;

import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

/**
 * service to generate a JRXML from the data strategy state, using the report builder matching the state's mode
 */
public class SimpleReportGenerator extends TemplateAwareReportGenerator implements ApplicationContextAware {

    /**
     * When set, each of these four names is a Spring bean name looked up through getBuilderBean;
     * when null, the matching default builder class is created with new instead.
     */
    private String tableReportBuilderName;
    private String chartReportBuilderName;
    private String iChartReportBuilderName;
    private String crosstabReportBuilderName;

    /**
     * Filled in by Spring through ApplicationContextAware and read only by getBuilderBean, so it
     * matters only once a builder name has been configured.
     */
    private ApplicationContext applicationContext;

    @Override
    public String generateJRXML(AdhocDataStrategy dataStrategy, Map jrxmlProperties) throws Exception {
        AdhocUnifiedState state = dataStrategy.getState();

        JasperDesign template = loadTemplate(jrxmlProperties);

        // The checks run in order and the first matching mode wins; a state matching none of the
        // four branches leaves builder null when init is reached.
        AbstractReportBuilder builder = null;
        if (state.forTable()) {
            builder = getTableReportBuilder();
        } else if (state.forChart()) {
            builder = getChartReportBuilder();
        } else if ("ichart".equals(state.getMode()) || "olap_ichart".equals(state.getMode())) {
            builder = getIChartReportBuilder();
        } else if (state.forCrosstab() || state.forOLAPCrosstab()) {
            builder = getCrosstabReportBuilder();
        }
        // init gives the builder the strategy, template and properties before buildDesign asks it
        // for the JasperDesign, so these two calls must stay in this order.
        builder.init(dataStrategy, template, jrxmlProperties);

        JasperDesign report = buildDesign(builder);

        return JRXmlWriter.writeReport(report, "UTF-8");
    }

    /**
     * Protected hook that subclasses may override to change how the design is taken from an
     * already initialized builder; here it just delegates.
     */
    protected JasperDesign buildDesign(AbstractReportBuilder builder) throws Exception {
        return builder.getJasperDesign();
    }

    public AbstractReportBuilder getTableReportBuilder() {
        // With no name configured, each call returns a fresh TableReportBuilder; with a name,
        // whether the bean is shared between calls depends on its Spring scope.
        return (tableReportBuilderName == null) ? (AbstractReportBuilder) new TableReportBuilder() : getBuilderBean(tableReportBuilderName);
    }

    public AbstractReportBuilder getChartReportBuilder() {
        return (chartReportBuilderName == null) ? (AbstractReportBuilder)new ChartReportBuilder() : getBuilderBean(chartReportBuilderName);
    }

    public AbstractReportBuilder getIChartReportBuilder() {
        return (iChartReportBuilderName == null) ? (AbstractReportBuilder) new HighchartsReportBuilder() : getBuilderBean(iChartReportBuilderName);
    }

    public AbstractReportBuilder getCrosstabReportBuilder() {
        return (crosstabReportBuilderName == null) ? (AbstractReportBuilder) new CrosstabReportBuilder() : getBuilderBean(crosstabReportBuilderName);
    }

    public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
        this.applicationContext = applicationContext;
    }

    protected AbstractReportBuilder getBuilderBean(String beanName) {
        // The typed getBean call throws a BeansException if no bean has this name or if the bean
        // is not an AbstractReportBuilder.
        return applicationContext.getBean(beanName, AbstractReportBuilder.class);
    }

    public String getTableReportBuilderName() {
        return tableReportBuilderName;
    }

    public void setTableReportBuilderName(String tableReportBuilderName) {
        this.tableReportBuilderName = tableReportBuilderName;
    }

    public String getChartReportBuilderName() {
        return chartReportBuilderName;
    }

    public void setChartReportBuilderName(String chartReportBuilderName) {
        this.chartReportBuilderName = chartReportBuilderName;
    }

    /**
     * The accessors use a lowercase i after get and set, so the bean property to configure is
     * iChartReportBuilderName.
     */
    public String getiChartReportBuilderName() {
        return iChartReportBuilderName;
    }

    public void setiChartReportBuilderName(String iChartReportBuilderName) {
        this.iChartReportBuilderName = iChartReportBuilderName;
    }

    public String getCrosstabReportBuilderName() {
        return crosstabReportBuilderName;
    }

    public void setCrosstabReportBuilderName(String crosstabReportBuilderName) {
        this.crosstabReportBuilderName = crosstabReportBuilderName;
    }
}
