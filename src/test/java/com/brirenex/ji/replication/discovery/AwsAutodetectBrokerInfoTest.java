/*
 * Serves canned instance metadata answers from a local HTTP server and points the program at it
 * through the aws.metadata.url system property. Only then does it build the application context,
 * whose awsAutodetectBrokerInfo bean reads the metadata while it starts. The test checks each
 * field of the broker info against the canned answers. The context is closed before the server
 * stops, and the properties are cleared afterwards so later tests in the same JVM don't read them.
 */
package com.brirenex.ji.replication.discovery;

import static org.junit.Assert.assertEquals;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.context.support.FileSystemXmlApplicationContext;

/**
 * The broker identity as the program wires it (bean "awsAutodetectBrokerInfo"), read at start from the instance
 * metadata at the address of the setting aws.metadata.url, here a small answer served on this machine.
 */
public class AwsAutodetectBrokerInfoTest {

    static HttpServer metadata;
    static FileSystemXmlApplicationContext context;

    @BeforeClass
    public static void start() throws IOException {
        // Port 0 lets the system pick a free port, which is read back below for the property.
        metadata = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        metadata.createContext("/aws/latest/meta-data/instance-id", exchange -> answer(exchange, "i-0abc"));
        metadata.createContext("/aws/latest/dynamic/instance-identity/document",
                exchange -> answer(exchange, "{\"region\":\"eu-north-1\"}"));
        metadata.createContext("/aws/latest/meta-data/local-ipv4/", exchange -> answer(exchange, "10.0.0.5"));
        metadata.createContext("/aws/latest/meta-data/public-ipv4/", exchange -> answer(exchange, "203.0.113.9"));
        // One context answers three levels of the interface lookup. The interface listing (a path
        // ending /macs/) gives one interface, and a path ending /vpc-id gives the vpc id. Any
        // other path under it, the interface's item listing, gives the single item name vpc-id.
        metadata.createContext("/aws/latest/meta-data/network/interfaces/macs/", exchange -> {
            // the interfaces, then an interface's items, then the item
            String path = exchange.getRequestURI().getPath();
            answer(exchange, path.endsWith("/macs/") ? "0e:00:00:00:00:01/" : path.endsWith("/vpc-id") ? "vpc-42" : "vpc-id");
        });
        metadata.start();
        // Must be set before the context is built, since the bean reads it at start.
        System.setProperty("aws.metadata.url", "http://localhost:" + metadata.getAddress().getPort() + "/aws");
        context = new FileSystemXmlApplicationContext("file:src/main/webapp/WEB-INF/applicationContext.xml");
    }

    /**
     * Answers 200 with the exact body length, writes the UTF-8 body and closes the exchange, so
     * the client sees the end of the response.
     */
    private static void answer(HttpExchange exchange, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    @AfterClass
    public static void stop() {
        context.close();
        metadata.stop(0);
        System.clearProperty("aws.metadata.url");
        System.clearProperty("com.amazonaws.sdk.ec2MetadataServiceEndpointOverride");
    }

    @Test
    public void brokerIdentityComesFromTheInstanceMetadata() throws IOException {
        AwsBrokerInfo info = (AwsBrokerInfo) context.getBean("awsAutodetectBrokerInfo", AwsAutodetectBrokerInfo.class).getBrokerInfo();
        assertEquals("i-0abc", info.getBrokerName());
        // The broker URIs are the private and public addresses from the metadata, with tcp and the
        // fixed port added.
        assertEquals("tcp://10.0.0.5:61616", info.getUri());
        assertEquals("tcp://203.0.113.9:61616", info.getPublicUri());
        assertEquals("eu-north-1", info.getRegion());
        assertEquals("vpc-42", info.getVpc());
    }
}
