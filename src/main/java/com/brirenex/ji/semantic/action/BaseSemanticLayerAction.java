package com.brirenex.ji.semantic.action;

import com.brirenex.jasperserver.api.metadata.user.domain.Role;
import com.brirenex.jasperserver.api.metadata.user.domain.User;
import com.brirenex.jasperserver.api.metadata.user.domain.client.RoleImpl;
import com.brirenex.jasperserver.api.metadata.user.domain.client.UserImpl;
import com.brirenex.jasperserver.api.metadata.user.domain.impl.client.MetadataUserDetails;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashSet;
import java.util.Set;

import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.webflow.action.MultiAction;
import org.springframework.webflow.engine.support.TransitionExecutingFlowExecutionExceptionHandler;
import org.springframework.webflow.execution.RequestContext;

/**
 * Common base of the semantic layer Web Flow actions (domain designer and topic wizard).
 */
public class BaseSemanticLayerAction extends MultiAction {

	public static final String ROLE_SUPERUSER = "ROLE_SUPERUSER";
	public static final String ROLE_ADMINISTRATOR = "ROLE_ADMINISTRATOR";

	/**
	 * Request parameter the pages send with the state of their unsaved-changes flag; the flag is
	 * kept in flow scope under the same name.
	 */
	public static final String UNSAVED_CHANGES = "unsavedChanges";

	/**
	 * True while the flow runs a transition on behalf of an exception handler: the handler puts the
	 * exception into flash scope, and the process steps then answer error() without touching state.
	 */
	protected boolean isHandlingException(RequestContext context) {
		return context.getFlashScope().contains(
				TransitionExecutingFlowExecutionExceptionHandler.FLOW_EXECUTION_EXCEPTION_ATTRIBUTE);
	}

	/**
	 * Copies the page's unsaved-changes flag into flow scope. When the request does not carry it,
	 * a flag already in flow scope stays, and a new flow starts with false.
	 */
	protected void processUnsavedChanges(RequestContext context) {
		String value = context.getRequestParameters().get(UNSAVED_CHANGES);
		if (value != null) {
			context.getFlowScope().put(UNSAVED_CHANGES, Boolean.valueOf(value));
		} else if (!context.getFlowScope().contains(UNSAVED_CHANGES)) {
			context.getFlowScope().put(UNSAVED_CHANGES, Boolean.FALSE);
		}
	}

	/**
	 * Decodes a URI-encoded request parameter (UTF-8); null stays null.
	 */
	protected String uriDecode(String value) {
		if (value == null) {
			return null;
		}
		try {
			return URLDecoder.decode(value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	protected boolean isSuperUser(User user) {
		return hasRole(user, ROLE_SUPERUSER);
	}

	/**
	 * Returns a copy of the user that also holds the administrator and superuser roles. The user
	 * passed in is not changed.
	 */
	protected User generateSuperUser(User user) {
		User superUser = new UserImpl();
		superUser.setUsername(user.getUsername());
		superUser.setFullName(user.getFullName());
		superUser.setTenantId(user.getTenantId());
		superUser.setEnabled(user.isEnabled());
		superUser.setExternallyDefined(user.isExternallyDefined());
		Set<Role> roles = new HashSet<Role>();
		if (user.getRoles() != null) {
			roles.addAll(user.getRoles());
		}
		superUser.setRoles(roles);
		if (!hasRole(superUser, ROLE_ADMINISTRATOR)) {
			superUser.addRole(createRole(ROLE_ADMINISTRATOR));
		}
		if (!hasRole(superUser, ROLE_SUPERUSER)) {
			superUser.addRole(createRole(ROLE_SUPERUSER));
		}
		return superUser;
	}

	/**
	 * Makes the user the authenticated principal of the current thread. Callers keep the previous
	 * authentication and put it back when they are done.
	 */
	protected void authenticateUser(User user) {
		MetadataUserDetails userDetails = new MetadataUserDetails(user);
		SecurityContextHolder.getContext().setAuthentication(
				new UsernamePasswordAuthenticationToken(userDetails, null, userDetails.getAuthorities()));
	}

	private boolean hasRole(User user, String roleName) {
		if (user == null || user.getRoles() == null) {
			return false;
		}
		for (Role role : user.getRoles()) {
			if (roleName.equals(role.getRoleName())) {
				return true;
			}
		}
		return false;
	}

	private Role createRole(String roleName) {
		Role role = new RoleImpl();
		role.setRoleName(roleName);
		return role;
	}
}
