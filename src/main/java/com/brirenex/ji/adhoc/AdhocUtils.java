package com.brirenex.ji.adhoc;

import java.io.IOException;
import java.io.StringReader;
import java.util.Date;
import java.util.regex.Pattern;

import net.sf.jasperreports.engine.design.JRDesignExpression;

import org.apache.commons.lang3.StringEscapeUtils;
import org.jdom.Document;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;

public class AdhocUtils {
    /**
     * Matches whitespace and the listed punctuation. Letters, digits, underscore and dot are kept.
     */
    private static Pattern notSupportedSymbols = Pattern
			.compile("[~!#\\$%^|\\s`@&*()\\-+={}\\[\\]:;\"'<>,?/\\|\\\\]");
    
    /**
     * The method converts a string to JRXML TextField expression format.
     * The string is Java-escaped; plain text and strings not starting with '$'
     * are enclosed in quotes, expressions starting with '$' are returned as is.
     * A null string or a blank rendering yields an empty quoted string.
     *  
     * @param expr the string to convert
     * @param renderBlank whether an empty expression should be produced
     * @return the JRXML TextField expression
     */
    public static String getAsJRXMLTextFieldExpression(String expr, boolean renderBlank) {
        // Escaping happens before the placeholder test, so the test sees the escaped text. A null
        // input stays null.
        expr = StringEscapeUtils.escapeJava(expr);
        if (expr == null || renderBlank) {
            return "\"\"";
        }
        boolean isText = !JRDesignExpression.PLACEHOLDER_PATTERN.matcher(expr).find();
        if (isText) {
            return '"' + expr + '"';
        }
        if (expr.startsWith("$")) {
            return expr;
        }
        // A placeholder that is not at the start leaves the whole text quoted as a literal.
        return '"' + expr + '"';
    }
    
    
    /**
     * Returns the current Date shifted by the given counter in milliseconds,
     * so that calls with different counters return different Dates.
     * 
     * @param counter offset in milliseconds added to the current time
     * @return the current Date shifted by the counter
     */
    public static Date getUniqueDate(int counter) {      
        return new Date(new Date().getTime() + counter);
    }
    
	public static String prepareResourceName(String label) {
		// Each matched character becomes one underscore. For example, "Sales Q1 (US)" becomes
		// "Sales_Q1__US_".
		return notSupportedSymbols.matcher(label).replaceAll("_");
	}

	/**
	 * Parses the given XML text into a JDOM document.
	 */
	public static Document toDocument(String xml) throws JDOMException, IOException {
		return new SAXBuilder().build(new StringReader(xml));
	}
}
