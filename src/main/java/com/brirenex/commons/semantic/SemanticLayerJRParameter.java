/*
 * A JasperReports parameter built in one call from its name, value class name, nested type name
 * and default-value expression.
 */
package com.brirenex.commons.semantic;

import net.sf.jasperreports.engine.base.JRBaseExpression;
import net.sf.jasperreports.engine.base.JRBaseParameter;

public class SemanticLayerJRParameter extends JRBaseParameter {

    public static final String BEGIN_RANGE_SUFFIX = "_1";
    public static final String END_RANGE_SUFFIX = "_2";

public SemanticLayerJRParameter(String name, String type, String nestedTypeName,
		JRBaseExpression expression) {
	  this.name = name;
	  this.valueClassName = type;
	  this.defaultValueExpression = expression;
	  // It is marked as not system defined and as for prompting, so JasperReports treats it as an
	  // input supplied by the user.
	  this.isSystemDefined = false;
	  this.isForPrompting = true;

	  this.nestedTypeName = nestedTypeName;
}
}
