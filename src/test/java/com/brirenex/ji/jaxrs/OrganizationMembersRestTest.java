/*
 * Calls the organization members and permissions resources in-process as a signed-in superuser of
 * the root organization, whose id in URLs and answers is "organizations". PUT answers 201 for a
 * new user, role or attribute and 200 for one that already exists. An unknown organization answers
 * 404. Permission recipients are written as type:/organization/name and read back as
 * type:/name|organization. The context is shared by all tests, so most tests delete what they
 * create. The last test calls the recipient resolver bean directly.
 */
package com.brirenex.ji.jaxrs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.brirenex.jasperserver.api.metadata.user.domain.Role;
import com.brirenex.jasperserver.api.metadata.user.domain.User;
import com.brirenex.jasperserver.remote.exception.IllegalParameterValueException;
import com.brirenex.jasperserver.remote.helpers.PermissionsRecipientIdentity;
import com.brirenex.jasperserver.remote.helpers.PermissionsRecipientIdentityResolver;
import com.brirenex.ji.jaxrs.InProcessRest.Answer;

import com.fasterxml.jackson.databind.JsonNode;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.springframework.security.core.context.SecurityContextHolder;

/**
 * /organizations/{tenantId}/users, /roles and /attributes: the wrappers pass the organization of the URL to the
 * host's users, roles and attributes services, which keep what is put and list it back. They work on the root
 * organization, which the host has from the start.
 */
public class OrganizationMembersRestTest {

    @Before
    public void signIn() {
        // The security context is held per thread, and the resources run on this thread, so they
        // see this user as the caller.
        InProcessRest.signInRootAdmin();
    }

    @After
    public void signOut() {
        // Clears the user so no later test on this thread runs signed in.
        SecurityContextHolder.clearContext();
    }

    @Test
    public void usersOfAnOrganizationAndTheirAttributesAreStoredAndListed() throws Exception {
        assertEquals(201, InProcessRest.call("PUT", "organizations/organizations/users/joe", "{\"fullName\":\"Joe Doe\"}").status);
        assertEquals(201, InProcessRest.call("PUT", "organizations/organizations/users/ann", "{\"fullName\":\"Ann Lee\"}").status);
        // A second PUT on an existing user answers 200 and keeps the fields it does not send: the
        // full name is still read back below.
        assertEquals(200, InProcessRest.call("PUT", "organizations/organizations/users/joe", "{\"emailAddress\":\"joe@example.com\"}").status);

        // "q" wins over "search", "limit" over "maxRecords".
        Answer listed = InProcessRest.call("GET", "organizations/organizations/users?search=zzz&q=e&maxRecords=5&limit=1");
        // Both users' full names contain "e", so "q" matches both and limit 1 keeps the first,
        // whose username sorts first. If "search" had won, nothing would match; if "maxRecords"
        // had won, both users would be listed.
        assertEquals(200, listed.status);
        assertEquals(1, listed.json().size());
        assertEquals("ann", listed.json().get(0).get("username").asText());
        JsonNode joe = InProcessRest.call("GET", "organizations/organizations/users/joe").json();
        assertEquals("Joe Doe", joe.get("fullName").asText());
        assertEquals("organizations", joe.get("tenantId").asText());

        // A single-attribute PUT creates "region". The collection PUT then sets it to "south" and
        // adds "level", and the name filter narrows the list to one entry.
        assertEquals(201, InProcessRest.call("PUT", "organizations/organizations/users/joe/attributes/region", "{\"value\":\"north\"}").status);
        assertEquals(200, InProcessRest.call("PUT", "organizations/organizations/users/joe/attributes",
                "{\"profileAttributes\":[{\"name\":\"region\",\"value\":\"south\"},{\"name\":\"level\",\"value\":\"2\"}]}").status);
        JsonNode region = InProcessRest.call("GET", "organizations/organizations/users/joe/attributes?name=region").json().get("profileAttributes");
        assertEquals(1, region.size());
        assertEquals("south", region.get(0).get("value").asText());

        // Deleting answers 204 and the user is then 404; a PUT under an unknown organization
        // answers 404 rather than creating anything.
        assertEquals(204, InProcessRest.call("DELETE", "organizations/organizations/users/joe").status);
        assertEquals(404, InProcessRest.call("GET", "organizations/organizations/users/joe").status);
        assertEquals(404, InProcessRest.call("PUT", "organizations/nowhere/users/joe", "{}").status);
    }

