/*
 * Starts the program context once and stores a grants file at /analysis/grants/salesGrants. Each
 * test logs in a user with given role names and asks the service to secure a hand-built
 * connection, whose schema reader records every member looked up. The tests check four cases: the
 * role set on the connection, one lookup per matching member grant, null with no match or no user,
 * and exceptions for a badly formed grant or a licence-bound open. The security context is cleared
 * after each test.
 */
package com.brirenex.ji.ja.security.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import com.brirenex.jasperserver.api.JSException;
import com.brirenex.jasperserver.api.common.domain.impl.ExecutionContextImpl;
import com.brirenex.jasperserver.api.metadata.common.domain.client.FileResourceImpl;
import com.brirenex.jasperserver.api.metadata.common.service.RepositoryService;
import com.brirenex.jasperserver.api.metadata.user.domain.client.RoleImpl;
import com.brirenex.jasperserver.api.metadata.user.domain.client.UserImpl;
import com.brirenex.jasperserver.api.metadata.user.domain.impl.client.MetadataUserDetails;
import com.brirenex.ji.ja.security.domain.SecureMondrianConnectionImpl;

import java.util.ArrayList;
import java.util.List;

import mondrian.olap.Connection;
import mondrian.olap.Cube;
import mondrian.olap.Hierarchy;
import mondrian.olap.Member;
import mondrian.olap.MondrianException;
import mondrian.olap.OlapElement;
import mondrian.olap.Role;
import mondrian.olap.Schema;
import mondrian.olap.SchemaReader;
import mondrian.rolap.RolapCube;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.olap4j.mdx.IdentifierSegment;
import org.springframework.context.support.FileSystemXmlApplicationContext;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.context.SecurityContextHolder;

/**
 * Data-level OLAP security as the program wires it (bean "olapConnectionService"). Opening connections is
 * behind the analysis licence; the role building behind it is reached through secureConnection.
 */
public class SecureOlapConnectionServiceImplTest {

    /**
     * Three roles. USA and Mexico each grant one member under a hierarchy with custom access;
     * ROLE_BROKEN puts a member grant under access="all", which the service must refuse.
     */
    static final String GRANTS =
            "<Roles>"
            + "<Role name=\"ROLE_SALES_USA\"><SchemaGrant access=\"none\"><CubeGrant cube=\"Sales\" access=\"all\">"
            + "<HierarchyGrant hierarchy=\"[Store]\" access=\"custom\"><MemberGrant member=\"[Store].[USA]\" access=\"all\"/></HierarchyGrant>"
            + "</CubeGrant></SchemaGrant></Role>"
            + "<Role name=\"ROLE_SALES_MEXICO\"><SchemaGrant access=\"none\"><CubeGrant cube=\"Sales\" access=\"all\">"
            + "<HierarchyGrant hierarchy=\"[Store]\" access=\"custom\"><MemberGrant member=\"[Store].[Mexico]\" access=\"all\"/></HierarchyGrant>"
            + "</CubeGrant></SchemaGrant></Role>"
            + "<Role name=\"ROLE_BROKEN\"><SchemaGrant access=\"none\"><CubeGrant cube=\"Sales\" access=\"all\">"
            + "<HierarchyGrant hierarchy=\"[Store]\" access=\"all\"><MemberGrant member=\"[Store].[USA]\" access=\"all\"/></HierarchyGrant>"
            + "</CubeGrant></SchemaGrant></Role>"
            + "</Roles>";

    /**
     * Shared by all tests and closed in stop().
     */
    static FileSystemXmlApplicationContext context;
    static SecureOlapConnectionServiceImpl service;

    /** Members the schema was asked for, as "[Store].[USA]". */
    final List<String> membersLookedUp = new ArrayList<String>();
    /**
     * Every lookup and every member's hierarchy returns this one object, so each member grant
     * resolves to the same hierarchy.
     */
    final Hierarchy store = new Hierarchy() { };
    /**
     * Holds whatever the stub connection's setRole stored. It is null at the start of each test
     * because JUnit makes a new instance per test.
     */
    Role connectionRole;

    @BeforeClass
    public static void start() {
        context = new FileSystemXmlApplicationContext("file:src/main/webapp/WEB-INF/applicationContext.xml");
        service = context.getBean("olapConnectionService", SecureOlapConnectionServiceImpl.class);

        // Saved with a null execution context. The connection resource's grant reference points at
        // this path.
        FileResourceImpl grants = new FileResourceImpl();
        grants.setParentFolder("/analysis/grants");
        grants.setName("salesGrants");
        grants.setData(GRANTS.getBytes());
        context.getBean("repositoryService", RepositoryService.class).saveResource(null, grants);
    }

    @AfterClass
    public static void stop() {
        context.close();
    }

    @After
    public void logOut() {
        // Keeps one test's authentication from reaching the next test on the thread.
        SecurityContextHolder.clearContext();
    }

