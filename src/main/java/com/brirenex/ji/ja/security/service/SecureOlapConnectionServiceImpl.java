/*
 * Restricts what a user can see through a Mondrian connection by building Mondrian roles from an
 * XML access-grant file attached to the connection resource, then setting them on the connection.
 * Each entry point gets the connection from the superclass and passes it to the four-argument
 * secureConnection: getMondrianConnection, both getOlapConnection paths,
 * getOlap4jMondrianConnection, and a listener fired when a JPivot MondrianModel initializes. That
 * method reads the current user and loads the grant XML. It keeps the XML roles whose names match
 * the user's role names, turns each into a Mondrian role through produceRole, unions them and sets
 * the result. Member grants may hold %{name} placeholders, which are expanded from the user's
 * profile attributes.
 */
package com.brirenex.ji.ja.security.service;

import com.brirenex.jasperserver.api.common.domain.ExecutionContext;
import com.brirenex.jasperserver.api.common.domain.impl.ExecutionContextImpl;
import com.brirenex.jasperserver.api.metadata.common.domain.FileResource;
import com.brirenex.jasperserver.api.metadata.common.domain.Resource;
import com.brirenex.jasperserver.api.metadata.common.domain.ResourceReference;
import com.brirenex.jasperserver.api.metadata.jasperreports.domain.ReportDataSource;
import com.brirenex.jasperserver.api.metadata.olap.domain.MondrianConnection;
import com.brirenex.jasperserver.api.metadata.olap.domain.OlapUnit;
import com.brirenex.jasperserver.api.metadata.olap.service.impl.OlapConnectionServiceImpl;
import com.brirenex.jasperserver.api.metadata.user.domain.ProfileAttribute;
import com.brirenex.jasperserver.api.metadata.user.domain.impl.client.MetadataUserDetails;
import com.brirenex.jasperserver.api.metadata.user.service.ProfileAttributeService;
import com.brirenex.jasperserver.multipleTenancy.RepositoryPathTransformer;
import com.brirenex.ji.ja.security.domain.SecureMondrianConnection;
import com.teldemex.jpivot.core.ModelInitializedEvent;
import com.teldemex.jpivot.core.ModelInitializedListener;
import com.teldemex.jpivot.mondrian.MondrianModel;
import com.teldemex.jpivot.olap.model.OlapModel;
import com.teldemex.jpivot.olap.model.OlapModelDecorator;

import java.io.Serializable;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

import mondrian.olap.Access;
import mondrian.olap.Category;
import mondrian.olap.Connection;
import mondrian.olap.Dimension;
import mondrian.olap.Hierarchy;
import mondrian.olap.Level;
import mondrian.olap.Member;
import mondrian.olap.MondrianDef;
import mondrian.olap.Role;
import mondrian.olap.RoleImpl;
import mondrian.olap.Schema;
import mondrian.olap.SchemaReader;
import mondrian.olap.Util;
import mondrian.rolap.RolapCube;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eigenbase.xom.DOMWrapper;
import org.eigenbase.xom.Parser;
import org.eigenbase.xom.XOMException;
import org.eigenbase.xom.XOMUtil;
import org.olap4j.OlapConnection;
import org.olap4j.OlapException;

/**
 * A connection service that applies the access grant roles of a SecureMondrianConnection
 * to the Mondrian connections it hands out.
 */
public class SecureOlapConnectionServiceImpl extends OlapConnectionServiceImpl implements SecureOlapConnectionService, Serializable {
	private static final Log log = LogFactory.getLog(SecureOlapConnectionServiceImpl.class);

	/**
	 * When false, the public getOlapConnection hands back the superclass connection with no grants
	 * applied; the other entry points do not read this flag.
	 */
	private boolean useSecureConnection = true;
	private static final String WILDCARD_START = "%{";
	private static final String WILDCARD_START_RE = "%\\{";

