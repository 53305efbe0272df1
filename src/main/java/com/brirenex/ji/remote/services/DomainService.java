package com.brirenex.ji.remote.services;

import com.brirenex.commons.semantic.metaapi.MetaData;
import com.brirenex.jasperserver.api.ErrorDescriptorException;
import com.brirenex.ji.license.LicenseException;

import java.util.Locale;
import java.util.Map;

/**
 * Run domain object metadata retrieval.
 *
 */
public interface DomainService {

    /**
     * Get domain object metadata
     *
     * @param uri JRS resource uri
     * @param locale
     * @return domain object metadata
     */
	MetaData getDomainMetaData(String uri, Locale locale) throws ErrorDescriptorException, LicenseException;

    /**
     * Run domain object query on the server.
     *
     * @param uri JRS resource uri
     * @param query
     * @param locale
     * @return query result
     */
    Map executeDomainQuery(String uri, String query, Locale locale) throws ErrorDescriptorException, LicenseException;
}
