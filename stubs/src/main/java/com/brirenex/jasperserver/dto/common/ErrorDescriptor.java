/*
 * Stand-in for com.brirenex.jasperserver.dto.common.ErrorDescriptor,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.dto.common;

import com.brirenex.jasperserver.dto.resources.ClientProperty;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * An error sent to REST clients: code, message, parameters, properties and nested details.
 */
@XmlRootElement(name = "errorDescriptor")
public class ErrorDescriptor {
    private String errorCode;
    private String message;
    private String[] parameters;
    private List<ClientProperty> properties;
    private List<ErrorDescriptor> details;
    private String errorUid = UUID.randomUUID().toString();

    public ErrorDescriptor() {
    }

    public ErrorDescriptor(ErrorDescriptor source) {
        errorCode = source.errorCode;
        message = source.message;
        parameters = source.parameters == null ? null : source.parameters.clone();
        if (source.properties != null) {
            properties = new ArrayList<ClientProperty>();
            for (ClientProperty property : source.properties) {
                properties.add(new ClientProperty(property));
            }
        }
        if (source.details != null) {
            details = new ArrayList<ErrorDescriptor>();
            for (ErrorDescriptor detail : source.details) {
                details.add(new ErrorDescriptor(detail));
            }
        }
        errorUid = source.errorUid;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public ErrorDescriptor setErrorCode(String errorCode) {
        this.errorCode = errorCode;
        return this;
    }

    public String getMessage() {
        return message;
    }

    public ErrorDescriptor setMessage(String message) {
        this.message = message;
        return this;
    }

    public String[] getParameters() {
        return parameters;
    }

    public ErrorDescriptor setParameters(String... parameters) {
        this.parameters = parameters;
        return this;
    }

    public List<ClientProperty> getProperties() {
        if (properties == null) {
            properties = new ArrayList<ClientProperty>();
        }
        return properties;
    }

    public ErrorDescriptor setProperties(List<ClientProperty> properties) {
        this.properties = properties;
        return this;
    }

    public ErrorDescriptor addProperties(ClientProperty... properties) {
        getProperties().addAll(Arrays.asList(properties));
        return this;
    }

    public List<ErrorDescriptor> getDetails() {
        return details;
    }

    public ErrorDescriptor setDetails(List<ErrorDescriptor> details) {
        this.details = details;
        return this;
    }

    public ErrorDescriptor addDetails(ErrorDescriptor... details) {
        if (this.details == null) {
            this.details = new ArrayList<ErrorDescriptor>();
        }
        this.details.addAll(Arrays.asList(details));
        return this;
    }

    public String getErrorUid() {
        return errorUid;
    }

    public ErrorDescriptor setErrorUid(String errorUid) {
        this.errorUid = errorUid;
        return this;
    }

    @Override
    public String toString() {
        return "ErrorDescriptor{errorCode='" + errorCode + "', message='" + message + "', parameters="
                + Arrays.toString(parameters) + "}";
    }
}
