/*
 * Rewrites ad hoc crosstab measure expressions in a JasperDesign so that "(DistinctCount)" becomes
 * "(CountDistinct)". It then marks the design with a property so later calls skip it. fix returns
 * false when any guard skips the design and true once it has visited the crosstabs and set the
 * marker, even if no expression changed.
 */
package com.brirenex.ji.adhoc.jr;

import com.brirenex.jasperserver.api.engine.common.service.JRXMLFixer;

import java.util.List;
import java.util.Map;

import net.sf.jasperreports.crosstabs.JRCrosstab;
import net.sf.jasperreports.engine.DefaultJasperReportsContext;
import net.sf.jasperreports.engine.JRExpression;
import net.sf.jasperreports.engine.JRExpressionCollector;
import net.sf.jasperreports.engine.JRField;
import net.sf.jasperreports.engine.design.JRDesignExpression;
import net.sf.jasperreports.engine.design.JasperDesign;
import net.sf.jasperreports.engine.util.JRElementsVisitor;
import net.sf.jasperreports.engine.util.JRVisitorSupport;

/**
 * Fixes Adhoc crosstab measure expressions in JRXML templates that refer to
 * DistinctCount instead of CountDistinct.
 */
public class AdhocCrosstabJRXMLFixer implements JRXMLFixer {

    /**
     * Marker property; its presence, with any value, makes fix return false.
     */
    private static final String FIXED_PROPERTY = "com.brirenex.ji.adhoc.CrosstabDistinctCountFixed";

    @Override
    public boolean fix(JasperDesign design) {
        if (design.getProperty("com.brirenex.ji.adhoc") == null) {
            // not an adhoc file
            return false;
        }

        Map<String, JRField> fields = design.getFieldsMap();
        if (!fields.containsKey("Measures")) {
            // measures field missing
            return false;
        }

        // A design that already has a Measures__IDENTIFIER field is left untouched and unmarked.
        if (fields.containsKey("Measures__IDENTIFIER")) {
            return false;
        }

        if (design.getProperty(FIXED_PROPERTY) != null) {
            // already fixed
            return false;
        }

        // Every crosstab in the report is visited, and all of its expressions are collected and
        // tested. Matching expressions are cast to JRDesignExpression and rewritten in place.
        JRElementsVisitor.visitReport(design, new JRVisitorSupport() {
            @Override
            public void visitCrosstab(JRCrosstab crosstab) {
                List<JRExpression> expressions = JRExpressionCollector.collectExpressions(
                        DefaultJasperReportsContext.getInstance(), design, crosstab);
                for (JRExpression expr : expressions) {
                    // fix: $V{Measures}.equals("xxx__IDENTIFIER (DistinctCount)")
                    String expression = expr.getText();
                    // For example, $V{Measures}.equals("Sales__IDENTIFIER (DistinctCount)")
                    // becomes $V{Measures}.equals("Sales__IDENTIFIER (CountDistinct)").
                    // String.replace changes every occurrence within that text.
                    if (expression.startsWith("$V{Measures}.equals(") && expression.contains("(DistinctCount)")) {
                        ((JRDesignExpression) expr).setText(
                                expression.replace("(DistinctCount)", "(CountDistinct)"));
                    }
                }
            }
        });

        // The marker is set after the visit whether or not any expression matched, so a repeated
        // call returns false at the earlier guard.
        design.setProperty(FIXED_PROPERTY, "true");
        return true;
    }
}
