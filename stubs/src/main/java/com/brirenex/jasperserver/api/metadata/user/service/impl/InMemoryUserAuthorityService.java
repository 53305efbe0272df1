/*
 * Stand-in for the host server's user and role service (com.brirenex.jasperserver), the bean the parts name
 * mtUserAuthorityService / concreteUserAuthorityService / internalUserAuthorityServiceAlias: keeps users and
 * roles in memory, by organization and name.
 */
package com.brirenex.jasperserver.api.metadata.user.service.impl;

import com.brirenex.jasperserver.api.metadata.common.service.impl.hibernate.PersistentObjectResolver;
import com.brirenex.jasperserver.api.JSException;
import com.brirenex.jasperserver.api.common.domain.ExecutionContext;
import com.brirenex.jasperserver.api.metadata.tenant.service.TenantPersistenceResolver;
import com.brirenex.jasperserver.api.metadata.user.domain.Role;
import com.brirenex.jasperserver.api.metadata.user.domain.Tenant;
import com.brirenex.jasperserver.api.metadata.user.domain.User;
import com.brirenex.jasperserver.api.metadata.user.domain.impl.client.MetadataUserDetails;
import com.brirenex.jasperserver.api.metadata.user.domain.impl.hibernate.RepoTenant;
import com.brirenex.jasperserver.api.metadata.user.service.TenantService;
import com.brirenex.jasperserver.multipleTenancy.DefaultMultiTenancyConfiguration;
import com.brirenex.jasperserver.multipleTenancy.MTUserAuthorityService;
import com.brirenex.jasperserver.multipleTenancy.MultiTenancyConfiguration;
import com.brirenex.jasperserver.multipleTenancy.TenantQualifiedName;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.context.SecurityContextHolder;

/**
 * Users and roles are kept under their qualified names ("name" at the root, "name|organization" inside one);
 * a name given to a lookup may be qualified. The users are the stored objects themselves, so what is put on
 * a user (its attributes) stays with it.
 */
