/*
 * Generates a JRXML string for a drill-through report from a JDBC ResultSet's metadata.
 * generateJRXML stores the result set, and createJasperDesign builds a 1000 by 1000 portrait
 * design, copying only the styles from the template that the inherited loadTemplate returns.
 * addTitle and addColumns then work on the shared report and resultSet fields, so they depend on
 * that order. Concurrent calls on one instance would overwrite each other's state. Each column
 * gets a report field, a header cell showing its label and a detail cell bound to the field.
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
     * Set by generateJRXML and read by addColumns; null is allowed and yields a report with no
     * columns.
     */
    private ResultSet resultSet;

    /**
     * Protected so that subclasses overriding addTitle or addColumns can reach the design being
     * built.
     */
    protected JasperDesign report;

    public String generateJRXML(ResultSet resultSet) throws Exception {
        this.resultSet = resultSet;
        // The local variable holds the same object as the report field, because createJasperDesign
        // returns this.report.
        JasperDesign report = createJasperDesign();
        return JRXmlWriter.writeReport(report, "UTF-8");
    }

    protected JasperDesign createJasperDesign() throws Exception {
        this.report = new JasperDesign();
        report.setName("test");
        report.setColumnCount(1);
        report.setPrintOrder(PrintOrderEnum.VERTICAL);
        report.setOrientation(OrientationEnum.PORTRAIT);
        // Zero margins make the single column as wide as the page, 1000 pixels.
        report.setPageWidth(1000);
        report.setPageHeight(1000);
        report.setColumnWidth(1000);
        report.setColumnSpacing(0);
        report.setLeftMargin(0);
        report.setRightMargin(0);
        report.setTopMargin(0);
        report.setBottomMargin(0);
        // Even with no rows, the title and page header still print, and the detail band is left
        // out.
        report.setWhenNoDataType(WhenNoDataTypeEnum.ALL_SECTIONS_NO_DETAIL);
        report.setTitleNewPage(false);
        report.setSummaryNewPage(false);
        report.setIgnorePagination(false);

        // Only the template's styles are used below; the header and detail cells refer to its
        // TableColumnHeaderTextStyle and TableDetailTextStyle by name.
        JasperDesign template = loadTemplate();

        List<JRStyle> themeStyles = new ArrayList<JRStyle>();
        themeStyles.addAll(Arrays.asList(template.getStyles()));
        JRPropertiesMap propMap = report.getPropertiesMap();
        propMap.setProperty("net.sf.jasperreports.text.truncate.suffix", "...");
        propMap.setProperty("net.sf.jasperreports.print.keep.full.text", "true");
        propMap.setProperty("net.sf.jasperreports.export.xls.max.rows.per.sheet", "65000");
        propMap.setProperty("com.brirenex.jasperserver.parameter.contributor.drill.through", "true");

        for (JRStyle style : themeStyles) {
            report.addStyle(style);
        }

        addTitle();
        addColumns();

        return report;
    }

    /**
     * The title band is left empty at a height of 20 pixels.
     */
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
        detail.setSplitType(SplitTypeEnum.PREVENT);

        // A null result set, or null metadata, skips the loop, yet an empty page header and detail
        // band of 20 pixels are still added.
        ResultSetMetaData metadata = resultSet == null? null :  resultSet.getMetaData();
        if(metadata != null) {
            // JDBC column indexes are 1-based.
            for (int col = 1; col <= metadata.getColumnCount(); col++) {
                JRDesignField field = new JRDesignField();
                // The field name comes from getColumnName, while the header text below uses
                // getColumnLabel.
                field.setName(metadata.getColumnName(col));
                field.setValueClassName(metadata.getColumnClassName(col));
                report.addField(field);

                //---------------- Header ----------------
                JRDesignTextField headerTextField = new JRDesignTextField();
                // Columns sit 80 pixels apart starting at x = 80: column 1 at 80, column 2 at 160
                // and column 3 at 240.
                headerTextField.setX(col * 80);
                headerTextField.setY(0);
                headerTextField.setHeight(20);
                headerTextField.setWidth(80);
                headerTextField.setStretchWithOverflow(true);
                headerTextField.setStretchType(StretchTypeEnum.RELATIVE_TO_BAND_HEIGHT);
                // Backslashes are escaped before quotes, so the quote escapes are not doubled. A
                // label a"b becomes the expression text "a\"b".
                headerTextField.setExpression(new JRDesignExpression("\"" + metadata.getColumnLabel(col).replace("\\", "\\\\").replace("\"", "\\\"") + "\""));
                headerTextField.setStyleNameReference("TableColumnHeaderTextStyle");
                pageHeader.addElement(headerTextField);

                //------------------ Detail ------------------
                JRDesignTextField detailTextField = new JRDesignTextField();
                detailTextField.setX(col * 80);
                detailTextField.setY(0);
                detailTextField.setHeight(20);
                detailTextField.setWidth(80);
                detailTextField.setStretchWithOverflow(true);
                detailTextField.setStretchType(StretchTypeEnum.RELATIVE_TO_BAND_HEIGHT);
                // Binds the detail cell to the field added at the top of this iteration.
                detailTextField.setExpression(new JRDesignExpression("$F{" + field.getName() + "}"));
                detailTextField.setStyleNameReference("TableDetailTextStyle");
                detail.addElement(detailTextField);
            }

        }

        // getDetailSection is cast to JRDesignSection to reach addBand.
        report.setPageHeader(pageHeader);
        ((JRDesignSection) report.getDetailSection()).addBand(detail);
    }
}
