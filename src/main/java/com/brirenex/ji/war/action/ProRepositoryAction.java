/*
 * Adds ReportOptions to the resource types the repository action works with. The static block
 * copies the inherited RESOURCE_TYPES into an array one slot longer and puts ReportOptions.class
 * last, and getResourceTypes returns that array.
 */
package com.brirenex.ji.war.action;

import com.brirenex.jasperserver.war.action.RepositoryAction;
import com.brirenex.ji.report.options.metadata.ReportOptions;

public class ProRepositoryAction extends RepositoryAction {

    protected static final Class[] PRO_RESOURCE_TYPES;
    static {
        PRO_RESOURCE_TYPES = new Class[RESOURCE_TYPES.length+1];
        System.arraycopy(RESOURCE_TYPES, 0, PRO_RESOURCE_TYPES, 0, RESOURCE_TYPES.length);
        PRO_RESOURCE_TYPES[RESOURCE_TYPES.length] = ReportOptions.class;
    }
    
    protected Class[] getResourceTypes() {
        return PRO_RESOURCE_TYPES;
    }
 
}