    /**
     * Builds user jane with the given role names and puts a MetadataUserDetails token, carrying
     * the principal's authorities, into the security context. With no arguments the user has no
     * roles.
     */
    private static void logIn(String... roleNames) {
        UserImpl user = new UserImpl();
        user.setUsername("jane");
        for (String roleName : roleNames) {
            RoleImpl role = new RoleImpl();
            role.setRoleName(roleName);
            user.addRole(role);
        }
        MetadataUserDetails principal = new MetadataUserDetails(user);
        SecurityContextHolder.getContext().setAuthentication(new UsernamePasswordAuthenticationToken(principal, "x", principal.getAuthorities()));
    }

    /**
     * A secure connection resource with the single grants file as its reference.
     */
    private static SecureMondrianConnectionImpl secureConnectionResource() {
        SecureMondrianConnectionImpl resource = new SecureMondrianConnectionImpl();
        resource.addGrantReference("/analysis/grants/salesGrants");
        return resource;
    }

    /** A connection to a schema with cube Sales and hierarchy [Store]; members are made on lookup. */
    private Connection connection() {
        // withLocus returns the reader itself, and lookupCompound returns store for any names.
        final SchemaReader reader = new SchemaReader() {
            public SchemaReader withLocus() {
                return this;
            }

            public OlapElement lookupCompound(OlapElement parent, List<IdentifierSegment> names, boolean failIfNotFound, int category) {
                return store;
            }

            // Joins the segments with dots, adding the separator only before the second and later
            // parts. For example, [Store] and [USA] give "[Store].[USA]". It records that name and
            // returns a member whose hierarchy is store.
            public Member getMemberByUniqueName(List<IdentifierSegment> parts, boolean failIfNotFound) {
                StringBuilder name = new StringBuilder();
                for (IdentifierSegment part : parts) {
                    name.append(name.length() == 0 ? "" : ".").append(part);
                }
                membersLookedUp.add(name.toString());
                return new Member() {
                    public Hierarchy getHierarchy() {
                        return store;
                    }
                };
            }
        };
        // The cube hands back the same reader whatever role is passed.
        final RolapCube sales = new RolapCube() {
            public SchemaReader getSchemaReader(Role role) {
                return reader;
            }
        };
        final Schema schema = new Schema() {
            public Cube lookupCube(String cube, boolean failIfNotFound) {
                // Only "Sales" finds a cube; any other name gives null, whatever failIfNotFound
                // says.
                return "Sales".equals(cube) ? sales : null;
            }
        };
        // The role goes through connectionRole, so the tests see exactly what the service set.
        return new Connection() {
            public Schema getSchema() {
                return schema;
            }

            public Role getRole() {
                return connectionRole;
            }

            public void setRole(Role role) {
                connectionRole = role;
            }
        };
    }

    @Test
    public void grantRoleOfTheUserIsSetOnTheConnection() {
        // ROLE_USER has no grant; only ROLE_SALES_USA matches, so one member is looked up. The
        // list's toString wraps it in brackets.
        logIn("ROLE_USER", "ROLE_SALES_USA");
        Connection connection = connection();

        Role role = service.secureConnection(new ExecutionContextImpl(), secureConnectionResource(), connection);

        assertNotNull(role);
        assertSame(role, connection.getRole());
        assertEquals("[[Store].[USA]]", membersLookedUp.toString());
    }

    @Test
    public void rolesOfSeveralMatchingGrantsAreUnited() {
        logIn("ROLE_SALES_USA", "ROLE_SALES_MEXICO");
        Connection connection = connection();

        Role role = service.secureConnection(new ExecutionContextImpl(), secureConnectionResource(), connection);

        assertSame(role, connection.getRole());
        // Each matching role's member grant is looked up once, so two roles give two lookups. The
        // united role is the one set on the connection.
        assertEquals(2, membersLookedUp.size());
    }

    @Test
    public void noMatchingGrantOrNoUserLeavesTheConnectionAlone() {
        Connection connection = connection();
        // First with no authentication at all, then with only an unmatched role. The same
        // connection is used both times, and its role must stay null.
        assertNull(service.secureConnection(new ExecutionContextImpl(), secureConnectionResource(), connection));

        logIn("ROLE_USER");
        assertNull(service.secureConnection(new ExecutionContextImpl(), secureConnectionResource(), connection));
        assertNull(connection.getRole());
    }

    @Test
    public void memberGrantOutsideCustomHierarchyAccessIsRefused() {
        logIn("ROLE_BROKEN");
        try {
            service.secureConnection(new ExecutionContextImpl(), secureConnectionResource(), connection());
            // fail() throws an AssertionError, which the MondrianException catch does not take.
            fail();
        } catch (MondrianException expected) {
        }
    }

    @Test
    public void openingConnectionsIsRefusedWithoutTheAnalysisLicence() {
        logIn("ROLE_SALES_USA");
        try {
            // Nothing is stored at this URI; the test expects only a JSException from the open.
            service.getOlapConnection(new ExecutionContextImpl(), "/analysis/connections/sales");
            fail();
        } catch (JSException expected) {
        }
    }
}
