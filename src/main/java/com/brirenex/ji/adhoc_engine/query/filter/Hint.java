/*
 * Declares the hint constants, which carry no fields or behaviour of their own.
 */
package com.brirenex.ji.adhoc_engine.query.filter;

public enum Hint {

    DYNAMIC,
    SHARED_EDITABLE, SHARED_LOCKED,
    COMPLEX;

}
