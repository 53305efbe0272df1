/*
 * Maps the mode of an Adhoc data view's state to one of two configured votes, and abstains with
 * null for runs whose data source is not an AdhocDataView. The mode set and both votes are
 * injected through setters and must be in place before runInJRIO is called; either vote may itself
 * be null, which also means no vote.
 */
package com.brirenex.ji.adhoc.report;

import com.brirenex.jasperserver.api.metadata.common.domain.Resource;
import com.brirenex.ji.adhoc.AdhocDataView;
import com.brirenex.ji.jrio.common.JRIOExecutionVoter;
import com.brirenex.ji.jrio.common.ReportRun;

import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * JRIOExecutionVoter for Adhoc based on the mode of the Adhoc state: reports whose mode is in the configured set
 * get the included vote, all other Adhoc reports get the not-included vote.
 */
public class AdhocTypeJRIOExecutionVoter implements JRIOExecutionVoter
{
    private static final Log log = LogFactory.getLog(AdhocTypeJRIOExecutionVoter.class);
    
    /**
     * Must be non-null for any Adhoc run, since runInJRIO calls contains on it without a check.
     */
    private Set<String> adhocTypes;
    private Boolean includedVote;
    private Boolean notIncludedVote;

    @Override
    public Boolean runInJRIO(ReportRun reportRun)
    {
        Resource dataSource = reportRun.getDataSource();
        if (dataSource instanceof AdhocDataView)
        {
            AdhocDataView view = (AdhocDataView)dataSource;
            String adhocType = view.getAdhocState().getMode();
            // With adhocTypes {"crosstab"}, mode "crosstab" picks includedVote and mode "table"
            // picks notIncludedVote.
            boolean included = adhocTypes.contains(adhocType);
            Boolean vote = included ? includedVote : notIncludedVote;
            // The guard skips building the message string when debug logging is off.
            if(log.isDebugEnabled()){
                log.debug("voting " + vote + " for report " + reportRun.getReportUnitURI() + " with Adhoc type " + adhocType );
            }
            return vote;
        }
        else
        {
            return null;
        }
    }

	public Set<String> getAdhocTypes() {
		return adhocTypes;
	}

	public void setAdhocTypes(Set<String> adhocTypes) {
		this.adhocTypes = adhocTypes;
	}

    public Boolean getIncludedVote()
    {
        return includedVote;
    }

    public void setIncludedVote(Boolean includedVote)
    {
        this.includedVote = includedVote;
    }

    public Boolean getNotIncludedVote()
    {
        return notIncludedVote;
    }

    public void setNotIncludedVote(Boolean notIncludedVote)
    {
        this.notIncludedVote = notIncludedVote;
    }
    
}
