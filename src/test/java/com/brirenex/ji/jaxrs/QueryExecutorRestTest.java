package com.brirenex.ji.jaxrs;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.brirenex.ji.license.LicenseException;

import java.util.concurrent.ExecutionException;

import org.junit.Test;

/**
 * /queryExecutor/{uri} served by the program's Jersey application: with no valid licence, a domain query over the
 * sample domain, by GET ?q= or by POST body, is refused before it runs (the query work behind the check is tested in
 * 030, DomainServiceImplTest).
 */
public class QueryExecutorRestTest {

    private static final String QUERY = "<query><queryFields><queryField id=\"customer_country\"/></queryFields></query>";

    @Test
    public void domainQueriesOfTheSampleDomainAreRefusedWithoutALicence() throws Exception {
        InProcessRest.signInRootAdmin();
        assertRefused("GET", "queryExecutor/domains/SampleDomain?q=" + java.net.URLEncoder.encode(QUERY, "UTF-8"), null);
        assertRefused("POST", "queryExecutor/domains/SampleDomain", QUERY);
    }

    private static void assertRefused(String method, String path, String body) throws Exception {
        try {
            InProcessRest.call(method, path, body);
            fail(method + " domain query without a licence");
        } catch (ExecutionException refused) {
            assertTrue(String.valueOf(refused.getCause()), refused.getCause() instanceof LicenseException);
        }
    }
}