	private static final String WILDCARD_END = "}";
	/**
	 * Separates multiple values inside one profile attribute; an attribute value containing it
	 * yields one member grant per value.
	 */
	private String attributeDelimiter = ",";

	private RepositoryPathTransformer pathTransformer;
	private ProfileAttributeService profileAttributeService;

	public RepositoryPathTransformer getPathTransformer() { return pathTransformer; }
	public void setPathTransformer(RepositoryPathTransformer pT) { pathTransformer = pT; }

	public String getAttributeDelimiter() { return attributeDelimiter; }
	public void setAttributeDelimiter(String s) { attributeDelimiter = s; }

	public void setUseSecureConnection(boolean b){ useSecureConnection = b; }
	public void setProfileAttributeService(ProfileAttributeService profileAttributeService) {
		this.profileAttributeService = profileAttributeService;
	}
	public boolean getUseSecureConnection(){
		return useSecureConnection;
	}


	/**
	 * Gets a Mondrian Connection.  We first call super to get a plain connection, then we
	 * examine the JRS user to get the roles and attach the matching access grant roles
	 * of the connection resource to the connection.
	 */
	@Override
	protected Connection getMondrianConnection(
		ExecutionContext context,
		MondrianConnection conn,
		ReportDataSource dataSource)
	{
		// The plain connection must exist first, because secureConnection reads its schema and
		// sets its role.
		Connection result = super.getMondrianConnection(context, conn, dataSource);

		// Every MondrianConnection is expected to be a SecureMondrianConnection here; any other
		// type throws ClassCastException.
		SecureMondrianConnection secureMonConn = (SecureMondrianConnection)conn;

		secureConnection(context, secureMonConn, result);

		return result;
	}
	

	/**
	 * Create an OLAP (JPivot) model from an OLAP (olap4j) Connection...
	 * ... and install a MondrianModel listener that will help apply the access grant roles
	 */
	@Override
	public OlapModel createOlapModel(ExecutionContext context, OlapUnit olapUnit) {
		OlapModel model = super.createOlapModel(context, olapUnit);

		// Only a MondrianModel can report initialization, so other model types get no listener and
		// no grants from this path.
		if (model instanceof MondrianModel) {
			ModelInitializedListener l = new MyModelInitializedListener(model, olapUnit);
			((MondrianModel)model).addModelInitializedListener(l);
		}
		return model;
	} 
	
	/**
	 * Keeps the model and unit so the grant roles can be applied to the model's Mondrian
	 * connection once JPivot reports that the model is initialized. Decorators are unwrapped so
	 * the instanceof check in modelInitialized sees the underlying model. Null arguments are
	 * logged but still stored.
	 */
	class MyModelInitializedListener implements ModelInitializedListener {
		OlapModel model;
		OlapUnit unit;
		public MyModelInitializedListener(OlapModel m, OlapUnit u) {
			model = m;
			unit = u;
			if (m == null || u == null) {
				log.error("invalid model change listener arguments: (" +
				m + ", " +
				u +
				")");
			}
			// unwrap decorators down to the underlying model
			while (model instanceof OlapModelDecorator) {
				model = ((OlapModelDecorator)model).getDelegate();
				log.debug("OlapModel class: " + model.getClass());
			}
		}
		public void modelInitialized(ModelInitializedEvent e) {
			log.info("MODEL INITIALIZED EVENT: " + e);
			if (model instanceof MondrianModel) {
				MondrianModel m = (MondrianModel)model;
				// The event can come before the model has a connection; nothing is applied in that
				// case.
				if (m.getConnection() == null) {
					log.debug("This MondrianModel has no Connection, modelInitialized before getConnection() was called");
					return;
				}
				log.info("role is " + m.getConnection().getRole());
				// The unit's connection reference is resolved with a null context, and that null
				// also reaches secureConnection, which passes it to getRuntimeExecutionContext.
				SecureMondrianConnection secureMonConn =
					(SecureMondrianConnection)dereference(null, // context
														  unit.getOlapClientConnection()
														  );
				secureConnection(null, secureMonConn, m.getConnection());
			}
		}
	}

