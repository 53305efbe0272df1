package com.brirenex.ji.ws.axis2;

import static org.junit.Assert.assertEquals;

import com.brirenex.jasperserver.ws.authority.WSObjectPermission;
import com.brirenex.jasperserver.ws.authority.WSRole;
import com.brirenex.jasperserver.ws.authority.WSRoleSearchCriteria;
import com.brirenex.jasperserver.ws.authority.WSUser;
import com.brirenex.jasperserver.ws.authority.WSUserSearchCriteria;

import java.lang.reflect.Array;
import java.net.URL;

import javax.xml.namespace.QName;

import org.apache.axis.client.Call;
import org.apache.axis.client.Service;
import org.apache.axis.encoding.ser.ArrayDeserializerFactory;
import org.apache.axis.encoding.ser.ArraySerializerFactory;
import org.apache.axis.encoding.ser.BeanDeserializerFactory;
import org.apache.axis.encoding.ser.BeanSerializerFactory;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Users, roles and permissions over SOAP: 043's MTUserAndRoleManagementServiceImpl and
 * MTPermissionsManagementServiceImpl as Axis serves them under /services, over the host's users, roles and permissions.
 */
public class AuthoritySoapTest {

    private static final String TYPES = "http://authority.ws.jasperserver.brirenex.com";

    @BeforeClass
    public static void start() throws Exception {
        InProcessSoap.start();
    }

    @Test
    public void aUserWithItsRoleIsPutIntoAnOrganizationAndFoundThere() throws Exception {
        WSUser user = new WSUser();
        user.setUsername("soapclerk");
        user.setTenantId("organizations");
        user.setFullName("Soap Clerk");
        user.setEnabled(true);
        user.setRoles(new WSRole[] {role("ROLE_SOAP_CLERK")});
        call("UserAndRoleManagementService", "putUser", user);

        WSUserSearchCriteria users = new WSUserSearchCriteria();
        users.setName("soapclerk");
        users.setTenantId("organizations");
        WSUser[] found = (WSUser[]) call("UserAndRoleManagementService", "findUsers", users);
        assertEquals(1, found.length);
        assertEquals("Soap Clerk", found[0].getFullName());
        assertEquals("ROLE_SOAP_CLERK", found[0].getRoles()[0].getRoleName());

        WSRoleSearchCriteria roles = new WSRoleSearchCriteria();
        roles.setRoleName("SOAP_CLERK");
        roles.setTenantId("organizations");
        assertEquals("organizations", ((WSRole[]) call("UserAndRoleManagementService", "findRoles", roles))[0].getTenantId());
    }

    @Test
    public void aRolesPermissionOnAFolderIsPutAndRead() throws Exception {
        WSObjectPermission permission = new WSObjectPermission();
        permission.setUri("/soap_permissions");
        permission.setPermissionRecipient(role("ROLE_SOAP_READER"));
        permission.setPermissionMask(2);
        call("PermissionsManagementService", "putPermission", permission);

        WSObjectPermission[] found = (WSObjectPermission[]) call("PermissionsManagementService", "getPermissionsForObject",
                "/soap_permissions");
        assertEquals(1, found.length);
        assertEquals(2, found[0].getPermissionMask());
        assertEquals("ROLE_SOAP_READER", ((WSRole) found[0].getPermissionRecipient()).getRoleName());
    }

    private static WSRole role(String name) {
        WSRole role = new WSRole();
        role.setRoleName(name);
        role.setTenantId("organizations");
        return role;
    }

    private static Object call(String service, String operation, Object argument) throws Exception {
        Call call = (Call) new Service().createCall();
        call.setTargetEndpointAddress(new URL(InProcessSoap.base + "/services/" + service));
        call.setOperationName(new QName("http://authority.axis2.ws.ji.brirenex.com", operation));
        for (Class<?> type : new Class<?>[] {WSUser.class, WSRole.class, WSUserSearchCriteria.class,
                WSRoleSearchCriteria.class, WSObjectPermission.class}) {
            QName qname = new QName(TYPES, type.getSimpleName());
            call.registerTypeMapping(type, qname, new BeanSerializerFactory(type, qname), new BeanDeserializerFactory(type, qname));
            Class<?> arrayType = Array.newInstance(type, 0).getClass();
            QName arrayQName = new QName(TYPES, "ArrayOf" + type.getSimpleName());
            call.registerTypeMapping(arrayType, arrayQName, new ArraySerializerFactory(arrayType, arrayQName),
                    new ArrayDeserializerFactory(qname));
        }
        return call.invoke(new Object[] {argument});
    }
}
