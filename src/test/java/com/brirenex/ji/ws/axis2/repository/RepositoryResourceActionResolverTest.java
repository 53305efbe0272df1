/*
 * Configures the resolver with sets of patterns through its two setters and checks its yes-or-no
 * answers for sample URIs, covering whole-URI matching and the case with no patterns.
 */
package com.brirenex.ji.ws.axis2.repository;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;

import org.junit.Test;

/**
 * The repository web service's rules: resources that may not be deleted and folders that may not be written, each a
 * regular expression over the whole URI.
 */
public class RepositoryResourceActionResolverTest {

    private static RepositoryResourceActionResolver resolver(String[] notDeletable, String[] notWritable) {
        RepositoryResourceActionResolver resolver = new RepositoryResourceActionResolver();
        // The patterns are handed over as sets, so duplicates collapse and their order carries no
        // meaning.
        resolver.setNotDeletableResources(new HashSet<String>(Arrays.asList(notDeletable)));
        resolver.setNotWritableFolders(new HashSet<String>(Arrays.asList(notWritable)));
        return resolver;
    }

    @Test
    public void aResourceMatchingAPatternMayNotBeDeleted() {
        RepositoryResourceActionResolver resolver = resolver(
                new String[] {"/public", "/organizations/[^/]+"}, new String[0]);

        assertFalse(resolver.isResourceDeletable("/public"));
        assertFalse(resolver.isResourceDeletable("/organizations/acme"));
        // The whole URI must match: what lies below a protected resource may be deleted.
        assertTrue(resolver.isResourceDeletable("/public/sales"));
        assertTrue(resolver.isResourceDeletable("/organizations/acme/reports"));
    }

    @Test
    public void aFolderMatchingAPatternMayNotBeWritten() {
        // '/' blocks only the root itself, while '/themes(/.*)?' blocks /themes and everything
        // below it but not /themesOld, because a pattern has to match the whole URI.
        RepositoryResourceActionResolver resolver = resolver(new String[0], new String[] {"/", "/themes(/.*)?"});

        assertFalse(resolver.canCreateResource("/"));
        assertFalse(resolver.canCreateResource("/themes/default"));
        // /public matches neither pattern, so creating there is allowed.
        assertTrue(resolver.canCreateResource("/public"));
        assertTrue(resolver.canCreateResource("/themesOld"));
    }

    @Test
    public void withNoPatternsEverythingIsAllowed() {
        // Both sets are given explicitly and empty; with nothing to match, every deletion and
        // every creation is allowed.
        RepositoryResourceActionResolver resolver = new RepositoryResourceActionResolver();
        resolver.setNotDeletableResources(Collections.<String>emptySet());
        resolver.setNotWritableFolders(Collections.<String>emptySet());

        assertTrue(resolver.isResourceDeletable("/public"));
        assertTrue(resolver.canCreateResource("/"));
    }
}
