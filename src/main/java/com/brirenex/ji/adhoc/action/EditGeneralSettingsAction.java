/*
 * Backs a Web Flow page for general settings. init puts the current jar-upload setting into
 * request scope for the view. saveSingleProperty takes a name and value from the request
 * parameters and stores the value under the name with "general." in front. It records the change
 * as an audit event and puts a JSON reply in request scope under "ajaxResponseModel". The three
 * audit helpers must run in the order create, add parameter, then close, because the later two
 * reach the event through its UPDATE_GENERAL_SETTINGS type.
 */
package com.brirenex.ji.adhoc.action;

import com.brirenex.jasperserver.api.common.properties.PropertiesManagementService;
import com.brirenex.jasperserver.api.logging.audit.context.AuditContext;
import com.brirenex.jasperserver.api.logging.audit.domain.AuditEvent;
import com.brirenex.jasperserver.api.logging.audit.domain.AuditEventType;
import com.brirenex.ji.adhoc.util.GeneralSettingsChanger;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.webflow.action.MultiAction;
import org.springframework.webflow.execution.Event;
import org.springframework.webflow.execution.RequestContext;

public class EditGeneralSettingsAction extends MultiAction {
	protected PropertiesManagementService propertiesManagementService;

	private AuditContext auditContext;

	@SuppressWarnings("unused")
	private static final Log log = LogFactory
			.getLog(EditGeneralSettingsAction.class);

	private static final String OPTION_NAME = "name";

	private static final String OPTION_VALUE = "value";

	/**
	 * The request-scope key comes from the enum's getValue() but the property lookup uses its
	 * toString(), so the view reads the setting under a key that may differ from the stored
	 * property name.
	 */
	public void init(RequestContext context) {
		context.getRequestScope().put(
				GeneralSettingsChanger.GeneralSettingsProperty.ALLOW_JAR_FILE_UPLOAD.getValue(),
				getPropertiesManagementService().getProperty(
						GeneralSettingsChanger.GeneralSettingsProperty.ALLOW_JAR_FILE_UPLOAD
								.toString()));
	}

	public Event saveSingleProperty(RequestContext context) throws Exception {
		log.info("Saving General Setting Property");
		String name = context.getRequestParameters().get(OPTION_NAME);
		String value = context.getRequestParameters().get(OPTION_VALUE);
		String res = "";

		// do update
		createAuditEvent();
		// The audit event is opened first so that this update falls inside it; a name of "foo" is
		// stored as "general.foo".
		getPropertiesManagementService().setProperty("general." + name, value);
		// The audit entry keeps the name as sent, without the "general." prefix.
		addParamToAuditEvent(name, value);
		closeAuditEvent();
		// The reply echoes the unprefixed name, and success() is returned once setProperty has
		// returned, since the value is never checked.
		res = "{\"result\":\"JAM_056_UPDATED\",\"optionName\":\"" + name
				+ "\"}";

		context.getRequestScope().put("ajaxResponseModel", res);
		return success();
	}

	/**
	 * Starts a new audit event of type UPDATE_GENERAL_SETTINGS inside the audit context callback.
	 */
	private void createAuditEvent() {
		auditContext.doInAuditContext(new AuditContext.AuditContextCallback() {
			public void execute() {
				auditContext
						.createAuditEvent(AuditEventType.UPDATE_GENERAL_SETTINGS
								.toString());
			}
		});
	}

	/**
	 * Attaches one name/value pair to the open UPDATE_GENERAL_SETTINGS event, which the audit
	 * context passes into the callback.
	 */
	private void addParamToAuditEvent(final String paramType,
			final Object value) {
		auditContext.doInAuditContext(
				AuditEventType.UPDATE_GENERAL_SETTINGS.toString(),
				new AuditContext.AuditContextCallbackWithEvent() {
					public void execute(AuditEvent auditEvent) {
						auditContext.addPropertyToAuditEvent(paramType, value,
								auditEvent);
					}
				});
	}

	/**
	 * Ends the sequence by closing the same event found by type, after its parameter has been
	 * added.
	 */
	private void closeAuditEvent() {
		auditContext.doInAuditContext(
				AuditEventType.UPDATE_GENERAL_SETTINGS.toString(),
				new AuditContext.AuditContextCallbackWithEvent() {
					public void execute(AuditEvent auditEvent) {
						auditContext.closeAuditEvent(auditEvent);

					}
				});
	}

	public PropertiesManagementService getPropertiesManagementService() {
		return propertiesManagementService;
	}

	public void setPropertiesManagementService(
			PropertiesManagementService propertiesManagementService) {
		this.propertiesManagementService = propertiesManagementService;
	}

	public AuditContext getAuditContext() {
		return auditContext;
	}

	public void setAuditContext(AuditContext auditContext) {
		this.auditContext = auditContext;
	}
}