public class InMemoryUserAuthorityService implements MTUserAuthorityService, TenantPersistenceResolver, ExternalUserService,
        PersistentObjectResolver {

    private final Map<String, User> users = new ConcurrentHashMap<String, User>();
    private final Map<String, Role> roles = new ConcurrentHashMap<String, Role>();
    private MultiTenancyConfiguration multiTenancyConfiguration = new DefaultMultiTenancyConfiguration();
    private TenantService tenantService;

    public void setMultiTenancyConfiguration(MultiTenancyConfiguration multiTenancyConfiguration) {
        this.multiTenancyConfiguration = multiTenancyConfiguration;
    }

    public void setTenantService(TenantService tenantService) {
        this.tenantService = tenantService;
    }

    /**
     * The stored user or role of the given one's name and organization, else null.
     */
    public Object getPersistentObject(Object clientObject) {
        if (clientObject instanceof User) {
            return getUser(null, ((User) clientObject).getUsername(), ((User) clientObject).getTenantId());
        }
        if (clientObject instanceof Role) {
            return getRole(null, ((Role) clientObject).getRoleName(), ((Role) clientObject).getTenantId());
        }
        return null;
    }

    /**
     * Stores the user, and its roles that are not stored yet.
     */
    public void putUser(ExecutionContext context, User user) {
        users.put(key(user.getTenantId(), user.getUsername()), user);
        for (Role role : user.getRoles()) {
            roles.putIfAbsent(key(role.getTenantId(), role.getRoleName()), role);
        }
    }

    public void putRole(ExecutionContext context, Role role) {
        roles.put(key(role.getTenantId(), role.getRoleName()), role);
    }

    public User getUser(ExecutionContext context, String username) {
        TenantQualifiedName name = multiTenancyConfiguration.parseQualifiedName(username);
        return name == null ? null : getUser(context, name.getName(), name.getTenantId());
    }

    public User getUser(ExecutionContext context, String username, String tenantId) {
        return users.get(key(tenantId, username));
    }

    public Role getRole(ExecutionContext context, String roleName) {
        TenantQualifiedName name = multiTenancyConfiguration.parseQualifiedName(roleName);
        return name == null ? null : getRole(context, name.getName(), name.getTenantId());
    }

    public Role getRole(ExecutionContext context, String roleName, String tenantId) {
        return roles.get(key(tenantId, roleName));
    }

    /**
     * Replaces the role (which may get a new name) everywhere, users' role sets included.
     */
    public synchronized void updateRole(ExecutionContext context, String roleName, Role role) {
        Role existing = getRole(context, roleName);
        if (existing == null) {
            throw new JSException("jsexception.role.not.found", new Object[] {roleName});
        }
        roles.remove(key(existing.getTenantId(), existing.getRoleName()));
        roles.put(key(role.getTenantId(), role.getRoleName()), role);
        for (User user : users.values()) {
            if (user.getRoles().removeIf(r -> sameRole(r, existing))) {
                user.addRole(role);
            }
        }
    }

    public List<User> getUsersWithRole(ExecutionContext context, String roleName, String userName, int firstResult, int maxResults) {
        TenantQualifiedName role = multiTenancyConfiguration.parseQualifiedName(roleName);
        List<User> found = new ArrayList<User>();
        for (User user : sortedUsers()) {
            boolean hasRole = user.getRoles().stream().anyMatch(r -> Objects.equals(r.getRoleName(), role.getName())
                    && Objects.equals(r.getTenantId(), role.getTenantId()));
            if (hasRole && contains(user.getUsername(), userName)) {
                found.add(user);
            }
        }
        int from = Math.min(Math.max(firstResult, 0), found.size());
        int to = maxResults > 0 ? Math.min(from + maxResults, found.size()) : found.size();
        return new ArrayList<User>(found.subList(from, to));
    }

    public int getUsersCountExceptExcluded(ExecutionContext context, Set<String> excludedUsernames, boolean enabledOnly) {
        int count = 0;
        for (Map.Entry<String, User> entry : users.entrySet()) {
            boolean excluded = excludedUsernames != null && excludedUsernames.contains(entry.getKey());
            if (!excluded && (!enabledOnly || entry.getValue().isEnabled())) {
                count++;
            }
        }
        return count;
    }

    public List<User> getTenantUsers(ExecutionContext context, Set<String> tenantIds, String name) {
        List<User> found = new ArrayList<User>();
        for (User user : sortedUsers()) {
            if ((tenantIds == null || tenantIds.contains(user.getTenantId()))
                    && (contains(user.getUsername(), name) || contains(user.getFullName(), name))) {
                found.add(user);
            }
        }
        return found;
    }

    public List<Role> getTenantRoles(ExecutionContext context, Set<String> tenantIds, String name) {
        List<Role> found = new ArrayList<Role>();
        for (Role role : roles.values()) {
            if ((tenantIds == null || tenantIds.contains(role.getTenantId())) && contains(role.getRoleName(), name)) {
                found.add(role);
            }
        }
        found.sort(Comparator.comparing(Role::getRoleName));
        return found;
    }

    public void deleteUser(ExecutionContext context, String username, String tenantId) {
        users.remove(key(tenantId, username));
    }

    public synchronized void deleteRole(ExecutionContext context, String roleName, String tenantId) {
        Role removed = roles.remove(key(tenantId, roleName));
        if (removed != null) {
            for (User user : users.values()) {
                user.getRoles().removeIf(r -> sameRole(r, removed));
            }
        }
    }

    /**
     * The organization with this alias, as its stored record; null when there is none.
     */
    public RepoTenant getPersistentTenantByAlias(String alias, boolean required) {
        List<Tenant> all = new ArrayList<Tenant>(tenantService.getAllSubTenantList(null, InMemoryTenantService.ROOT_TENANT_ID));
        all.add(tenantService.getTenant(null, InMemoryTenantService.ROOT_TENANT_ID));
        for (Tenant tenant : all) {
            if (tenant != null && alias != null && alias.equals(tenant.getAlias())) {
                RepoTenant repoTenant = new RepoTenant();
                repoTenant.setTenantId(tenant.getId());
                return repoTenant;
            }
        }
        return null;
    }

    /**
     * Puts the given (not stored) user into the security context of this thread, with its roles as authorities.
     */
    public void makeUserLoggedIn(User user) {
        MetadataUserDetails details = new MetadataUserDetails(user);
        SecurityContextHolder.getContext().setAuthentication(
                new UsernamePasswordAuthenticationToken(details, null, details.getAuthorities()));
    }

    private List<User> sortedUsers() {
        List<User> sorted = new ArrayList<User>(users.values());
        sorted.sort(Comparator.comparing(User::getUsername));
        return sorted;
    }

    private String key(String tenantId, String name) {
        return multiTenancyConfiguration.makeQualifiedName(tenantId, name);
    }

    private static boolean sameRole(Role a, Role b) {
        return Objects.equals(a.getRoleName(), b.getRoleName()) && Objects.equals(a.getTenantId(), b.getTenantId());
    }

    private static boolean contains(String value, String text) {
        return text == null || text.isEmpty() || (value != null && value.toLowerCase().contains(text.toLowerCase()));
    }
}
