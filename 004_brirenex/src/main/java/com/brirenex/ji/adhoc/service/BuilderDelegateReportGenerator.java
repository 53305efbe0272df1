/*
 * Turns the state of an ad hoc data strategy into JRXML text. It loads a theme, picks a report
 * builder from the state's mode, lets that builder assemble a JasperDesign and writes the design
 * out. It inherits loadTheme and getThemesURI from the theme-aware parent, and getThemePath
 * supplies the file name pattern for themes. The three builder fields are created on first use by
 * their getters, or injected through their setters.
 */
package com.brirenex.ji.adhoc.service;

import com.brirenex.ji.adhoc.AdhocUnifiedState;
import com.brirenex.ji.adhoc.strategy.AdhocDataStrategy;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Map;

import net.sf.jasperreports.engine.design.JasperDesign;
import net.sf.jasperreports.engine.xml.JRXmlLoader;
import net.sf.jasperreports.engine.xml.JRXmlWriter;

public class BuilderDelegateReportGenerator extends ThemeAwareReportGenerator {

    private TableReportBuilder tableReportBuilder;
    private ChartReportBuilder chartReportBuilder;
    private CrosstabReportBuilder crosstabReportBuilder;

    /**
     * Each call constructs a new builder, so calls share no builder state. The result is the
     * finished report design serialized as UTF-8 JRXML.
     */
    public String generateJRXML(AdhocDataStrategy dataStrategy, Map jrmxmlProperties) throws Exception {
        AbstractReportBuilder builder = null;
        AdhocUnifiedState state = dataStrategy.getState();
        
        String themeContent = loadTheme(state);
        // The theme text is encoded as UTF-8 bytes so that JRXmlLoader can parse it from a stream
        // into the design the builder styles from.
        JasperDesign theme = JRXmlLoader.load(new ByteArrayInputStream(themeContent.getBytes("UTF-8")));
        // The checks run in order and the first match wins: table, then chart, then the "ichart"
        // or "olap_ichart" modes for Highcharts, then crosstab or OLAP crosstab.
        if (state.forTable()){
            builder = new TableReportBuilder();
        } else if (state.forChart()){
            builder = new ChartReportBuilder();
        } else if ("ichart".equals(state.getMode()) || "olap_ichart".equals(state.getMode())) {
            builder = new HighchartsReportBuilder();
        } else if (state.forCrosstab() || state.forOLAPCrosstab()){
            builder = new CrosstabReportBuilder();
        }

        // init must run before getJasperDesign, because it gives the builder the strategy, the
        // parsed theme and the properties it builds from.
        builder.init(dataStrategy, theme, jrmxmlProperties);
        JasperDesign report = builder.getJasperDesign();
         return JRXmlWriter.writeReport(report, "UTF-8");
    }

    /**
     * Creates the builder on first access, so the getter returns an instance even when none was
     * injected.
     */
    public TableReportBuilder getTableReportBuilder() {
        if (tableReportBuilder == null){
            tableReportBuilder = new TableReportBuilder();
        } 
        return tableReportBuilder;
    }

    public void setTableReportBuilder(TableReportBuilder tableReportBuilder) {
        this.tableReportBuilder = tableReportBuilder;
    }

    public ChartReportBuilder getChartReportBuilder() {
        if (chartReportBuilder == null){
            chartReportBuilder = new ChartReportBuilder();
        } 
        return chartReportBuilder;
    }

    public void setChartReportBuilder(ChartReportBuilder chartReportBuilder) {
        this.chartReportBuilder = chartReportBuilder;
    }

    public CrosstabReportBuilder getCrosstabReportBuilder() {
        if (crosstabReportBuilder == null){
            crosstabReportBuilder = new CrosstabReportBuilder();
        }
        return crosstabReportBuilder;
    }

    public void setCrosstabReportBuilder(CrosstabReportBuilder crosstabReportBuilder) {
        this.crosstabReportBuilder = crosstabReportBuilder;
    }

	/**
	 * For example, theme "blue" resolves to getThemesURI() + "/blue.new.jrxml".
	 */
	public String getThemePath(String theme) throws IOException {
		return getThemesURI() + "/" + theme + ".new.jrxml";
	}

}
