/*
 * Decides whether a repository resource may be deleted or a folder may receive new resources by
 * testing URIs against two configurable sets of regular expressions. Both setters must be called
 * before use.
 */
package com.brirenex.ji.ws.axis2.repository;

import com.brirenex.jasperserver.ws.axis2.ResourceActionResolver;

import java.util.Set;

public class RepositoryResourceActionResolver implements ResourceActionResolver {

    private Set<String> notDeletableResources;
    private Set<String> notWritableFolders;

    public void setNotDeletableResources(Set<String> notDeletableResources) {
        this.notDeletableResources = notDeletableResources;
    }

    public void setNotWritableFolders(Set<String> notWritableFolders) {
        this.notWritableFolders = notWritableFolders;
    }

    /**
     * String.matches needs the whole URI to match a pattern. Any match denies deletion, and an
     * empty set allows everything.
     */
    public boolean isResourceDeletable(String resourceUri) {
        for(String pattern: notDeletableResources) {
            if(resourceUri.matches(pattern))
                return false;
        }

        return true;
    }

    /**
     * Same rule as isResourceDeletable, applied to the destination folder and the not-writable
     * patterns.
     */
    public boolean canCreateResource(String destinationFolder) {
        for(String pattern: notWritableFolders) {
            if(destinationFolder.matches(pattern))
                return false;
        }

        return true;
    }
}
