/*
 * Sends each organization operation as a SOAP RPC request through Apache Axis. Every public method
 * asks createCall for a fresh Call bound to the endpoint the constructor cached. It then declares
 * the parameter and return type, invokes with the argument array and casts the decoded reply. The
 * QName constants tie WSTenant and WSTenant[] to the XML types the server uses, and createCall
 * registers them on every call so that replies can be turned back into beans. The endpoint and the
 * service are the only state kept between calls.
 */
package com.brirenex.ji.ws.client.organization;

import com.brirenex.ji.ws.axis2.mt.generate.WSTenant;

import java.net.URL;
import java.rmi.RemoteException;

import javax.xml.namespace.QName;
import javax.xml.rpc.ParameterMode;
import javax.xml.rpc.ServiceException;

import org.apache.axis.client.Call;
import org.apache.axis.encoding.XMLType;
import org.apache.axis.encoding.ser.ArrayDeserializerFactory;
import org.apache.axis.encoding.ser.ArraySerializerFactory;
import org.apache.axis.encoding.ser.BeanDeserializerFactory;
import org.apache.axis.encoding.ser.BeanSerializerFactory;

/**
 * Client stub of the organization management web service: each method sends one RPC call to
 * the endpoint and returns the decoded answer. Failures arrive as RemoteException (AxisFault).
 */
public class OrganizationManagementServiceSoapBindingStub extends org.apache.axis.client.Stub implements OrganizationManagement {

    /**
     * Namespaces Axis derives from the service and bean packages; the server's type mapping for
     * WSTenant must use the same names.
     */
    public static final String SERVICE_NAMESPACE = "http://mt.axis2.ws.ji.brirenex.com";
    /**
     * The single tenant type sits in the bean package's namespace, while the array type sits in
     * the service namespace. Both names must match the server's mapping, or replies will not
     * deserialize.
     */
    public static final QName WS_TENANT_TYPE = new QName("http://generate.mt.axis2.ws.ji.brirenex.com", "WSTenant");
    public static final QName WS_TENANT_ARRAY_TYPE = new QName(SERVICE_NAMESPACE, "ArrayOfWSTenant");

    public OrganizationManagementServiceSoapBindingStub(URL endpointURL, javax.xml.rpc.Service service) {
        super.cachedEndpoint = endpointURL;
        super.service = service;
    }

    protected Call createCall(String operationName) throws RemoteException {
        try {
            // A new Call per operation means the parameters and return type declared by one method
            // never carry over into another.
            Call call = _createCall();
            call.setTargetEndpointAddress(super.cachedEndpoint);
            call.setOperationName(new QName(SERVICE_NAMESPACE, operationName));
            call.registerTypeMapping(WSTenant.class, WS_TENANT_TYPE,
                    BeanSerializerFactory.class, BeanDeserializerFactory.class);
            call.registerTypeMapping(WSTenant[].class, WS_TENANT_ARRAY_TYPE,
                    ArraySerializerFactory.class, ArrayDeserializerFactory.class);
            return call;
        } catch (ServiceException e) {
            // The ServiceException is wrapped in AxisFault, which is a RemoteException, so every
            // method can keep its RemoteException signature.
            throw new org.apache.axis.AxisFault("Failure trying to get the Call object", e);
        }
    }

    public WSTenant getTenant(String tenantId) throws RemoteException {
        Call call = createCall("getTenant");
        call.addParameter("tenantId", XMLType.XSD_STRING, ParameterMode.IN);
        call.setReturnType(WS_TENANT_TYPE, WSTenant.class);
        return (WSTenant) call.invoke(new Object[]{tenantId});
    }

    public WSTenant[] getSubTenantList(String parentTenantId) throws RemoteException {
        Call call = createCall("getSubTenantList");
        call.addParameter("parentTenantId", XMLType.XSD_STRING, ParameterMode.IN);
        call.setReturnType(WS_TENANT_ARRAY_TYPE, WSTenant[].class);
        return (WSTenant[]) call.invoke(new Object[]{parentTenantId});
    }

    public WSTenant putTenant(WSTenant tenant) throws RemoteException {
        Call call = createCall("putTenant");
        // The parameter is declared with the WSTenant bean type, so the bean mapping registered in
        // createCall serializes the tenant's fields.
        call.addParameter("tenant", WS_TENANT_TYPE, ParameterMode.IN);
        call.setReturnType(WS_TENANT_TYPE, WSTenant.class);
        return (WSTenant) call.invoke(new Object[]{tenant});
    }

    public void deleteTenant(String tenantId) throws RemoteException {
        Call call = createCall("deleteTenant");
        call.addParameter("tenantId", XMLType.XSD_STRING, ParameterMode.IN);
        // AXIS_VOID tells Axis that the reply carries no value, and the result of invoke is
        // dropped.
        call.setReturnType(XMLType.AXIS_VOID);
        call.invoke(new Object[]{tenantId});
    }
}