	@Override
	public OlapConnection getOlapConnection(ExecutionContext context, String resourceName) {
		// The resource is looked up first so that only MondrianConnection resources take the
		// securing path; anything else falls through to the superclass unchanged.
		if (useSecureConnection) {
			Resource res = getRepository().getResource(context, resourceName);
			if (res instanceof MondrianConnection) {
				return getOlapConnection(context, resourceName, (MondrianConnection)res);
			}
		} return super.getOlapConnection(context, resourceName);
	}

	private OlapConnection getOlapConnection(ExecutionContext context, String resourceName, MondrianConnection monConn) {
		OlapConnection oConn = super.getOlapConnection(context, resourceName);

		// The grants are set on the Mondrian connection under the olap4j connection, and the
		// olap4j connection itself is what the caller receives.
		mondrian.olap.Connection conn = getOlap4jMondrianConnectionFromOlapConnection(oConn);
		
		secureConnection(context, monConn, conn, true);
		return oConn;
	}
	
	@Override
	public Connection getOlap4jMondrianConnection(ExecutionContext context, String resourceName) {

		// apply the access grants every time a connection is obtained

		MondrianConnection monConn = (MondrianConnection)getRepository().getResource(context, resourceName);
		// Grants are applied on every call, so each connection handed out carries the current
		// user's roles.
		Connection conn = super.getOlap4jMondrianConnection(context, resourceName);
		secureConnection(context, monConn, conn, true);
		return conn;
	}

	Role secureConnection(ExecutionContext context, MondrianConnection monConn, Connection conn, boolean olap4jConnection) {
		SecureMondrianConnection secureMonConn = (SecureMondrianConnection)monConn; // all monCons are now SecureMondrianConnections

		return secureConnection(context, secureMonConn, conn, olap4jConnection);
	}

	@Override
	public Role secureConnection(ExecutionContext context, SecureMondrianConnection monConn, Connection conn) {
		return secureConnection(context,
								monConn,
								conn,
								false // this is a legacy Mondrian Connection, not JDBC-wrapped olap4j connection
								);
	}
	/**
	 * Returns the role set on the connection, or null when nothing was set: no logged-in user, no
	 * grant file, or no XML role matching the user. In each null case the connection's role stays
	 * as it was.
	 */
	public Role secureConnection(ExecutionContext context, SecureMondrianConnection monConn, Connection conn, boolean olap4jConnection) {

		MetadataUserDetails user = getCurrentUserDetails();
		
		// if there is no user logged in, we must be in a unit test: no security check for tests
		if (user == null) {
			log.warn("no user logged in!  this is only OK in a unit test environment");
			return null;
		}

		// The runtime context is what the grant file is read with, through dereference and
		// getFileResourceData.
		ExecutionContext runtimeContext = ExecutionContextImpl.getRuntimeExecutionContext(context);
		String xmlString = getXmlGrantDefinitions(runtimeContext, monConn);
		if (xmlString == null) {
			log.debug("no access definitions");
			return null;
		}
		if (log.isDebugEnabled()) {
			log.debug("grant definition");
			log.debug(xmlString);
		}

		// Matching is by role name only, against the names of the XML Role elements.
		Set userRoles = user.getRoles();

		MondrianDef.Role[] xmlRoles = selectApplicableRoles(userRoles, xmlString);
		if (xmlRoles.length == 0) {
			log.debug("no applicable Mondrian roles for this user.");
			return null;
		}
		if (log.isDebugEnabled()) {
			log.debug("# Mondrian roles found: " + xmlRoles.length);
		}
		// Cube, dimension, hierarchy and member names in the grants are resolved against this
		// schema.
		Schema schema = conn.getSchema();


		List<Role> mondrianRoles = new ArrayList<Role>(); // build a list so I can (optionally) merge them
		StringBuilder mergedRoleNames = new StringBuilder(); // for logging what roles we are applying
		// For a user whose roles match two XML roles, say A and B, this yields two Mondrian roles,
		// and the log text becomes "A, B, ". Roles that come back null are skipped.
		for (int i = 0; i < xmlRoles.length; i++) {
			Role aRole = produceRole(schema, xmlRoles[i]);
			if (aRole != null) {
				mondrianRoles.add(aRole);
				mergedRoleNames.append(xmlRoles[i].getName() + ", ");
			}
		}

		Role mergedRole = mergeRoles(mondrianRoles);

		// log the connection role before we set it
		if (log.isDebugEnabled()) {
			String s = olap4jConnectionRoleNamesPrint(conn);
			if (s.length() > 0) {
				log.debug("Before merge: " +
					" olap4j Connection roles " + conn.getClass().getName() + "-" +  conn.hashCode() + ":  " + s +
					".  Merged User-Schema roles: " + mergedRoleNames.toString());
			}
		}

		// A null merged role means no roles were built, so the existing role is left in place.
		if (mergedRole != null) conn.setRole(mergedRole);

		if (log.isDebugEnabled()) {
			String s = olap4jConnectionRoleNamesPrint(conn);
			if (s.length() > 0) {
				log.debug("AFter merge: " + conn.getClass().getName() + "-" +  conn.hashCode() + ":  " + s);
			}
		}

		return mergedRole;
	}


