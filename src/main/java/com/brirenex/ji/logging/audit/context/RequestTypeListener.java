/*
 * A setter and getter for one RequestType; an implementation may ignore the value it is given.
 */
package com.brirenex.ji.logging.audit.context;

public interface RequestTypeListener {

    public RequestType getRequestType();
    public void setRequestType(RequestType requestType);
}