    @Test
    public void usersAndTheirAttributesAreTakenAndAnsweredInXmlAsInJson() throws Exception {
        String xml = "application/xml";
        // With XML in and out, the created user is echoed back as XML.
        Answer kim = InProcessRest.call("PUT", "organizations/organizations/users/kim", "<user><fullName>Kim Moe</fullName></user>",
                "Content-Type", xml, "Accept", xml);
        assertEquals(kim.body, 201, kim.status);
        assertTrue(kim.body, kim.body.contains("<fullName>Kim Moe</fullName>"));
        assertEquals(201, InProcessRest.call("PUT", "organizations/organizations/users/lou", "{\"fullName\":\"Lou Moe\"}").status);

        Answer listed = InProcessRest.call("GET", "organizations/organizations/users?q=Moe", null, "Accept", xml);
        assertEquals(listed.body, 200, listed.status);
        assertTrue(listed.body, listed.body.contains("<fullName>Kim Moe</fullName>") && listed.body.contains("<username>lou</username>"));
        JsonNode users = InProcessRest.call("GET", "organizations/organizations/users?q=Moe").json();
        // The JSON list gives the XML-created user first, then the JSON-created one.
        assertEquals("Kim Moe Lou Moe", users.get(0).get("fullName").asText() + " " + users.get(1).get("fullName").asText());

        // In XML, each profileAttributes element carries one name and value pair.
        Answer put = InProcessRest.call("PUT", "organizations/organizations/users/kim/attributes", "<attributes><profileAttributes>"
                + "<name>region</name><value>north</value></profileAttributes><profileAttributes><name>level</name><value>2</value>"
                + "</profileAttributes></attributes>", "Content-Type", xml, "Accept", xml);
        assertEquals(put.body, 200, put.status);
        assertTrue(put.body, put.body.contains("<name>region</name><value>north</value>") && put.body.contains("<value>2</value>"));
        assertEquals(2, InProcessRest.call("GET", "organizations/organizations/users/kim/attributes").json().get("profileAttributes").size());
        // Organization-level attributes take the same XML form as a user's.
        assertEquals(200, InProcessRest.call("PUT", "organizations/organizations/attributes", "<attributes><profileAttributes>"
                + "<name>country</name><value>FR</value></profileAttributes></attributes>", "Content-Type", xml).status);
        assertEquals(204, InProcessRest.call("DELETE", "organizations/organizations/attributes/country").status);

        assertEquals(204, InProcessRest.call("DELETE", "organizations/organizations/users/kim").status);
        assertEquals(204, InProcessRest.call("DELETE", "organizations/organizations/users/lou").status);
    }

    @Test
    public void rolesOfAnOrganizationAreStoredRenamedAndListed() throws Exception {
        assertEquals(201, InProcessRest.call("PUT", "organizations/organizations/roles/ROLE_SALES", "{}").status);
        // A PUT with a different roleName renames the role, so the old name answers 404 below.
        assertEquals(200, InProcessRest.call("PUT", "organizations/organizations/roles/ROLE_SALES", "{\"roleName\":\"ROLE_SELLERS\"}").status);

        Answer listed = InProcessRest.call("GET", "organizations/organizations/roles");
        assertEquals(1, listed.json().size());
        assertEquals("ROLE_SELLERS", listed.json().get(0).get("roleName").asText());
        assertEquals("organizations", listed.json().get(0).get("tenantId").asText());
        assertEquals(404, InProcessRest.call("GET", "organizations/organizations/roles/ROLE_SALES").status);

        assertEquals(204, InProcessRest.call("DELETE", "organizations/organizations/roles/ROLE_SELLERS").status);
        // An empty role list answers 204, not an empty array.
        assertEquals(204, InProcessRest.call("GET", "organizations/organizations/roles").status);
    }

    @Test
    public void attributesOfAnOrganizationAreStoredAndListed() throws Exception {
        assertEquals(201, InProcessRest.call("PUT", "organizations/organizations/attributes/currency", "{\"value\":\"EUR\"}").status);
        // The collection PUT replaces the whole set, so "currency" is gone: the list holds only
        // "country" and a GET of "currency" is 404.
        assertEquals(200, InProcessRest.call("PUT", "organizations/organizations/attributes",
                "{\"profileAttributes\":[{\"name\":\"country\",\"value\":\"FR\"}]}").status);

        JsonNode listed = InProcessRest.call("GET", "organizations/organizations/attributes").json().get("profileAttributes");
        assertEquals(1, listed.size());
        assertEquals("FR", listed.get(0).get("value").asText());
        assertEquals(404, InProcessRest.call("GET", "organizations/organizations/attributes/currency").status);
        assertEquals(204, InProcessRest.call("DELETE", "organizations/organizations/attributes/country").status);
        // Listing attributes of an unknown organization answers 404.
        assertEquals(404, InProcessRest.call("GET", "organizations/nowhere/attributes").status);
    }

