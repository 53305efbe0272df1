/*
 * Adapts permission handling to organizations. URIs of permission entries are rewritten relative
 * to the current user's organization folder, recipients are resolved as tenant-qualified users and
 * roles, and candidate users and roles for a resource are drawn from the tenants named in its URI.
 * The current organization is the tenant id of the principal in the Spring security context, which
 * must be a User; a null tenant id or organizations means no rewriting. Resources under a
 * configured public folder are never rewritten and, when tenants are listed, open up the current
 * tenant and all its sub-tenants.
 */
package com.brirenex.ji.remote.services.impl;

import com.brirenex.jasperserver.api.metadata.common.domain.PermissionUriProtocol;
import com.brirenex.jasperserver.api.metadata.common.domain.RepositoryConfiguration;
import com.brirenex.jasperserver.api.metadata.user.domain.Role;
import com.brirenex.jasperserver.api.metadata.user.domain.TenantQualified;
import com.brirenex.jasperserver.api.metadata.user.domain.User;
import com.brirenex.jasperserver.api.metadata.user.domain.client.RoleImpl;
import com.brirenex.jasperserver.api.metadata.user.domain.client.UserImpl;
import com.brirenex.jasperserver.api.metadata.user.domain.impl.client.MetadataUserDetails;
import com.brirenex.jasperserver.api.metadata.user.domain.impl.client.TenantAwareGrantedAuthority;
import com.brirenex.jasperserver.api.metadata.user.service.TenantService;
import com.brirenex.jasperserver.multipleTenancy.MultiTenancyConfiguration;
import com.brirenex.jasperserver.multipleTenancy.TenantQualifiedName;
import com.brirenex.jasperserver.remote.exception.ResourceNotFoundException;
import com.brirenex.jasperserver.remote.services.impl.PermissionsServiceImpl;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.annotation.Resource;

import org.springframework.security.acls.model.Acl;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.stereotype.Component;

@Component("mtPermissionsService")
public class MTPermissionsServiceImpl extends PermissionsServiceImpl {

    @Resource(name = "concreteTenantService")
    protected TenantService tenantService;

    /**
     * Folder URI prefixes treated as public; isPublicResource casts each entry to String.
     */
    @Resource
    protected List publicFolders;

    @Resource(name = "configurationBean")
    protected RepositoryConfiguration configuration;

    @Resource
    private MultiTenancyConfiguration multiTenancyConfiguration;

    /**
     * Extracts URI from permission entry.
     * @param entry
     * @return URI or null if the entry should be excluded
     */
    @Override
    protected String extractUriFromAcl(Acl entry) {

        // The superclass URI keeps its repo: prefix; the prefix is stripped only for the
        // public-folder test.
        String uri = super.extractUriFromAcl(entry);
        String currentRoot = ((User)SecurityContextHolder.getContext().getAuthentication().getPrincipal()).getTenantId();

        String result = uri;

        // entries outside the current organization are excluded, others are made relative to it
        if (currentRoot != null && !"organizations".equals(currentRoot)) {
            if (!isPublicResource(uri.replace("repo:", ""))) {
                String relativeRoot = configuration.getOrganizationsFolderUri() + "/" + currentRoot;
                // A match at index 0 counts as not found, and the text after the folder must be
                // empty or start with a slash, so a tenant whose id merely begins with the current
                // one does not match. With organizations folder /organizations and tenant org1:
                // repo:/organizations/org1/reports/a becomes repo:/reports/a,
                // repo:/organizations/org1 becomes repo:/, and repo:/organizations/org10/x is
                // dropped.
                int index = uri.indexOf(relativeRoot);
                String rest = index > 0 ? uri.substring(index + relativeRoot.length()) : null;
                if (rest != null && (rest.isEmpty() || rest.startsWith("/"))) {
                    result = rest;
                    result = "".equals(result) ? "/" : result;
                    result = "repo:".concat(result);
                } else {
                    result = null; // remove this entry from permissions dto
                }
            }
        }

        return result;
    }

    /**
     * Applies the same relative rewriting as extractUriFromAcl, but restores the protocol prefix
     * of the incoming URI, and returns a URI outside the current organization unchanged instead of
     * dropping it.
     */
    @Override
    protected String normalizeUri(String uri) {
        String resultUri = super.normalizeUri(uri);
        String uriWithoutPrefix = PermissionUriProtocol.removePrefix(resultUri);
        PermissionUriProtocol protocol = PermissionUriProtocol.getProtocol(uri);
        String currentRoot = ((User)SecurityContextHolder.getContext().getAuthentication().getPrincipal()).getTenantId();
        String result = resultUri;

        if (currentRoot != null && !"organizations".equals(currentRoot)) {
            if (!isPublicResource(uriWithoutPrefix)) {
                String relativeRoot = configuration.getOrganizationsFolderUri() + "/" + currentRoot;
                int index = resultUri.indexOf(relativeRoot);
                String rest = index > 0 ? resultUri.substring(index + relativeRoot.length()) : null;
                if (rest != null && (rest.isEmpty() || rest.startsWith("/"))) {
                    result = rest;
                    result = "".equals(result) ? "/" : result;
                    result = protocol.addPrefix(result);
                } else {
                    result = resultUri;
                }
            }
        }

        return result;
    }
    
