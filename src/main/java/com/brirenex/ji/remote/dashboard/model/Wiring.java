package com.brirenex.ji.remote.dashboard.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.ArrayList;
import java.util.List;

/**
 * One wiring entry of a dashboard: the component that produces a value and the consumers it
 * feeds. Fields of the wiring JSON that are not used here are ignored.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Wiring {
    private String component;
    private List<Consumer> consumers = new ArrayList<Consumer>();

    public String getComponent() {
        return component;
    }

    public void setComponent(String component) {
        this.component = component;
    }

    public List<Consumer> getConsumers() {
        return consumers;
    }

    /**
     * A null list from the JSON is kept as an empty list.
     */
    public void setConsumers(List<Consumer> consumers) {
        this.consumers = consumers != null ? consumers : new ArrayList<Consumer>();
    }

    /**
     * A consumer in the form "componentId:parameterName".
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Consumer {
        private String consumer;

        public String getConsumer() {
            return consumer;
        }

        public void setConsumer(String consumer) {
            this.consumer = consumer;
        }
    }
}