    @Test
    public void permissionsOfAUriAreSetAndReadForRecipientsNamedWithTheirOrganization() throws Exception {
        assertEquals(201, InProcessRest.call("PUT", "organizations/organizations/users/pam", "{\"fullName\":\"Pam Ray\"}").status);
        assertEquals(201, InProcessRest.call("PUT", "organizations/organizations/roles/ROLE_READERS", "{}").status);
        // a user's permission set again replaces the first, as a role's does
        assertEquals(201, InProcessRest.call("PUT", "permissions/reports/perm", "{\"recipient\":\"user:/organizations/pam\",\"mask\":6}").status);
        // Still 201 on the second PUT for the same user, and its mask 2 replaces the earlier 6.
        Answer put = InProcessRest.call("PUT", "permissions/reports/perm", "{\"recipient\":\"user:/organizations/pam\",\"mask\":2}");
        assertEquals(put.body, 201, put.status);
        assertEquals(201, InProcessRest.call("PUT", "permissions/reports/perm", "{\"recipient\":\"role:/organizations/ROLE_READERS\",\"mask\":30}").status);

        JsonNode pam = InProcessRest.call("GET", "permissions/reports/perm?recipient=user:/organizations/pam").json();
        assertEquals(1, pam.size());
        // The recipient comes back as name|organization after the type, not as it was sent.
        assertEquals("user:/pam|organizations", pam.get(0).get("recipient").asText());
        assertEquals(2, pam.get(0).get("mask").asInt());
        // The recipient as it is written back names the same user.
        assertEquals(1, InProcessRest.call("GET", "permissions/reports/perm?recipient=user:/pam%7Corganizations").json().size());
        // Without a recipient filter, the user's entry and the role's entry are both listed.
        assertEquals(2, InProcessRest.call("GET", "permissions/reports/perm").json().size());
        // A recipient under an unknown organization answers 404.
        assertEquals(404, InProcessRest.call("PUT", "permissions/reports/perm", "{\"recipient\":\"user:/nowhere/pam\",\"mask\":2}").status);

        // A role named with an organization of its own, under an organization's URL, is refused.
        assertEquals(400, InProcessRest.call("GET", "organizations/organizations/roles/ROLE_READERS%7Corganizations").status);
        // Removes the role; the user made by this test is left in place.
        assertEquals(204, InProcessRest.call("DELETE", "organizations/organizations/roles/ROLE_READERS").status);
    }

    @Test
    public void aRecipientWithoutANameIsABadRecipientUri() throws Exception {
        // "role:/" names no role, so it is refused with 400 and the illegal-parameter error code.
        Answer refused = InProcessRest.call("GET", "permissions/reports?recipient=role:/");
        assertEquals(refused.body, 400, refused.status);
        assertEquals("illegal.parameter.value.error", refused.json().get("errorCode").asText());
    }

    @Test
    public void permissionRecipientsAreResolvedWithTheirOrganization() throws Exception {
        PermissionsRecipientIdentityResolver resolver = InProcessRest.program()
                .getBean("mTPermissionsRecipientIdentityResolver", PermissionsRecipientIdentityResolver.class);
        PermissionsRecipientIdentity ann = resolver.toIdentity("user:/organization_1/ann");
        assertEquals(User.class, ann.getRecipientClass());
        // A user's id joins the name and the organization with "|".
        assertEquals("ann|organization_1", ann.getId());
        // A role given without an organization keeps its bare name as its id.
        assertEquals("ROLE_USER", resolver.toIdentity("role:/ROLE_USER").getId());
        assertEquals(Role.class, resolver.toIdentity("role:/ROLE_USER").getRecipientClass());
        try {
            // Only user and role are recipient types, so "group" throws
            // IllegalParameterValueException.
            resolver.toIdentity("group:/staff");
            fail("a recipient type that is neither user nor role");
        } catch (IllegalParameterValueException expected) {
        }
    }
}