	private String olap4jConnectionRoleNamesPrint(Connection c) {

			// Only a connection that also implements OlapConnection can list role names; otherwise
			// the empty result makes the callers skip their debug message.
			if (! (c instanceof OlapConnection)) return "";
			OlapConnection oc = (OlapConnection)c;

			StringBuilder sb = new StringBuilder("Olap4j OlapConnection REgistered Roles: ");
			try {
				List<String> l = oc.getAvailableRoleNames();
				for (String n : l) {
					sb.append("'"+n+"', ");
				}
			} catch (OlapException oe) {
				log.error("OlapException in olap4jConnectionRoleNamesPrint ", oe);
				// An OlapException while listing roles becomes an unchecked exception; this method
				// is only called when debug logging is on.
				throw new RuntimeException("Exception occur during call olapConnection.getAvailableRoleNames");
			}
			return sb.toString();
		}


	/**
	* collapse a list of roles.
	*/
	private Role mergeRoles(List<Role> roles) {
		// Zero roles gives null and one role is returned as is, so RoleImpl.union only runs for
		// two or more.
		if (roles.size() == 0) return null;
		if (roles.size() == 1) return roles.get(0);
		
		return RoleImpl.union(roles);
	}


	/**
	 * get the XML grant policy definition
	 * @param	context
	 * @param	sconn: the resource of resource type SecureMondrianConnection.
	 * @return	the grant policy definition, as a String of XML text or null.
	 */	
	private String getXmlGrantDefinitions(ExecutionContext context, SecureMondrianConnection sconn) {

		if (sconn == null) {
			log.error("MONDRIAN CONNECTION IS NULL");
			return null;
		}

		// Only the first grant in the list is read; any later entries are not consulted.
		List grants = sconn.getAccessGrants();
		log.debug("num grants = " + (grants == null ? -1 : grants.size()));

		// A missing or empty grant list means the connection gets no access restrictions.
		if (grants == null || grants.size() == 0) {
			return null;
		}
		
		// The reference is resolved through the repository and must point to a file resource;
		// another resource type fails the cast.
		FileResource grant0 =
			(FileResource)dereference(context, (ResourceReference)grants.get(0)); // deref returns Resource ...
		// Decodes the file bytes as UTF-8.
		String grantXml = new String(getFileResourceData(context, grant0), Charset.forName("UTF-8"));
		if (log.isDebugEnabled()) {
			log.debug("grantXml =");
			log.debug(grantXml);
		}
		return grantXml;
	}


