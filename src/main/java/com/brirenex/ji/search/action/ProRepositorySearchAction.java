/*
 * Repository search action that can leave the inherited search for its own paged search, and that
 * turns report option hits into their parent reports. getResults drives the flow. doGetResults
 * pulls raw batches and moves the paging State forward. processReportOptions removes duplicates
 * using the state's served-URI set. The same State therefore has to pass through every call of one
 * search. Only one place in the code shown writes methodOverride, and it sets it to true.
 */
package com.brirenex.ji.search.action;

import com.brirenex.jasperserver.api.common.domain.ExecutionContext;
import com.brirenex.jasperserver.api.logging.context.LoggableEvent;
import com.brirenex.jasperserver.api.logging.context.LoggingContextProvider;
import com.brirenex.jasperserver.api.metadata.common.domain.ResourceLookup;
import com.brirenex.jasperserver.api.metadata.jasperreports.domain.ReportUnit;
import com.brirenex.jasperserver.api.search.SearchFilter;
import com.brirenex.jasperserver.search.action.RepositorySearchAction;
import com.brirenex.jasperserver.search.common.RepositorySearchConfiguration;
import com.brirenex.jasperserver.search.common.ResourceDetails;
import com.brirenex.jasperserver.search.filter.TextFilter;
import com.brirenex.jasperserver.search.state.State;
import com.brirenex.ji.license.LicenseManager;
import com.brirenex.ji.report.options.metadata.ReportOptionsLookup;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Resource;

import org.springframework.dao.InvalidDataAccessResourceUsageException;
import org.springframework.webflow.execution.RequestContext;

public class ProRepositorySearchAction extends RepositorySearchAction {

    /**
     * Injected by bean name and read only by isAnalysisFeatureSupported.
     */
    @Resource(name = "licenseManager")
    private LicenseManager licenseManager;

    /**
     * Its event context is copied before report-option processing and restored after it.
     */
    @Resource(name = "concreteLoggingContextProvider")
    private LoggingContextProvider loggingContextProvider;

    protected Boolean isAnalysisFeatureSupported() {
        return licenseManager.isAnalysisFeatureSupported();
    }

    @Override
    protected List<ResourceDetails> getResults(RequestContext context,
            ExecutionContext executionContext, State state,
            List<SearchFilter> filters) {
        // The inherited search may throw InvalidDataAccessResourceUsageException. The first such
        // error sets methodOverride, and the recursive call then takes the custom path below.
        // Since the flag is now set, the recursion runs only once.
        if (!methodOverride) {
            try {
                return super.getResults(context, executionContext, state, filters);
            } catch (InvalidDataAccessResourceUsageException e) {
                methodOverride = true;
                return getResults(context, executionContext, state, filters);
            }
        }
        int count = 1;
        List<SearchFilter> safeFilters = new ArrayList<SearchFilter>(filters.size());
        for (SearchFilter filter : filters) {
            // Each TextFilter in the request is replaced by the textFilter instance. All other
            // filters, and the order of the list, stay as they were.
            safeFilters.add(filter instanceof TextFilter ? textFilter : filter);
        }
        filters = safeFilters;
        executionContext.getAttributes().add("forceRepoResource");
        List<com.brirenex.jasperserver.api.metadata.common.domain.Resource> results =
                doGetResults(context, executionContext, state, filters, count);
        List<com.brirenex.jasperserver.api.metadata.common.domain.Resource> processedResults =
                processReportOptions(results, state);
        // Loads again while fewer than 80% of the first batch survive processing and unread
        // results remain. For example, a first batch of 10 that shrinks to 7 gives 8 > 7, so count
        // becomes 2 and a batch twice as large is loaded. results is not reassigned here, so the
        // threshold always comes from the first batch. Each pass moves the result index forward in
        // doGetResults, which bounds the loop.
        while ( (results.size() * 0.8 > processedResults.size()) && state.getResultIndex() < state.getResultsCount() ) {
            ++count;
            processedResults.addAll(processReportOptions(
                    doGetResults(context, executionContext, state, filters, count), state));
        }
        List<ResourceDetails> details = new ArrayList<ResourceDetails>(processedResults.size());
        for ( com.brirenex.jasperserver.api.metadata.common.domain.Resource resource : processedResults) {
            details.add(resourceService.getResourceDetails(resource));
        }
        return details;
    }

    /**
     * Loads at least one batch. It keeps loading until a page's worth of items is held or the
     * state's index reaches its count. Each round asks the load strategy for a batch size based on
     * the items already held and multiplies it by count. It then moves the result index forward by
     * that amount, however many accessible results came back.
     */
    private List<com.brirenex.jasperserver.api.metadata.common.domain.Resource> doGetResults(
            RequestContext context, ExecutionContext executionContext,
            State state, List<SearchFilter> filters, int count) {
        RepositorySearchConfiguration repositorySearchConfiguration = getConfiguration(context);
        int itemsPerPage = repositorySearchConfiguration.getItemsPerPage();
        List<com.brirenex.jasperserver.api.metadata.common.domain.Resource> results =
                new ArrayList<com.brirenex.jasperserver.api.metadata.common.domain.Resource>(itemsPerPage * 2);
        do {
            int itemsToLoad = resourceLoadStrategy.getItemsToLoadCount(itemsPerPage, results.size()) * count;
            List<ResourceLookup> accessibleResults = performSearch(context, executionContext, state, filters, itemsToLoad);
            results.addAll(accessibleResults);
            state.updateResultState(state.getResultIndex() + itemsToLoad, state.getResultsCount());
        } while (results.size() < itemsPerPage && state.getResultIndex() < state.getResultsCount());
        return results;
    }

    /**
     * Maps a ReportOptionsLookup to the ReportUnit at its report URI and drops any URI already in
     * the state's served set. A report reached through several options, or also found directly,
     * therefore appears once per search. The event list is copied first. After the loop the
     * context is cleared and refilled from that copy, so events logged during the repository
     * lookups are not kept.
     */
    private List<com.brirenex.jasperserver.api.metadata.common.domain.Resource> processReportOptions(
            List<com.brirenex.jasperserver.api.metadata.common.domain.Resource> results, State state) {
        List<LoggableEvent> events = new ArrayList<LoggableEvent>(loggingContextProvider.getContext().getAllEvents());
        List<com.brirenex.jasperserver.api.metadata.common.domain.Resource> processedResults =
                new ArrayList<com.brirenex.jasperserver.api.metadata.common.domain.Resource>(results.size());
        for (com.brirenex.jasperserver.api.metadata.common.domain.Resource details : results) {
            if (details instanceof ReportOptionsLookup) {
                ReportOptionsLookup option = (ReportOptionsLookup) details;
                if (!state.getServedUri().contains(option.getReportURI())) {
                    // Looked up with a null execution context. The cast expects the report URI to
                    // name a ReportUnit.
                    ReportUnit report = (ReportUnit) repository.getResource(null, option.getReportURI());
                    processedResults.add(report);
                    state.getServedUri().add(report.getURIString());
                }
            } else if (!state.getServedUri().contains(details.getURIString())){
                processedResults.add(details);
                state.getServedUri().add(details.getURIString());
            }
        }
        loggingContextProvider.getContext().clearAllEvents();
        for (LoggableEvent event : events) {
            loggingContextProvider.getContext().logEvent(event);
        }

        return processedResults;
    }
}
