package com.brirenex.ji.jaxrs;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.brirenex.ji.license.LicenseException;

import java.util.concurrent.ExecutionException;

import org.junit.Test;

/**
 * /domains/{domainUri}/metadata served by the program's Jersey application: with no valid licence, the domain
 * service refuses before it reads the domain (in the server, the licence filter answers first; the work behind
 * the check is tested in 030).
 */
public class DomainsRestTest {

    @Test
    public void metadataOfTheSampleDomainIsRefusedWithoutALicence() throws Exception {
        try {
            InProcessRest.call("GET", "domains/domains/SampleDomain/metadata");
            fail("domain metadata without a licence");
        } catch (ExecutionException refused) {
            assertTrue(String.valueOf(refused.getCause()), refused.getCause() instanceof LicenseException);
        }
    }
}
