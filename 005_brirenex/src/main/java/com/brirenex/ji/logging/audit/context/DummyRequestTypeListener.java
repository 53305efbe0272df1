/*
 * Request type listener that discards every set call and always returns null as the request type.
 */
package com.brirenex.ji.logging.audit.context;

/**
 * No-op request type listener
 */
public class DummyRequestTypeListener implements RequestTypeListener {
    public RequestType getRequestType() {
        return null;
    }

    public void setRequestType(RequestType requestType) {
    }
}
