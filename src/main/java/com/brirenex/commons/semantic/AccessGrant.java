/*
 * Identified object that exposes a principal expression, plus string constants for denied and
 * granted.
 */
package com.brirenex.commons.semantic;

public interface AccessGrant extends IdentifiedObject {
    public static final String DENIED="denied";
    public static final String GRANTED="granted";
    String getPrincipalExpression();
}
