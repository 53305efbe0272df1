/*
 * Lets an administrator view and change the Ad Hoc designer settings stored in the properties
 * service under the adhoc. prefix. The init step copies seven settings into request scope for the
 * form. saveSingleProperty then validates and stores one name/value pair per AJAX request and
 * answers with a JSON result or error code. Each successful save is audited by three separate
 * calls that share one updateAdhocOptions event: open, add the changed setting, then close.
 */
package com.brirenex.ji.adhoc.action;

import com.brirenex.jasperserver.api.common.properties.PropertiesManagementService;
import com.brirenex.jasperserver.api.logging.audit.context.AuditContext;
import com.brirenex.jasperserver.api.logging.audit.domain.AuditEvent;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.json.JSONObject;
import org.springframework.webflow.action.MultiAction;
import org.springframework.webflow.execution.Event;
import org.springframework.webflow.execution.RequestContext;

public class EditDesignerOptionsAction extends MultiAction {
	 /**
	  * The prefix that turns a short option name into a stored property key, so maxResultSetRows
	  * is stored as adhoc.maxResultSetRows.
	  */
	 public static final String DESIGNER_KEY = "adhoc.";
     protected PropertiesManagementService propertiesManagementService;

     private AuditContext auditContext;

     private static final Log log = LogFactory.getLog( EditDesignerOptionsAction.class );
     private static final String OPTION_NAME = "name";
     private static final String OPTION_VALUE = "value";

     /**
      * Two request attribute names differ from their property names: domainStrategyEnabled reads
      * adhoc.domainDataStrategy and sqlStrategyEnabled reads adhoc.sqlQueryDataStrategy.
      */
     public void init( RequestContext context ) {
    	 context.getRequestScope().put("canViewQuery", getPropertiesManagementService().getProperty( DESIGNER_KEY + "canViewQuery" ));
    	 context.getRequestScope().put("maxAvailableValues", getPropertiesManagementService().getProperty( DESIGNER_KEY + "maxAvailableValues" ));
    	 context.getRequestScope().put("maxResultSetRows", getPropertiesManagementService().getProperty( DESIGNER_KEY + "maxResultSetRows" ));
    	 context.getRequestScope().put("maxExecutionTimeSec", getPropertiesManagementService().getProperty( DESIGNER_KEY + "maxExecutionTimeSec" ));
    	 context.getRequestScope().put("domainStrategyEnabled", getPropertiesManagementService().getProperty( DESIGNER_KEY + "domainDataStrategy" ));
    	 context.getRequestScope().put("sqlStrategyEnabled", getPropertiesManagementService().getProperty( DESIGNER_KEY + "sqlQueryDataStrategy" ));
    	 context.getRequestScope().put("displayNullAsZeroForAggregateValue", getPropertiesManagementService().getProperty( DESIGNER_KEY + "displayNullAsZeroForAggregateValue" ));
     }

     /**
      * The name parameter must be present, because validate calls equals on it. The response
      * always echoes optionName so the page can tell which field the result belongs to.
      */
     public Event saveSingleProperty(RequestContext context) throws Exception {
           log.info("Saving Designer Property");

           String name = context.getRequestParameters().get(OPTION_NAME);
           String value = context.getRequestParameters().get(OPTION_VALUE);

           String res = "";
           JSONObject json = new JSONObject();
           String error = validate( name, value );
           if( error == null ){
        	   // The audit event is opened before the property is written, and the changed name
        	   // and value are added to it before it is closed.
        	   createAuditEvent();
        	   getPropertiesManagementService().setProperty( DESIGNER_KEY + name, value );
        	   addParamToAuditEvent( name, value );
        	   closeAuditEvent();
        	   json.put("result", "JAM_056_UPDATED");
        	   json.put("optionName", name);
           }else{
        	   json.put("error", error);
        	   json.put("optionName", name);
           }
           res = json.toString();

           context.getRequestScope().put("ajaxResponseModel", res);
           return success();
     }

	/**
	 * Only the three numeric limits are checked, and each must parse as an Integer of at least 1.
	 * For example "0" gives JAM_049_ONE_OR_GREATER, while "abc", "1.5" or a missing value fails to
	 * parse and gives JAM_019_WHOLE_NUMBER_ERROR. Any other option name passes with any value.
	 */
	private String validate( String option, String value ){
		 if( option.equals( "maxAvailableValues" ) ||  option.equals( "maxResultSetRows" ) || option.equals( "maxExecutionTimeSec" ) ){
       	   try{
       		   Integer test = new Integer( value );
       		   if( test < 1 ){
       			   return "JAM_049_ONE_OR_GREATER";
       		   }
       	   }catch( Exception e ){
       		   log.debug( option + " invalid input");
       		   return "JAM_019_WHOLE_NUMBER_ERROR";
       	   }

       	   return null;
         }
		 return null;
	}

    /**
     * Opens an updateAdhocOptions event, which the later calls find again by that type name.
     */
    private void createAuditEvent() {
            auditContext.doInAuditContext(new AuditContext.AuditContextCallback() {
                    public void execute() {

                    	auditContext.createAuditEvent( "updateAdhocOptions" );
                    }
            });
    }

    /**
     * Attaches the option name as the property key and its new value to the open
     * updateAdhocOptions event.
     */
    private void addParamToAuditEvent(final String paramType, final Object value) {

            auditContext.doInAuditContext("updateAdhocOptions", new AuditContext.AuditContextCallbackWithEvent() {
                    public void execute(AuditEvent auditEvent) {
                            auditContext.addPropertyToAuditEvent(paramType, value, auditEvent);
                    }
            });
    }

    /**
     * Closes the updateAdhocOptions event, and so must come after createAuditEvent and
     * addParamToAuditEvent.
     */
    private void closeAuditEvent() {
            auditContext.doInAuditContext("updateAdhocOptions", new AuditContext.AuditContextCallbackWithEvent() {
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
