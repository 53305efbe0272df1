package com.brirenex.ji.jrio.common;

/**
 * Votes on whether a report run goes to JRIO. A voter returns true to send the run there, false to keep it out,
 * and null when it has no opinion.
 */
public interface JRIOExecutionVoter
{
    Boolean runInJRIO(ReportRun reportRun);
}
