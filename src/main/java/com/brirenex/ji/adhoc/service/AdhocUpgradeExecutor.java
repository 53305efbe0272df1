package com.brirenex.ji.adhoc.service;

import com.brirenex.jasperserver.api.common.domain.ExecutionContext;
import com.brirenex.ji.adhoc.AdhocReportUnit;

import java.util.List;

/**
 * An empty list from upgrade means no dependency failed. convert reports by its return value
 * whether the topic unit should go.
 */
public interface AdhocUpgradeExecutor {

	/**
	 * Upgrade references existing in database
	 * @return list of dependency resource uris that failed to upgrade
	 */
	List<String> upgrade();


	/**
	 * Update dependencies connected to domain topic
	 * @param context execution context
	 * @param topicReport domain topic to use
	 * @return true if unit should be deleted
	 */
	boolean convert(ExecutionContext context, AdhocReportUnit topicReport);
}
