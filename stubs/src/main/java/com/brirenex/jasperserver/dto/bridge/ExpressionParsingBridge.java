/*
 * Stand-in for com.brirenex.jasperserver.dto.bridge.ExpressionParsingBridge,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.dto.bridge;

import com.brirenex.jasperserver.dto.adhoc.query.el.ClientExpression;
import java.util.Set;

/**
 * Parses expression text into a client expression tree.
 */
public interface ExpressionParsingBridge {
    ClientExpression parseExpression(String expressionString, Set<String> variables);
}
