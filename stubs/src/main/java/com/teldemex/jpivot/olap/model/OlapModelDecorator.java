/*
 * Stand-in for com.teldemex.jpivot.olap.model.OlapModelDecorator,
 * the outside OLAP pivot-table library. Only the members that the parts call.
 */
package com.teldemex.jpivot.olap.model;

public class OlapModelDecorator implements OlapModel {

    private OlapModel delegate;

    public OlapModelDecorator(OlapModel delegate) {
        this.delegate = delegate;
    }

    public OlapModel getDelegate() {
        return delegate;
    }
}
