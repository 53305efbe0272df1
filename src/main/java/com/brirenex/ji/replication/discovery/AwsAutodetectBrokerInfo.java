package com.brirenex.ji.replication.discovery;

import com.amazonaws.SdkClientException;
import com.amazonaws.util.EC2MetadataUtils;
import com.brirenex.jasperserver.api.engine.jasperreports.util.AwsEc2MetadataClient;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class AwsAutodetectBrokerInfo {
    private BrokerInfo brokerInfo;
    private BrokerInfo fallBackBrokerInfo;
    private int port = 61616;
    private String scheme="tcp";

    private AwsEc2MetadataClient awsEc2MetadataClient;
    private static final Log LOG = LogFactory.getLog(AwsAutodetectBrokerInfo.class);

    private String vpcIdOverride = null;

    public AwsAutodetectBrokerInfo() {
    }

    public AwsAutodetectBrokerInfo(BrokerInfo fallBackBrokerInfo) {
        this.fallBackBrokerInfo = fallBackBrokerInfo;
    }



    public void init() throws IOException {
        if(awsEc2MetadataClient.isEc2Instance()) {
            String instanceId = awsEc2MetadataClient.getEc2InstanceId();
            String region = awsEc2MetadataClient.getEc2InstanceRegion();
            String localIp = awsEc2MetadataClient.getEc2InstanceMetadataItem("/latest/meta-data/local-ipv4/");
            String publicIp = awsEc2MetadataClient.getEc2InstanceMetadataItem("/latest/meta-data/public-ipv4/");
            String vpcId = null;
            // A configured override skips the network-interface lookup entirely.
            if (vpcIdOverride != null) {
                vpcId = vpcIdOverride;
            } else {
                try {
                    for (EC2MetadataUtils.NetworkInterface networkInterface : EC2MetadataUtils.getNetworkInterfaces()) {
                        // The first interface that reports a VPC id wins; later interfaces are
                        // ignored.
                        if (networkInterface.getVpcId() != null && vpcId == null) {
                            vpcId = networkInterface.getVpcId();
                        }
                    }
                } catch (SdkClientException e) {
                    //swallow exception, it will still go with null
                }
            }
            // The "noVpc" marker keeps vpc non-null, so resolveBroker can compare VPCs with
            // equals.
            if (vpcId == null) {
                vpcId = "noVpc";
            }
            // The IP checks run only when instanceId is non-null, so a missing instanceId keeps
            // the fallback.
            try {
                if (instanceId == null) {
                    brokerInfo = fallBackBrokerInfo;
                } else if (localIp == null && publicIp == null) {
                    brokerInfo = fallBackBrokerInfo;
                } else if (localIp != null && publicIp == null) {
                    URI uri = new URI(scheme, null, localIp, port, null, null, null);
                    brokerInfo = new AwsBrokerInfo(instanceId, uri.toASCIIString(), uri.toASCIIString(), region, vpcId);
                } else if (localIp == null && publicIp != null) {
                    URI uri = new URI(scheme, null, publicIp, port, null, null, null);
                    brokerInfo = new BrokerInfo(instanceId, uri.toASCIIString());
                } else if (localIp != null && publicIp != null) {
                    URI uri = new URI(scheme, null, localIp, port, null, null, null);
                    URI publicUri = new URI(scheme, null, publicIp, port, null, null, null);
                    brokerInfo = new AwsBrokerInfo(instanceId, uri.toASCIIString(), publicUri.toASCIIString(), region, vpcId);
                }
            } catch (URISyntaxException e) {
                e.printStackTrace();
                brokerInfo = fallBackBrokerInfo;
            }
        } else {
            brokerInfo = fallBackBrokerInfo;
        }
        // Reference comparison detects that a fallback path was taken, whatever the branch.
        if(brokerInfo == fallBackBrokerInfo) {
            LOG.info("Failed to obtain data, using fallBack info");
        }
        LOG.info(new StringBuilder("Broker info: ").append(brokerInfo.getClass().getName()).append("; Name - ").append(brokerInfo.getBrokerName()).append("; URI - ").append(brokerInfo.getUri()).toString());
    }

    public void setScheme(String scheme) {
        this.scheme = scheme;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public void setFallBackBrokerInfo(BrokerInfo fallBackBrokerInfo) {
        this.fallBackBrokerInfo = fallBackBrokerInfo;
    }

    /**
     * Throws whenever no fallback is set, even if init produced a value; before init runs this
     * returns null.
     */
    public BrokerInfo getBrokerInfo() throws IOException {
        if(fallBackBrokerInfo == null) {
            throw new IOException("fallBackBrokerInfo is not set !");
        }
        return brokerInfo;
    }

    public void setAwsEc2MetadataClient(AwsEc2MetadataClient awsEc2MetadataClient) {
        this.awsEc2MetadataClient = awsEc2MetadataClient;
    }

    public void setVpcIdOverride(String vpcIdOverride) {
        this.vpcIdOverride = vpcIdOverride;
    }
}
