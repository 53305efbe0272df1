/*
 * The first test builds a data source context and, over it, a context from the host and search
 * XML, then fetches the searchSecurityResolver bean. It checks hasAccess across role names and
 * tenant ids: access needs both to be equal, and a null tenant matches only a null tenant. The
 * second test passes a plain RoleAccess to a resolver built with new and expects a
 * RuntimeException. The helpers build a role and an access entry from a name and a tenant id.
 */
package com.brirenex.ji.search.service.impl;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.brirenex.jasperserver.api.metadata.user.domain.client.RoleImpl;
import com.brirenex.jasperserver.search.common.RoleAccess;
import com.brirenex.ji.search.common.ProRoleAccess;

import org.junit.Test;
import org.springframework.context.support.ClassPathXmlApplicationContext;
import org.springframework.context.support.GenericApplicationContext;
import org.springframework.jdbc.datasource.DriverManagerDataSource;

/**
 * Role access to search results also requires the role's organization.
 */
public class ProSearchSecurityResolverImplTest {

    @Test
    public void roleAccessRequiresTheSameTenant() {
        GenericApplicationContext database = new GenericApplicationContext();
        // Its own in-memory database name keeps it apart from the search test's database.
        database.getBeanFactory().registerSingleton("dataSource", new DriverManagerDataSource("jdbc:h2:mem:searchsecurity"));
        database.refresh();
        try (ClassPathXmlApplicationContext context = new ClassPathXmlApplicationContext(new String[] {
                "applicationContext-host.xml", "applicationContext-host-audit.xml", "applicationContext-host-search.xml",
                "applicationContext-039.xml", "applicationContext-040.xml"}, database)) {
            ProSearchSecurityResolverImpl resolver = context.getBean("searchSecurityResolver", ProSearchSecurityResolverImpl.class);
            assertTrue(resolver.hasAccess(role("ROLE_USER", "org1"), access("ROLE_USER", "org1")));
            assertFalse(resolver.hasAccess(role("ROLE_USER", "org1"), access("ROLE_USER", "org2")));
            assertFalse(resolver.hasAccess(role("ROLE_USER", null), access("ROLE_USER", "org1")));
            assertTrue(resolver.hasAccess(role("ROLE_USER", null), access("ROLE_USER", null)));
            // The same tenant with a different role name is refused.
            assertFalse(resolver.hasAccess(role("ROLE_ADMIN", "org1"), access("ROLE_USER", "org1")));
        }
    }

    @Test(expected = RuntimeException.class)
    public void plainRoleAccessIsRefused() {
        RoleAccess plain = new RoleAccess();
        plain.setRoleName("ROLE_USER");
        // The resolver is built without Spring, so nothing is injected, and the call must still
        // throw.
        new ProSearchSecurityResolverImpl().hasAccess(role("ROLE_USER", null), plain);
    }

    private static RoleImpl role(String name, String tenantId) {
        RoleImpl role = new RoleImpl();
        role.setRoleName(name);
        role.setTenantId(tenantId);
        return role;
    }

    private static ProRoleAccess access(String name, String tenantId) {
        ProRoleAccess access = new ProRoleAccess();
        access.setRoleName(name);
        access.setTenantId(tenantId);
        return access;
    }
}
