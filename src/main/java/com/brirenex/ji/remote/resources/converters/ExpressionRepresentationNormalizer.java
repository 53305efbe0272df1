/*
 * Brings every expression in a domain schema's resource tree into one representation: string only,
 * object only, or both. The walk is recursive. Constants groups only have their elements visited.
 * Other group elements have their filter expression handled, then their children, and for join
 * groups each join expression as well. Single elements have their own expression handled. A
 * missing object form is built by parsing the string leniently into a server expression and
 * converting that to a client object. A missing string form comes from the object's toString.
 */
package com.brirenex.ji.remote.resources.converters;

import com.brirenex.commons.dataset.expr.Expression;
import com.brirenex.jasperserver.dto.adhoc.query.el.ClientExpression;
import com.brirenex.jasperserver.dto.adhoc.query.el.ClientExpressionContainer;
import com.brirenex.jasperserver.dto.domain.DomElContext;
import com.brirenex.jasperserver.dto.resources.domain.AbstractResourceGroupElement;
import com.brirenex.jasperserver.dto.resources.domain.ConstantsResourceGroupElement;
import com.brirenex.jasperserver.dto.resources.domain.Join;
import com.brirenex.jasperserver.dto.resources.domain.JoinResourceGroupElement;
import com.brirenex.jasperserver.dto.resources.domain.ResourceSingleElement;
import com.brirenex.jasperserver.dto.resources.domain.SchemaElement;
import com.brirenex.ji.remote.domel.ExpressionToClientConverter;
import com.brirenex.ji.remote.domel.ExpressionToServerConversionOptions;
import com.brirenex.ji.remote.domel.ExpressionToServerConverter;

import java.util.List;

import javax.annotation.Resource;

import org.springframework.stereotype.Component;

@Component
public class ExpressionRepresentationNormalizer {

    @Resource
    private ExpressionToServerConverter expressionToServerConverter;

    @Resource
    private ExpressionToClientConverter expressionToClientConverter;

    public void normalizeExpressionRepresentation(List<? extends SchemaElement> resources, ExpressionToClientConverter.Mode expressionMode) {
        if (resources != null) {
            for (SchemaElement resource : resources) {
                // This test runs first, so constants groups get only their child elements walked
                // and no filter-expression handling.
                if (resource instanceof ConstantsResourceGroupElement) {
                    normalizeExpressionRepresentation(((ConstantsResourceGroupElement) resource).getElements(), expressionMode);
                } else if (resource instanceof AbstractResourceGroupElement) {
                    AbstractResourceGroupElement groupElement = (AbstractResourceGroupElement) resource;
                    normaliseExpressionRepresentation(groupElement.getFilterExpression(), expressionMode);
                    normalizeExpressionRepresentation(groupElement.getElements(), expressionMode);
                    // Join info and its join list may each be null; either case skips join
                    // expressions.
                    if (groupElement instanceof JoinResourceGroupElement && ((JoinResourceGroupElement) groupElement).getJoinInfo() != null) {
                        List<Join> joins = ((JoinResourceGroupElement) groupElement).getJoinInfo().getJoins();
                        if (joins != null) {
                            for (Join join : joins) {
                                normaliseExpressionRepresentation(join.getExpression(), expressionMode);
                            }
                        }
                    }
                } else if (resource instanceof ResourceSingleElement) {
                    normaliseExpressionRepresentation(((ResourceSingleElement) resource).getExpression(), expressionMode);
                }
            }
        }
    }

    protected void normaliseExpressionRepresentation(ClientExpressionContainer expressionContainer, ExpressionToClientConverter.Mode expressionMode) {
        if (expressionContainer != null) {
            ClientExpression expressionObject = expressionContainer.getObject();
            String expressionString = expressionContainer.getString();
            // Per mode, a missing form is derived only when the other form exists. OBJECT always
            // clears the string and STRING always clears the object. STRING_OBJECT clears nothing,
            // so a container with both forms or neither is left as it was.
            switch (expressionMode) {
                case OBJECT:
                    if (expressionObject == null && expressionString != null) {
                        expressionContainer.setObject(parseExpressionString(expressionString));
                    }
                    expressionContainer.setString(null);
                    break;
                case STRING:
                    if (expressionObject != null && expressionString == null) {
                        expressionContainer.setString(expressionObject.toString());
                    }
                    expressionContainer.setObject(null);
                    break;
                case STRING_OBJECT:
                    // With a string "a + b" and no object, the object is parsed from the string.
                    // With only an object, its toString becomes the string.
                    if (expressionObject == null && expressionString != null) {
                        expressionContainer.setObject(parseExpressionString(expressionString));
                    } else if (expressionString == null && expressionObject != null) {
                        expressionContainer.setString(expressionObject.toString());
                    }
                    break;
            }
        }
    }

    /**
     * Parses leniently, skipping the undefined-variables check and using non-strict mode. The
     * server expression is then converted back in OBJECT mode, and only the object part of the
     * resulting container is returned.
     */
    protected ClientExpression parseExpressionString(String expressionString) {
        ExpressionToServerConversionOptions options = new ExpressionToServerConversionOptions().setDomElContext(
                new DomElContext().setSkipUndefinedVariablesCheck(true).setNonStrictMode(true));
        Expression expression = expressionToServerConverter.toServer(expressionString, options);
        return expressionToClientConverter.toClient(expression, ExpressionToClientConverter.Mode.OBJECT).getObject();
    }

}
