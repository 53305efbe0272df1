/*
 * Finds the Mondrian connection behind an XMLA request by loading the repository's XMLA
 * definitions, testing each catalog against the request's data source string, and dereferencing
 * the matched definition's connection through the OLAP connection service. matchesCatalog does the
 * string test, while lookupXmlaConnection records the schema as used and throws when nothing
 * matches.
 */
package com.brirenex.ji.ja.security.service;

import com.brirenex.jasperserver.api.common.domain.ExecutionContext;
import com.brirenex.jasperserver.api.metadata.common.domain.ResourceLookup;
import com.brirenex.jasperserver.api.metadata.common.service.RepositoryService;
import com.brirenex.jasperserver.api.metadata.olap.domain.MondrianConnection;
import com.brirenex.jasperserver.api.metadata.olap.domain.MondrianXMLADefinition;
import com.brirenex.jasperserver.api.metadata.view.domain.FilterCriteria;
import com.brirenex.jasperserver.war.xmla.XmlaContentFinderImpl;

import java.util.Iterator;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class MTXmlaContentFinderImpl extends XmlaContentFinderImpl {

    private static final Log log = LogFactory.getLog(MTXmlaContentFinderImpl.class);


	/**
	 * Scans every XMLA definition in repository order. The first one whose catalog appears as
	 * "DataSource=<catalog>" in dataSourceInfo wins. For example, "DataSource=Sales" picks the
	 * definition with catalog Sales.
	 */
	public MondrianConnection lookupXmlaConnection(ExecutionContext context, String dataSourceInfo) {
		MondrianConnection result = null;
        RepositoryService rep = getRepository();
        FilterCriteria f = FilterCriteria.createFilter(MondrianXMLADefinition.class);
        List lookups = rep.loadResourcesList(context, f);
        if (lookups == null || lookups.size() == 0) {
            log.error("No XMLA Definitions");
        } else {
            Iterator it = lookups.iterator();
            while (it.hasNext()) {
                String resourceUri = ((ResourceLookup)it.next()).getURIString();
                // The list holds only lookups, so each full definition is fetched by URI before
                // its catalog can be read.
                MondrianXMLADefinition xmlaDef = (MondrianXMLADefinition)rep.getResource(context, resourceUri);
                if (dataSourceInfo != null && matchesCatalog(dataSourceInfo, xmlaDef.getCatalog())) {
                    // The definition may hold a reference rather than a loaded connection, so it
                    // is dereferenced before being returned.
                    result = (MondrianConnection)getOlapConnectionService().dereference(context, xmlaDef.getMondrianConnection());
                    log.debug("Connection Found for catalog: " + xmlaDef.getCatalog());
                    // Records the schema as in use, with no execution context.
                    getOlapManagementService().notifySchemaUse(null, result);
                    break;
                }
            }
        }

		// Throws rather than returning null. This also covers a null dataSourceInfo and a
		// repository with no definitions.
		if (result == null){
			log.error("Mondrian XMLA Definition not found for name: " + dataSourceInfo);
			throw new RuntimeException("Mondrian XMLA Definition not found for name: " + dataSourceInfo);
		}

		return result;
	}

	/**
	 * Matches only when the key ends at a ";" or is followed by nothing but whitespace. For
	 * catalog Sales, "DataSource=Sales; Format=x" and "DataSource=Sales " match, while
	 * "DataSource=SalesEU" does not because "E" follows the key.
	 */
	private static boolean matchesCatalog(String dataSourceInfo, String catalog) {
		String key = "DataSource=" + catalog;
		int i = dataSourceInfo.indexOf(key);
		while (i >= 0) {
			int end = i + key.length();
			if (dataSourceInfo.startsWith(";", end) || dataSourceInfo.substring(end).trim().length() == 0) {
				return true;
			}
			// Searching again from one past the last hit lets a later, properly ended occurrence
			// still match after an earlier hit that was only a prefix.
			i = dataSourceInfo.indexOf(key, i + 1);
		}
		return false;
	}

}
