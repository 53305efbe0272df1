/*
 * Turns an ad hoc state and compiled query into JRXML text. It loads the state's theme, parses it
 * as a JasperDesign, and picks a report builder from the state's view type. The builder builds the
 * design from that theme, and the result is serialized back to UTF-8 JRXML.
 */
package com.brirenex.ji.adhoc.service;

import com.brirenex.ji.adhoc.AdhocUnifiedState;
import com.brirenex.ji.adhoc.query.CompiledQuery;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Map;

import net.sf.jasperreports.engine.design.JasperDesign;
import net.sf.jasperreports.engine.xml.JRXmlLoader;
import net.sf.jasperreports.engine.xml.JRXmlWriter;

public class BuilderDelegateReportGenerator extends ThemeAwareReportGenerator {
    private TableReportBuilder tableReportBuilder;
    private CrosstabReportBuilder crosstabReportBuilder;

    @Override
    public String generateJRXML(AdhocUnifiedState state, CompiledQuery compiledQuery, Map jrmxmlProperties) throws Exception {
        AbstractReportBuilder builder = null;
        String themeContent = loadTheme(state);
        // The theme text is encoded as UTF-8 before parsing, so it must be valid JRXML in that
        // encoding.
        JasperDesign theme = JRXmlLoader.load(new ByteArrayInputStream(themeContent.getBytes("UTF-8")));
        // The check order sets priority: table first, then the "ichart" and "olap_ichart" modes,
        // then crosstab. The builder stays null unless one of these branches matches.
        if(state.forTable()){
            builder = new TableReportBuilder();
        } else if ("ichart".equals(state.getMode()) || "olap_ichart".equals(state.getMode()) ){
            builder = new HighchartsReportBuilder();
        } else if(state.forCrosstab() || state.forOLAPCrosstab()){
            builder = new CrosstabReportBuilder();
        }
        builder.init(state, compiledQuery, theme, jrmxmlProperties);
        JasperDesign report = builder.getJasperDesign();
        return JRXmlWriter.writeReport(report, "UTF-8");
    }

    /**
     * Creates a builder on first access when none was set.
     */
    public TableReportBuilder getTableReportBuilder() {
        if(tableReportBuilder == null){
            tableReportBuilder = new TableReportBuilder();
        }
        return tableReportBuilder;
    }

    public void setTableReportBuilder(TableReportBuilder tableReportBuilder) {
        this.tableReportBuilder = tableReportBuilder;
    }

    public CrosstabReportBuilder getCrosstabReportBuilder() {
        if(crosstabReportBuilder == null){
            crosstabReportBuilder = new CrosstabReportBuilder();
        }
        return crosstabReportBuilder;
    }

    public void setCrosstabReportBuilder(CrosstabReportBuilder crosstabReportBuilder) {
        this.crosstabReportBuilder = crosstabReportBuilder;
    }

    @Override
    public String getThemePath(String themeName) throws IOException {
        // For example, a theme named "default" resolves to the themes URI followed by
        // "/default.new.jrxml".
        return getThemesURI() + '/' + themeName + ".new.jrxml";
    }
}
