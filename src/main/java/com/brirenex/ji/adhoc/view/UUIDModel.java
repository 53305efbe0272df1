package com.brirenex.ji.adhoc.view;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;
import java.util.UUID;

/**
 * Provides an XML/JSON model for UUID wrapper (i.e. wrap List<UUID> list)
 */
public class UUIDModel {
    private List<UUID> uuidList;

    public UUIDModel() {}

    public UUIDModel(List<UUID> uuidList) {
        this.uuidList = uuidList;
    }

    /**
     * The same "uuid" name on getter and setter lets the list serialize and deserialize under one
     * key.
     */
    @JsonProperty("uuid")
    public List<UUID> getUUIDList() {
        return uuidList;
    }

    @JsonProperty("uuid")
    public void setUUIDList(List<UUID> uuidList) {
        this.uuidList = uuidList;
    }
}
