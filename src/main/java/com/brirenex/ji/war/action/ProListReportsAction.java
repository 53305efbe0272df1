/*
 * Lists report units and report options from the repository for a web flow, then drops entries
 * whose resource type is the data definer unit class name. loadReports runs one repository query
 * with two fixed filter criteria and passes the resulting list through that filter. The filter
 * keeps the surviving entries in their original order.
 */
package com.brirenex.ji.war.action;

import com.brirenex.jasperserver.api.common.util.StaticExecutionContextProvider;
import com.brirenex.jasperserver.api.metadata.common.domain.client.ResourceLookupImpl;
import com.brirenex.jasperserver.api.metadata.jasperreports.domain.ReportUnit;
import com.brirenex.jasperserver.api.metadata.view.domain.FilterCriteria;
import com.brirenex.jasperserver.api.metadata.view.domain.FilterElement;
import com.brirenex.jasperserver.war.action.ListReportsAction;
import com.brirenex.ji.report.options.metadata.ReportOptions;

import java.util.ArrayList;
import java.util.List;

import org.springframework.webflow.execution.RequestContext;

public class ProListReportsAction extends ListReportsAction {
    protected static final String PARENT_URI = "parent.URI";
    protected static final String ADHOC_TOPICS_FOLDER = "/adhoc/topics";
	protected static final String DATA_DEFINER_UNIT = "com.brirenex.commons.semantic.DataDefinerUnit";
    /**
     * A parent-folder filter on /adhoc/topics, used negated below so that report units stored
     * directly in that folder are left out.
     */
    protected static final FilterElement adhocTopicsFolderFiltertElement = FilterCriteria.createParentFolderFilter(ADHOC_TOPICS_FOLDER);
	
	protected static final FilterCriteria reportUnitsFilterCriteria = FilterCriteria.createFilter(ReportUnit.class);
	static {
		reportUnitsFilterCriteria.addNegatedFilterElement(adhocTopicsFolderFiltertElement);
	}
    
	protected static final FilterCriteria reportOptionsFilterCriteria = FilterCriteria.createFilter(ReportOptions.class);
	
	/**
	 * Both criteria go to a single loadResourcesList call, so one list holds both resource kinds.
	 */
	protected static final FilterCriteria[] REPORTS_CRITERIA = new FilterCriteria[]{reportUnitsFilterCriteria,reportOptionsFilterCriteria};
	
    protected List loadReports(RequestContext context) {
    	List reports = getRepository().loadResourcesList(
                StaticExecutionContextProvider.getExecutionContext(),
                REPORTS_CRITERIA);
    	return filterOutDataDefinerUnits(reports);
    }
    
    // drops Domain data definer units from the listed reports
    private List filterOutDataDefinerUnits(List reports) {
		List result = new ArrayList();
		if(result != null) {
			for(int i=0; i < reports.size();i++) {
				ResourceLookupImpl report = (ResourceLookupImpl)reports.get(i);
				// Compares the exact type name string; report options and other report units pass
				// through.
				if(!report.getResourceType().equals(DATA_DEFINER_UNIT)) {
					result.add(report);
				}
			}
		}
		return result;
    }
}
