/*
 * No-op RequestTypeListener: the setter discards its argument, so the getter always returns null.
 */
package com.brirenex.ji.logging.audit.context;

public class DummyRequestTypeListener implements RequestTypeListener {
    @Override
    public RequestType getRequestType() {
        return null;
    }

    @Override
    public void setRequestType(RequestType requestType) {

    }
}