	/**
	 * choose which accessGrant roles, as listed in the grants definition xml, to apply.
	 * matching rolename and jsuser rolename*/
	private MondrianDef.Role[] selectApplicableRoles(Set userRoles, String xml) {
		List result = new ArrayList();
		try {
			Parser xmlParser = XOMUtil.createDefaultParser();
 			DOMWrapper def = xmlParser.parse(xml);

			// Each child element of the XML root is parsed as a Mondrian Role definition, so every
			// child must be a valid Role element.
			DOMWrapper[] children = def.getElementChildren();
			for (int i = 0; i < children.length; i++) {
				MondrianDef.Role roleDef = new MondrianDef.Role(children[i]); // throws XOMException
				Iterator it = userRoles.iterator();
				while (it.hasNext()) {
					com.brirenex.jasperserver.api.metadata.user.domain.Role userRole =
						(com.brirenex.jasperserver.api.metadata.user.domain.Role)it.next();
					// Exact, case-sensitive name comparison; a role definition is added once for
					// each user role whose name equals it.
					if (userRole.getRoleName().equals(roleDef.name)) {
						result.add(roleDef);
					}
				}
			}
		} catch (XOMException e) {
			log.error(xml, e);
			// A parse failure logs the full XML and stops securing the connection with a Mondrian
			// error instead of returning an empty role list.
			throw Util.newError("Error parsing Access grant");
		}

		return (MondrianDef.Role[])
				result.toArray(new MondrianDef.Role[result.size()]);
	}


	class AccessLoggingRole extends RoleImpl {
		private final Log log = LogFactory.getLog(AccessLoggingRole.class);
	}

