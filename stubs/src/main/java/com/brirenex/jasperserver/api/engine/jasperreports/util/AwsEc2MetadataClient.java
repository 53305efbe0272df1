/*
 * Stand-in for com.brirenex.jasperserver.api.engine.jasperreports.util.AwsEc2MetadataClient,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.api.engine.jasperreports.util;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * Reads the instance metadata from the address in metadataUrl (the setting aws.metadata.url); without an
 * address, or when the address does not answer, the instance is not a cloud instance and every item is null.
 */
public class AwsEc2MetadataClient {

    private String metadataUrl;

    public String getMetadataUrl() {
        return metadataUrl;
    }

    public void setMetadataUrl(String metadataUrl) {
        this.metadataUrl = metadataUrl;
    }

    /**
     * A cloud instance is one whose metadata address answers its instance id.
     */
    public boolean isEc2Instance() {
        return getEc2InstanceId() != null;
    }

    public String getEc2InstanceId() {
        return getEc2InstanceMetadataItem("/latest/meta-data/instance-id");
    }

    /**
     * The region of the instance identity document.
     */
    public String getEc2InstanceRegion() {
        String document = getEc2InstanceMetadataItem("/latest/dynamic/instance-identity/document");
        if (document == null) {
            return null;
        }
        try {
            JsonNode region = new ObjectMapper().readTree(document).get("region");
            return region == null ? null : region.asText();
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * The accountId of the instance identity document.
     */
    public String getAwsAccountId() {
        String document = getEc2InstanceMetadataItem("/latest/dynamic/instance-identity/document");
        if (document == null) {
            return null;
        }
        try {
            JsonNode accountId = new ObjectMapper().readTree(document).get("accountId");
            return accountId == null ? null : accountId.asText();
        } catch (IOException e) {
            return null;
        }
    }

    public String getEc2InstanceMetadataItem(String path) {
        if (metadataUrl == null || metadataUrl.isEmpty()) {
            return null;
        }
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(metadataUrl + path).openConnection();
            connection.setConnectTimeout(1000);
            connection.setReadTimeout(1000);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            try (InputStream in = connection.getInputStream()) {
                return new String(in.readAllBytes(), StandardCharsets.UTF_8).trim();
            }
        } catch (IOException e) {
            return null;
        }
    }

    public boolean hasAwsProductCode(String productCode) {
        throw new UnsupportedOperationException("AwsEc2MetadataClient.hasAwsProductCode");
    }

    public boolean hasAwsAccountId(String accountId) {
        throw new UnsupportedOperationException("AwsEc2MetadataClient.hasAwsAccountId");
    }
}
