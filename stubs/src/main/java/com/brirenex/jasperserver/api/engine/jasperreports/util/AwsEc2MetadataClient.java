/*
 * Stand-in for com.brirenex.jasperserver.api.engine.jasperreports.util.AwsEc2MetadataClient,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.api.engine.jasperreports.util;

public class AwsEc2MetadataClient {

    public boolean isEc2Instance() {
        throw new UnsupportedOperationException("AwsEc2MetadataClient.isEc2Instance");
    }

    public String getEc2InstanceId() {
        throw new UnsupportedOperationException("AwsEc2MetadataClient.getEc2InstanceId");
    }

    public String getEc2InstanceRegion() {
        throw new UnsupportedOperationException("AwsEc2MetadataClient.getEc2InstanceRegion");
    }

    public String getAwsAccountId() {
        throw new UnsupportedOperationException("AwsEc2MetadataClient.getAwsAccountId");
    }

    public String getEc2InstanceMetadataItem(String path) {
        throw new UnsupportedOperationException("AwsEc2MetadataClient.getEc2InstanceMetadataItem");
    }

    public boolean hasAwsProductCode(String productCode) {
        throw new UnsupportedOperationException("AwsEc2MetadataClient.hasAwsProductCode");
    }

    public boolean hasAwsAccountId(String accountId) {
        throw new UnsupportedOperationException("AwsEc2MetadataClient.hasAwsAccountId");
    }
}