	/**
	 * create a Mondrian Role object from the XML accessGrant definition.
	 */
	private Role produceRole(Schema schema, MondrianDef.Role xmlRole) {
		// Walks the grant tree from schema to cube to dimension and hierarchy to member, adding
		// one grant at each level to a single role.
		RoleImpl role = new AccessLoggingRole();
		for (int schemaGrantIndex = 0; schemaGrantIndex < xmlRole.schemaGrants.length; schemaGrantIndex++) {

			MondrianDef.SchemaGrant schemaGrant =
				xmlRole.schemaGrants[schemaGrantIndex];


			role.grant(schema, getAccess(schemaGrant.access, schemaAllowed)); // grant backpointer to Schema.
			for (int cubeGrantIndex = 0; cubeGrantIndex < schemaGrant.cubeGrants.length; cubeGrantIndex++) {
				MondrianDef.CubeGrant cubeGrant = schemaGrant.cubeGrants[cubeGrantIndex];
				// Lookup is told to fail when the cube is not found, so an unknown cube name stops
				// role creation.
				RolapCube cube = (RolapCube) schema.lookupCube(cubeGrant.cube, true);
				if (cube == null) {
					throw Util.newError("Unknown cube '" + cube + "'");
				}
				role.grant(cube, getAccess(cubeGrant.access, cubeAllowed)); //backpointer to Cube entry in Role.
				// The cube's schema reader resolves dimension, hierarchy, level and member names
				// in the scope of that cube.
				SchemaReader schemaReader = cube.getSchemaReader(null);
				for (
					int dimensionGrantIndex = 0;
					dimensionGrantIndex < cubeGrant.dimensionGrants.length;
					dimensionGrantIndex++)
				{
					MondrianDef.DimensionGrant dimensionGrant =
						cubeGrant.dimensionGrants[dimensionGrantIndex];
					// we need a get Dimension by unique name.  This is as close as we can get it.
					Dimension dimension = (Dimension)schemaReader.lookupCompound(cube, Util.parseIdentifier(dimensionGrant.dimension), true, Category.Dimension);

					// Dimension, hierarchy and level names are parsed with Util.parseIdentifier,
					// so they are given in bracketed form such as [Time].
					role.grant(dimension, getAccess(dimensionGrant.access, dimensionAllowed));
				}
				for (
					int hierarchyGrantIndex = 0;
					hierarchyGrantIndex < cubeGrant.hierarchyGrants.length;
					hierarchyGrantIndex++)
				{
					MondrianDef.HierarchyGrant hierarchyGrant = cubeGrant.hierarchyGrants[hierarchyGrantIndex];
					Hierarchy hierarchy = (Hierarchy)schemaReader.lookupCompound(cube, Util.parseIdentifier(hierarchyGrant.hierarchy), true, Category.Hierarchy);
					Access hierarchyAccess = getAccess(hierarchyGrant.access, hierarchyAllowed);
					Level topLevel = null;
					// topLevel, bottomLevel and member grants each need the hierarchy's access to
					// be CUSTOM; any other access value raises an error.
					if (hierarchyGrant.topLevel != null) {
						if (hierarchyAccess != Access.CUSTOM) {
							throw Util.newError("You may only specify 'topLevel' if access='custom'");
						}
						topLevel = (Level)schemaReader.lookupCompound(cube, Util.parseIdentifier(hierarchyGrant.topLevel), true, Category.Level);
					}
					Level bottomLevel = null;
					if (hierarchyGrant.bottomLevel != null) {
						if (hierarchyAccess != Access.CUSTOM) {
							throw Util.newError("You may only specify 'bottomLevel' if access='custom'");
						}

						bottomLevel = (Level)schemaReader.lookupCompound(cube, Util.parseIdentifier(hierarchyGrant.bottomLevel), true, Category.Level);
					}
					// A missing or blank rollupPolicy defaults to PARTIAL.
					Role.RollupPolicy rollupPolicy = getRollupPolicy(hierarchyGrant.rollupPolicy);
					role.grant(
						hierarchy,
						hierarchyAccess,
						topLevel,
						bottomLevel,
						rollupPolicy);
					for (
						int memberGrantIndex = 0;
						memberGrantIndex < hierarchyGrant.memberGrants.length;
						memberGrantIndex++)
					{
						MondrianDef.MemberGrant memberGrant =
							hierarchyGrant.memberGrants[memberGrantIndex];
						if (hierarchyAccess != Access.CUSTOM) {
							throw Util.newError("You may only specify <MemberGrant> if <Hierarchy> has access='custom'");
						}
						
						// check for user-defined wildcard strings
						if (log.isDebugEnabled()) log.debug("pre substitution memberGrant.member = " + memberGrant.member);
						
						// replace %{foo} with the user profile attribute of the same name
						String[] subs = null;
						try {
							// One member string can expand to several names, for example one per
							// value of a multi-valued attribute.
							subs = substituteMembers(memberGrant.member);
						} catch (UserProfileAttributeException attrEx) {

							// The tenant id and a slash come before the username only when the
							// tenant id is not blank, for example t1/joe; otherwise just the
							// username appears.
							throw Util.newError("Missing user profile attribute: " + attrEx.attributeName + 
									" for user: " + ((getCurrentUserDetails().getTenantId() != null && getCurrentUserDetails().getTenantId().trim().length() > 0) ? getCurrentUserDetails().getTenantId() + "/" : "") + getCurrentUserDetails().getUsername() + " related to role: " + xmlRole.name + " and substitution member: " + memberGrant.member);
						}
						for (int subIndex = 0; subIndex < subs.length; subIndex++) {
							// for each substituted member string, do what we used to do
							Member member =
								schemaReader.withLocus().getMemberByUniqueName(Util.parseIdentifier(subs[subIndex]), true);
						
							// Each member reached by substitution must still belong to the
							// hierarchy of its grant.
							if (member.getHierarchy() != hierarchy) {
								throw Util.newError(
									"Member '" + member + "' is not in hierarchy '" + hierarchy + "'");
							}
							if (log.isDebugEnabled()) log.debug("member: " + member + " access level: " + getAccess(
							memberGrant.access, memberAllowed));
							role.grant(member, getAccess(
								memberGrant.access, memberAllowed));
						}	
					}
				}
			}
		}
		// Sealed after all grants are added; any grant added after this point is refused.
		role.makeImmutable();
		return role;
	}
	
