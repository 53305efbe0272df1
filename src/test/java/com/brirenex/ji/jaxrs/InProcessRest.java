package com.brirenex.ji.jaxrs;

import com.brirenex.jasperserver.api.metadata.user.domain.client.UserImpl;
import com.brirenex.jasperserver.api.metadata.user.domain.impl.client.MetadataUserDetails;
import com.brirenex.jasperserver.jaxrs.common.ErrorDescriptorExceptionMapper;
import com.brirenex.jasperserver.jaxrs.common.ErrorDescriptorHolderMapper;
import com.brirenex.jasperserver.jaxrs.common.JSExceptionWrapperMapper;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Collections;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.core.MultivaluedMap;

import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.glassfish.jersey.internal.MapPropertiesDelegate;
import org.glassfish.jersey.internal.inject.AbstractBinder;
import org.glassfish.jersey.server.ApplicationHandler;
import org.glassfish.jersey.server.ContainerRequest;
import org.glassfish.jersey.server.ContainerResponse;
import org.glassfish.jersey.server.ResourceConfig;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.web.context.support.XmlWebApplicationContext;

/**
 * The program's root web context (as web.xml loads it, over the web application's files) and its REST application
 * (as web.xml configures Jersey), driven in-process, behind the servlet filters: requests go straight to Jersey on the calling thread. The beans
 * stay as the context wires them, the licence aspects around them included.
 */
final class InProcessRest {

    static final URI BASE = URI.create("http://localhost/rest_v2/");

    private static XmlWebApplicationContext program;
    private static ApplicationHandler jersey;

    private InProcessRest() {
    }

    static synchronized XmlWebApplicationContext program() {
        if (program == null) {
            program = new XmlWebApplicationContext();
            ServletContextHandler webapp = new ServletContextHandler();
            webapp.setResourceBase("src/main/webapp");
            program.setServletContext(webapp.getServletContext());
            program.setConfigLocation("file:src/main/webapp/WEB-INF/applicationContext.xml");
            program.refresh();
        }
        return program;
    }

    /**
     * The same packages and providers as the rest_v2 servlet, plus the test resources that fail in the ways the
     * providers map and that answer the domain resources' entities behind the licence check, and an empty servlet
     * request (default locale) for resources that ask for one.
     */
    static synchronized ApplicationHandler jersey() {
        if (jersey == null) {
            ResourceConfig config = new ResourceConfig().packages("com.brirenex.ji.jaxrs", "com.brirenex.jasperserver.jaxrs")
                    .register(ErrorDescriptorExceptionMapper.class).register(JSExceptionWrapperMapper.class)
                    .register(ErrorDescriptorHolderMapper.class)
                    .register(RestProvidersTest.Failures.class).register(DomainsRestTest.BehindTheLicence.class).property("contextConfig", program())
                    .register(new AbstractBinder() {
                        @Override
                        protected void configure() {
                            bindFactory(() -> (HttpServletRequest) new Request(null, null)).to(HttpServletRequest.class);
                        }
                    });
            jersey = new ApplicationHandler(config);
        }
        return jersey;
    }

    /**
     * Signs in a user of the root organization, as the REST caller.
     */
    static void signInRootAdmin() {
        UserImpl user = new UserImpl();
        user.setUsername("superuser");
        SecurityContextHolder.getContext().setAuthentication(
                new UsernamePasswordAuthenticationToken(new MetadataUserDetails(user), null, Collections.emptyList()));
    }

    static Answer call(String method, String path) throws Exception {
        return call(method, path, null);
    }

    /**
     * headers: name, value, name, value... A body is sent as JSON unless a Content-Type header is given.
     */
    static Answer call(String method, String path, String body, String... headers) throws Exception {
        ContainerRequest request = new ContainerRequest(BASE, BASE.resolve(path), method, null, new MapPropertiesDelegate());
        request.header("Accept", "application/json");
        for (int i = 0; i < headers.length; i += 2) {
            request.getHeaders().putSingle(headers[i], headers[i + 1]);
        }
        if (body != null) {
            request.getHeaders().putIfAbsent("Content-Type", Collections.singletonList("application/json"));
            request.setEntityStream(new ByteArrayInputStream(body.getBytes(StandardCharsets.UTF_8)));
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ContainerResponse response = jersey().apply(request, out).get();
        return new Answer(response.getStatus(), response.getStringHeaders(), out.toString("UTF-8"));
    }

    static final class Answer {
        final int status;
        final MultivaluedMap<String, String> headers;
        final String body;

        Answer(int status, MultivaluedMap<String, String> headers, String body) {
            this.status = status;
            this.headers = headers;
            this.body = body;
        }

        JsonNode json() throws Exception {
            return new ObjectMapper().readTree(body);
        }

        String header(String name) {
            return headers.getFirst(name);
        }
    }
}
