/*
 * Read and write access to the request type that audit events are tagged with.
 */
package com.brirenex.ji.logging.audit.context;

public interface RequestTypeListener {
    RequestType getRequestType();
    void setRequestType(RequestType requestType);
}