	private String[] substituteMembers(String member) {
		
		// All profile attributes of the current user are fetched once for each member grant and
		// used to fill the placeholders.
		List hierarchicalAttributes = profileAttributeService.getCurrentUserProfileAttributes(ExecutionContextImpl.getRuntimeExecutionContext(), null);
	
		List memberList = new ArrayList();
		memberList.add(member);
		List results = substituteMembersRecursive(memberList, hierarchicalAttributes);
	
		return (String[])results.toArray(new String[results.size()]);
	}
	
	/**
	 * Works on the first string in the list; if it has no %{ it is returned as is. Otherwise the
	 * first placeholder is replaced and the result is expanded again. For a member
	 * [Store].[%{Region}] with Region = "CA, WA" and delimiter ",", the result is [Store].[CA] and
	 * [Store].[WA]. A Region of "CA" gives [Store].[CA].
	 */
	private List substituteMembersRecursive(List members, List userAttrs) {
		
		String member = (String)members.get(0);
		int beginIndex = member.indexOf(WILDCARD_START);
		if (beginIndex == -1)
			return members;

		members.remove(0); //remove the current member
		
		// The end index is the first } in the string, and the variable name is the text between %{
		// and it.
		int endIndex = member.indexOf(WILDCARD_END);
		String varToReplace = member.substring(beginIndex + WILDCARD_START.length(), endIndex);
		if (log.isDebugEnabled()) log.debug("varToReplace = " + varToReplace);
		Iterator it = userAttrs.iterator();
		boolean foundAttributeForVar = false;
		while (it.hasNext()) {
			ProfileAttribute attr = (ProfileAttribute)it.next();
			if (varToReplace.equals(attr.getAttrName())) {
				foundAttributeForVar = true;
				// The check for a multi-value attribute is a plain-text search for the delimiter.
				if (attr.getAttrValue().indexOf(getAttributeDelimiter()) != -1) {
					// The delimiter is quoted so that String.split treats it as plain text, like the
					// indexOf check above.
					String[] attrValues = attr.getAttrValue().split(Pattern.quote(getAttributeDelimiter()));
					for (int i = 0 ; i < attrValues.length ; i++) {
						// Split values are trimmed, so " WA" becomes "WA"; the single-value branch
						// below inserts the value untrimmed.
						String newMember = member.substring(0, beginIndex) +  attrValues[i].trim() + member.substring(endIndex + WILDCARD_END.length());
						List single = new ArrayList();
						single.add(newMember);
						// Each expanded string goes through the recursion again, so further
						// placeholders in it are also replaced.
						members.addAll(substituteMembersRecursive(single, userAttrs));
						if (log.isDebugEnabled()) log.debug("new member[" + i + "] = " + newMember);
					}
					return members;
				} else {
					// The first element was already removed, so the replaced string is appended
					// and expanded again in the recursive call.
					member = member.substring(0, beginIndex) + attr.getAttrValue() + member.substring(endIndex + WILDCARD_END.length());
					if (log.isDebugEnabled()) log.debug("new member = " + member);
					members.add(member);
					return substituteMembersRecursive(members, userAttrs);
				}
			}
		}
		
		// A placeholder with no matching profile attribute is reported with its name, which
		// produceRole puts into its error message.
		if (!foundAttributeForVar)
			throw new UserProfileAttributeException(varToReplace);
			
		return members;
	} 
	
	/**
	 * Carries the name of the missing attribute so the caller can report which placeholder failed.
	 */
	private class UserProfileAttributeException extends IllegalArgumentException {
	
		String attributeName;
		