    /**
     * Parses id into name and tenant and builds a matching Role or User only to ask
     * persistentObjectResolver whether it is stored; if not, ResourceNotFoundException names the
     * class and the id.
     */
    protected Object resolveRecipientObject(Class<?> clazz, String id) throws ResourceNotFoundException {
        TenantQualifiedName recipient = multiTenancyConfiguration.parseQualifiedName(id);

        Object res = null;

        // build a role or user from the tenant-qualified id
        if (Role.class.equals(clazz)) {
            Role role = new RoleImpl();
            role.setRoleName(recipient.getName());
            role.setTenantId(recipient.getTenantId());
            res = role;
        }
        if (User.class.equals(clazz)) {
            User user = new UserImpl();
            user.setUsername(recipient.getName());
            user.setTenantId(recipient.getTenantId());
            res = user;
        }
        if (persistentObjectResolver.getPersistentObject(res) == null) {
            throw new ResourceNotFoundException(clazz.getSimpleName() + " " + id);
        }
        return res;
    }

    /**
     * Users come only from the tenants found by extractTenants; recipientId is not used.
     */
    protected List<User> getUsersForResource(String resourceURI, String recipientId) {
        return userAuthorityService.getTenantUsers(null, extractTenants(resourceURI), null);
    }

    protected List<Role> getRolesForResource(String resourceURI, String recipientId) {
        Set<String> tenants = extractTenants(resourceURI);
        // Roles also include the organizations tenant, so roles defined there are returned for any
        // resource.
        tenants.add("organizations");
        return userAuthorityService.getTenantRoles(null, tenants, null);
    }

    /**
     * A recipient matches when both tenant ids are null or equal and, for a User, the username or,
     * for a Role, the role name equals the parsed name; an object that is not TenantQualified
     * never matches.
     */
    protected boolean isSameId(Object permissionRecipient, String recipientId) {
        TenantQualifiedName recipient = multiTenancyConfiguration.parseQualifiedName(recipientId);
        boolean areTenantsEqual = (permissionRecipient instanceof TenantQualified) && ((recipient.getTenantId() == null && ((TenantQualified) permissionRecipient).getTenantId() == null)
                        || (recipient.getTenantId() != null && recipient.getTenantId().equals(((TenantQualified) permissionRecipient).getTenantId())));
        return areTenantsEqual && ((permissionRecipient instanceof User) && ((User) permissionRecipient).getUsername().equals(recipient.getName()) ||
                ((permissionRecipient instanceof Role) && ((Role) permissionRecipient).getRoleName().equals(recipient.getName())));
    }

    /**
     * Builds an authentication whose authorities are the user's roles, each wrapped in a
     * TenantAwareGrantedAuthority, with null credentials.
     */
    protected Authentication createAuthentication(User user) {
        Set<Role> userRoles = user.getRoles();
        List<GrantedAuthority> authorities = new ArrayList<GrantedAuthority>(userRoles.size());
        for(Role role : userRoles) {
            authorities.add(new TenantAwareGrantedAuthority(role));
        }
        return new UsernamePasswordAuthenticationToken(new MetadataUserDetails(user), null, authorities);
    }

    /**
     * Builds an authentication holding only the given role, on a new empty user whose username is
     * set to a fixed string.
     */
    protected Authentication createAuthentication(Role role) {
        MetadataUserDetails dummy = new MetadataUserDetails(new UserImpl());
        dummy.setUsername("dummyUserdummyUserdummyUserdummyUserdummyUser");
        return new UsernamePasswordAuthenticationToken(dummy,
                null, new ArrayList<GrantedAuthority>(){{add(new TenantAwareGrantedAuthority(role));}});
    }

    /**
     * Returns the current tenant (organizations when the principal has none) plus, for a public
     * resource, all of its sub-tenants, or otherwise each tenant id that follows an organizations
     * folder in the URI.
     */
    private Set<String> extractTenants(String resourceUri) {
        String currentRoot = ((User)SecurityContextHolder.getContext().getAuthentication().getPrincipal()).getTenantId();
        if (currentRoot == null)
            currentRoot = "organizations";

        Set<String> tenantsIds = new HashSet<String>();
        tenantsIds.add(currentRoot);
        if (isPublicResource(resourceUri)) { // for public resources we include all tenants accessible for the current one
            tenantsIds.addAll(tenantService.getAllSubTenantIdList(null, currentRoot));
        } else {

            // split treats the folder URI as a regular expression. With /organizations, the URI
            // /organizations/org1/organizations/org2/reports splits into an empty string, /org1
            // and /org2/reports; the empty one is skipped, /org1 has no further slash and yields
            // org1, and /org2/reports yields org2.
            String[] uriOrganizationSegments = resourceUri.split(configuration.getOrganizationsFolderUri());
            if (uriOrganizationSegments.length > 1 ) {
                for (String orgSegment : uriOrganizationSegments) {
                    if (!orgSegment.equals("")) {
                        int start = orgSegment.startsWith("/") ? 1 : 0;
                        int end = orgSegment.indexOf("/", start);
                        if (end > start) {
                            tenantsIds.add(orgSegment.substring(start, end));
                        } else {
                            tenantsIds.add(orgSegment.substring(start));
                        }
                    }
                }
            }
            // org_template is removed from the result of this branch even when it is the current
            // tenant.
            tenantsIds.remove("org_template");
        }
        return tenantsIds;
    }

    /**
     * True when the URI starts with any configured public folder prefix; an empty list makes every
     * URI non-public.
     */
    private boolean isPublicResource(String uri) {
        for (int i = 0; i < publicFolders.size(); i++) {
            if (uri.startsWith((String)publicFolders.get(i))) {
                return true;
            }
        }
        return false;
    }

    public void setTenantService(TenantService tenantService) {
        this.tenantService = tenantService;
    }

    public void setPublicFolders(List publicFolders) {
        this.publicFolders = publicFolders;
    }

}
