/*
 * Stand-in for com.brirenex.jasperserver.api.metadata.view.domain.FilterElementOr,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.api.metadata.view.domain;

public class FilterElementOr extends FilterElement {

    private FilterElement leftHandSide;
    private FilterElement rightHandSide;

    public FilterElementOr() {
        super(Type.OR, null, null);
    }

    public FilterElement getLeftHandSide() {
        return leftHandSide;
    }

    public void setLeftHandSide(FilterElement leftHandSide) {
        this.leftHandSide = leftHandSide;
    }

    public FilterElement getRightHandSide() {
        return rightHandSide;
    }

    public void setRightHandSide(FilterElement rightHandSide) {
        this.rightHandSide = rightHandSide;
    }
}