		UserProfileAttributeException(String attributeName) {
			super();
			this.attributeName = attributeName;
		}

		UserProfileAttributeException(String message, String attributeName) {
			super(message);
			this.attributeName = attributeName;
		}

		UserProfileAttributeException(Throwable cause, String attributeName) {
			super(cause);
			this.attributeName = attributeName;
		}

		UserProfileAttributeException(String message, Throwable cause, String attributeName) {
			super(message, cause);
			this.attributeName = attributeName;
		}
	}	

	private static final Set schemaAllowed = null;
	private static final Set cubeAllowed = null;
	private static final Set dimensionAllowed = null;
	private static final Set hierarchyAllowed = null;
	private static final Set memberAllowed = null;
		
	/**
	 * The access string is upper-cased and mapped by enum name, so "all" gives Access.ALL. The
	 * allowed set is not consulted, and an unknown name throws IllegalArgumentException.
	 */
	private Access getAccess(String s, Set allowed) {
		return Access.valueOf(s.toUpperCase());
	}
	private Role.RollupPolicy getRollupPolicy(String s) {
		Role.RollupPolicy rollupPolicy = Role.RollupPolicy.PARTIAL;
		if ((s != null) && (s.trim().length() > 0)) {
			// Upper-cased enum lookup, so "hidden" gives HIDDEN; an unknown name throws
			// IllegalArgumentException.
			rollupPolicy = Role.RollupPolicy.valueOf(s.toUpperCase());
		}
		return rollupPolicy;
	}

	/**
	 * With a transformer set, URIs are mapped through toInternalPath; without one they pass
	 * through unchanged.
	 */
	protected String transformUri(String uri) {
		if (getPathTransformer() != null) {
			return getPathTransformer().toInternalPath(uri);
		} else {
			return uri;
		}
	}

	/**
	 * Produce a Throwable stack dump and include the
	 * line number in each stack frame.
	 */

	public static String stackdump(String msg) {
		return stackdump(msg, 20);
	}
	/**
	 * Returns the message followed by one indented "class.method (file:line)" line for each stack
	 * frame, up to depth frames.
	 */
	public static String stackdump(String msg, int depth) {
		return new Trace(depth).print(msg);
	}

	static final class TraceLocation
	{
		private static final String QUESTION = "?";

		private String sourceFileName;
		private String elementClassName;
		private String methodName;
		private String lineNumber;


		TraceLocation(StackTraceElement traceElement)
		{
			elementClassName    = traceElement.getClassName();
			methodName          = traceElement.getMethodName();
			sourceFileName      = traceElement.getFileName();

			int line = traceElement.getLineNumber();
			// A line number of zero or below is shown as "?".
			lineNumber = line > 0 ? String.valueOf(line) : QUESTION;
		}

		public String print()
		{
			return elementClassName + "." + methodName + " (" + sourceFileName + ':' + lineNumber + ')';
		}
	} 


	static final class Trace
	{
		private final TraceLocation[] traceLocations;
		private int size;

		Trace(int depth)
		{
			// Frame 0 is this constructor and frame 1 is stackdump(msg, depth), so both are
			// dropped and recording starts at frame 2.
			StackTraceElement[] traceElements = new Exception().getStackTrace();

			size = traceElements.length-2;

			// With 30 frames and depth 20, size becomes 20 and frames 2 through 21 are kept; with
			// 10 frames, size stays at 8.
			if (depth < traceElements.length -2)
				size = depth;

			traceLocations = new TraceLocation[size];

			for ( int i = 2; i < size + 2; i++ )
			{
				traceLocations[i-2] = new TraceLocation(traceElements[i]);
			}
		}

		String print(String msg)
		{
			StringBuffer sb = new StringBuffer();
			sb.append(msg).append("\n");
			for ( int i = 0; i < size; i++ )
			{
				sb.append("  " + traceLocations[i].print()).append("\n");
			}
			return sb.toString();
		}
	}
	

}
