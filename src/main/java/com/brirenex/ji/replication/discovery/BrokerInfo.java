/*
 * Serializable broker identity, a name plus connect URI, that is sent inside advertise messages.
 * ordering defaults to the creation time in milliseconds and ranks candidates, the lowest value
 * first.
 */
package com.brirenex.ji.replication.discovery;

import java.io.Serializable;

public class BrokerInfo implements Serializable {
    String brokerName;
    String uri;

    /**
     * Transient, so it is not serialized; a receiver sees 0 here.
     */
    transient long heartBeatTimestamp;
    Long ordering = System.currentTimeMillis();

    public BrokerInfo(String broker, String uri) {
        this.brokerName = broker;
        this.uri = uri;
    }

    public String getBrokerName() {
        return brokerName;
    }

    public String getUri() {
        return uri;
    }

    public long getHeartBeatTimestamp() {
        return heartBeatTimestamp;
    }

    public void setHeartBeatTimestamp(long now) {
        this.heartBeatTimestamp = now;
    }

    public Long getOrdering() {
        return ordering;
    }

    public void setOrdering(Long joinTimestamp) {
        this.ordering = joinTimestamp;
    }
}
