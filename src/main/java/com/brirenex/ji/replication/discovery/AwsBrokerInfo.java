/*
 * BrokerInfo that also carries a public URI, region and VPC. JMSBasedDiscoveryAgent.resolveBroker
 * compares region and VPC with the local broker to keep the private URI for a peer in the same
 * network and use the public one otherwise.
 */
package com.brirenex.ji.replication.discovery;

public class AwsBrokerInfo extends BrokerInfo  {
    String publicUri;

    public void setPublicUri(String publicUri) {
        this.publicUri = publicUri;
    }

    public void setRegion(String region) {
        this.region = region;
    }

    public void setVpc(String vpc) {
        this.vpc = vpc;
    }

    String region;
    String vpc;

    /**
     * Leaves publicUri, region and vpc null until the setters fill them.
     */
    public AwsBrokerInfo(String broker, String uri) {
        super(broker, uri);
    }

    public AwsBrokerInfo(String brokerName, String uri, String publicUri, String region, String vpc) {
        super(brokerName, uri);
        this.publicUri = publicUri;
        this.region = region;
        this.vpc = vpc;
    }

    public String getPublicUri() {
        return publicUri;
    }

    public String getRegion() {
        return region;
    }

    public String getVpc() {
        return vpc;
    }
}
