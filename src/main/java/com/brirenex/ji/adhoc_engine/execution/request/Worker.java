/*
 * Serializable description of a worker: a name, a data-access mode (LOCAL or SHARED), a URI
 * location and a sticky-cookie value, with setters that return the same instance for chaining.
 */
package com.brirenex.ji.adhoc_engine.execution.request;

import java.io.Serializable;
import java.net.URI;

public class Worker implements Serializable {
    /**
     * A fixed version id keeps the serialized form compatible; changing it makes previously
     * serialized instances fail to deserialize.
     */
    private static final long serialVersionUID = -9158531391434856197L;
    public static final String COOKIE = "ADHOCLB";

    public static enum DataAccess {LOCAL, SHARED}

    private String name;
    private DataAccess dataAccess;
    private URI location;
    private String stickyCookie;

    /**
     * No-argument construction defaults to SHARED access.
     */
    public Worker() {
        this.dataAccess = DataAccess.SHARED;
    }

    public String getName() {
        return name;
    }

    public Worker setName(String name) {
        this.name = name;
        return this;
    }

    public DataAccess getDataAccess() {
        return dataAccess;
    }

    public Worker setDataAccess(DataAccess dataAccess) {
        this.dataAccess = dataAccess;
        return this;
    }

    /**
     * Unlike the no-argument constructor, this one applies no default, so passing null leaves
     * dataAccess null.
     */
    public Worker(DataAccess dataAccess) {
        this.dataAccess = dataAccess;
    }

    public URI getLocation() {
        return location;
    }

    public Worker setLocation(URI location) {
        this.location = location;
        return this;
    }

    public String getStickyCookie() {
        return stickyCookie;
    }

    public Worker setStickyCookie(String stickyCookie) {
        this.stickyCookie = stickyCookie;
        return this;
    }
}
