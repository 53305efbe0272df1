package com.brirenex.ji.adhoc.hibernate;

import com.brirenex.ji.adhoc.AdhocCrosstabGroup;

/**
 * Class used to persist cross tab report groups into the repository
 */
public class RepoAdhocCrosstabGroup extends AdhocCrosstabGroup
{
    public RepoAdhocCrosstabGroup() {}

    /**
     * Builds the repository-side group from a client group through the superclass constructor.
     */
    public RepoAdhocCrosstabGroup(AdhocCrosstabGroup group) {
        super(group);
    }
}
