/*
 * Builds a plain tabular report design from the column metadata of a JDBC result set and returns
 * it as UTF-8 JRXML. generateJRXML stores the result set, then createJasperDesign sets up a fixed
 * 1000-unit page, copies the template's styles and calls addTitle and addColumns. Those two write
 * into the report field, so they need createJasperDesign to have created it first. Each column
 * yields one field, one header cell and one detail cell, placed 80 units apart.
 */
package com.brirenex.ji.adhoc.service;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.sf.jasperreports.engine.JRPropertiesMap;
import net.sf.jasperreports.engine.JRStyle;
import net.sf.jasperreports.engine.design.JRDesignBand;
import net.sf.jasperreports.engine.design.JRDesignExpression;
import net.sf.jasperreports.engine.design.JRDesignField;
import net.sf.jasperreports.engine.design.JRDesignFrame;
import net.sf.jasperreports.engine.design.JRDesignSection;
import net.sf.jasperreports.engine.design.JRDesignTextField;
import net.sf.jasperreports.engine.design.JasperDesign;
import net.sf.jasperreports.engine.type.OrientationEnum;
import net.sf.jasperreports.engine.type.PrintOrderEnum;
import net.sf.jasperreports.engine.type.SplitTypeEnum;
import net.sf.jasperreports.engine.type.StretchTypeEnum;
import net.sf.jasperreports.engine.type.WhenNoDataTypeEnum;
import net.sf.jasperreports.engine.xml.JRXmlWriter;

public class SimpleDrillThroughReportGenerator extends AbstractTemplateLoader implements DrillThroughReportGenerator {
    /**
     * Set on each call by generateJRXML and read by addColumns; a null value leaves the report
     * without fields or a column footer.
     */
    private ResultSet resultSet;
    /**
     * The design under construction, created anew by each createJasperDesign call and returned by
     * it.
     */
    protected JasperDesign report;

    @Override
    public String generateJRXML(ResultSet resultSet) throws Exception {
        this.resultSet = resultSet;
        JasperDesign report = createJasperDesign();
        return JRXmlWriter.writeReport(report, "UTF-8");
    }

    protected JasperDesign createJasperDesign() throws Exception {
        report = new JasperDesign();
        report.setName("test");
        report.setColumnCount(1);
        report.setPrintOrder(PrintOrderEnum.VERTICAL);
        report.setOrientation(OrientationEnum.PORTRAIT);
        report.setPageWidth(1000);
        report.setPageHeight(1000);
        report.setColumnWidth(1000);
        report.setColumnSpacing(0);
        report.setFloatColumnFooter(true);
        report.setLeftMargin(0);
        report.setRightMargin(0);
        report.setTopMargin(0);
        report.setBottomMargin(0);
        report.setWhenNoDataType(WhenNoDataTypeEnum.ALL_SECTIONS_NO_DETAIL);
        report.setTitleNewPage(false);
        report.setSummaryNewPage(false);
        report.setIgnorePagination(false);
        // Only the template's styles are taken over into the new design.
        JasperDesign template = loadTemplate();

        List<JRStyle> themeStyles = new ArrayList<JRStyle>();
        themeStyles.addAll(Arrays.asList(template.getStyles()));

        // add report properties
        JRPropertiesMap propMap = report.getPropertiesMap();
        // Truncated text ends with an ellipsis while the full text is kept, and spreadsheet export
        // starts a new sheet after 65000 rows.
        propMap.setProperty("net.sf.jasperreports.text.truncate.suffix", "...");
        propMap.setProperty("net.sf.jasperreports.print.keep.full.text", "true");
        propMap.setProperty("net.sf.jasperreports.export.xls.max.rows.per.sheet", "65000");
        propMap.setProperty("com.brirenex.jasperserver.parameter.contributor.drill.through", "true");

        //copy styles
        for (JRStyle style : themeStyles) {
            report.addStyle(style);
        }
        addTitle();
        addColumns();

        return report;
    }

    protected void addTitle() throws Exception {
        JRDesignBand title = new JRDesignBand();
        title.setHeight(20);
        report.setTitle(title);
    }

    protected void addColumns() throws Exception {
        JRDesignBand pageHeader = new JRDesignBand();
        pageHeader.setHeight(20);

        JRDesignBand detail = new JRDesignBand();
        detail.setHeight(20);
        // PREVENT keeps a detail row from being split across a page break, moving it whole to the
        // next page instead.
        detail.setSplitType(SplitTypeEnum.PREVENT);

        ResultSetMetaData metadata = resultSet == null ? null : resultSet.getMetaData();
        if (metadata != null) {
            // JDBC columns are numbered from 1, so x = col * 80 places the first column at 80, not
            // 0: three columns occupy 80-160, 160-240 and 240-320.
            for (int col = 1; col <= metadata.getColumnCount(); col++) {
                JRDesignField field = new JRDesignField();
                // The field is named after the column name and typed by the Java class the driver
                // reports; the detail cell's $F expression refers to it by this name, while the
                // header shows the column label.
                field.setName(metadata.getColumnName(col));
                field.setValueClassName(metadata.getColumnClassName(col));
                report.addField(field);

                JRDesignTextField headerTextField = new JRDesignTextField();
                headerTextField.setX(col * 80);
                headerTextField.setY(0);
                headerTextField.setHeight(20);
                headerTextField.setWidth(80);
                headerTextField.setStretchWithOverflow(true);
                headerTextField.setStretchType(StretchTypeEnum.RELATIVE_TO_BAND_HEIGHT);
                // The column label becomes a Java string literal: backslashes are doubled before
                // quotes are escaped, since the reverse order would also double the backslash
                // added before each quote; a label a"b yields "a\"b".
                headerTextField.setExpression(new JRDesignExpression("\"" + metadata.getColumnLabel(col).replace("\\", "\\\\").replace("\"", "\\\"") + "\""));
                headerTextField.setStyleNameReference("TableColumnHeaderTextStyle");
                pageHeader.addElement(headerTextField);

                JRDesignTextField detailTextField = new JRDesignTextField();
                detailTextField.setX(col * 80);
                detailTextField.setY(0);
                detailTextField.setHeight(20);
                detailTextField.setWidth(80);
                detailTextField.setStretchWithOverflow(true);
                detailTextField.setStretchType(StretchTypeEnum.RELATIVE_TO_BAND_HEIGHT);
                detailTextField.setExpression(new JRDesignExpression("$F{" + field.getName() + "}"));
                detailTextField.setStyleNameReference("TableDetailTextStyle");
                detail.addElement(detailTextField);
            }

            // The footer frame starts at 80 like the first cell and spans 80 units per column, so
            // with three columns it covers 80 to 320, matching the cells above it.
            JRDesignBand columnFooter = new JRDesignBand();
            columnFooter.setHeight(5);

            JRDesignFrame columnFooterFrame = new JRDesignFrame();
            columnFooterFrame.setX(80);
            columnFooterFrame.setY(0);
            columnFooterFrame.setHeight(5);
            columnFooterFrame.setWidth(80 * metadata.getColumnCount());
            columnFooterFrame.setStyleNameReference("TableColumnFooterFrameStyle");
            columnFooter.addElement(columnFooterFrame);

            report.setColumnFooter(columnFooter);
        }
        // Page header and detail band are set even without metadata, in which case both stay
        // empty.
        report.setPageHeader(pageHeader);
        ((JRDesignSection) report.getDetailSection()).addBand(detail);
    }
}
