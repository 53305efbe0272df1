/*
 * Produces JRXML for an ad hoc view by choosing a report builder from the view state, initialising
 * it with the state, compiled query, loaded template and properties, and serialising the design it
 * yields as UTF-8. The table, interactive chart and crosstab builders each come from a named
 * Spring bean when a name is configured, otherwise from a new default instance. The application
 * context is supplied by Spring through setApplicationContext and is used only when a builder name
 * is set.
 */
package com.brirenex.ji.adhoc.service;

import com.brirenex.ji.adhoc.AdhocUnifiedState;
import com.brirenex.ji.adhoc.query.CompiledQuery;

import java.util.Map;

import net.sf.jasperreports.engine.design.JasperDesign;
import net.sf.jasperreports.engine.xml.JRXmlWriter;

import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

public class SimpleReportGenerator extends TemplateAwareReportGenerator implements ApplicationContextAware {
	private String tableReportBuilderName;
    private String iChartReportBuilderName;
    private String crosstabReportBuilderName;
    private ApplicationContext applicationContext;

	@Override
    public String generateJRXML(AdhocUnifiedState state, CompiledQuery compiledQuery, Map jrxmlProperties) throws Exception {
		JasperDesign template = loadTemplate(jrxmlProperties);
		AbstractReportBuilder builder = null;
        // The table check comes first, so a state for which forTable holds gets the table builder
        // whatever its mode; the chart builder is chosen by the mode strings ichart and
        // olap_ichart, the crosstab builder for both plain and OLAP crosstab states.
        if (state.forTable()) {
            builder = getTableReportBuilder();
        } else if ("ichart".equals(state.getMode()) ||
                "olap_ichart".equals(state.getMode())) {
            builder = getIChartReportBuilder();
        } else if (state.forCrosstab() || state.forOLAPCrosstab()) {
            builder = getCrosstabReportBuilder();
        }
        builder.init(state,compiledQuery, template, jrxmlProperties);
		JasperDesign report = buildDesign(builder);
		return JRXmlWriter.writeReport(report, "UTF-8");
	}

	/**
	 * Hook that subclasses can override to change or replace the design; here it just returns the
	 * builder's design.
	 */
	protected JasperDesign buildDesign(AbstractReportBuilder builder) throws Exception {
		return builder.getJasperDesign();
	}

    /**
     * A null name gives a fresh TableReportBuilder on every call; otherwise the named bean is
     * fetched and must be an AbstractReportBuilder. The two getters below follow the same rule.
     */
    public AbstractReportBuilder getTableReportBuilder() {
        AbstractReportBuilder tableReportBuilder = null;
        if (tableReportBuilderName == null) {
            tableReportBuilder = new TableReportBuilder();
        } else {
            tableReportBuilder = getBuilderBean(tableReportBuilderName);
        }
        return tableReportBuilder;
    }

    public AbstractReportBuilder getIChartReportBuilder() {
        AbstractReportBuilder iChartReportBuilder = null;
        if (iChartReportBuilderName == null) {
            iChartReportBuilder = new HighchartsReportBuilder();
        } else {
            iChartReportBuilder = getBuilderBean(iChartReportBuilderName);
        }
        return iChartReportBuilder;
    }

    public AbstractReportBuilder getCrosstabReportBuilder() {
        AbstractReportBuilder crosstabReportBuilder = null;
        if (crosstabReportBuilderName == null) {
            crosstabReportBuilder = new CrosstabReportBuilder();
        } else {
            crosstabReportBuilder = getBuilderBean(crosstabReportBuilderName);
        }
        return crosstabReportBuilder;
    }

    public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
        this.applicationContext = applicationContext;
    }

    /**
     * Typed lookup: Spring throws if no bean has this name or if the bean is not an
     * AbstractReportBuilder.
     */
    protected AbstractReportBuilder getBuilderBean(String beanName) {
        return applicationContext.getBean(beanName, AbstractReportBuilder.class);
    }

    public String getTableReportBuilderName() {
        return tableReportBuilderName;
    }

    public void setTableReportBuilderName(String tableReportBuilderName) {
        this.tableReportBuilderName = tableReportBuilderName;
    }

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
