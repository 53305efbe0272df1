/*
 * Serves domain metadata and domain query results for a repository URI. Each public method checks
 * the licence first and then calls a package-level worker. The worker loads the resource through
 * getDomain and sets the thread's Spring locale to the request locale, restoring the previous
 * LocaleContext in a finally block. The query path parses the query XML against the domain schema,
 * resolves and limits a data set, and reads every row into a column-keyed map. In the query path,
 * any failure that is not an ErrorDescriptorException is logged and wrapped in RemoteException.
 */
package com.brirenex.ji.remote.services.impl;

import com.brirenex.commons.dataset.DataSetException;
import com.brirenex.commons.dataset.DataSetIterator;
import com.brirenex.commons.datarator.ColumnInfo;
import com.brirenex.commons.semantic.DataSourceResolver;
import com.brirenex.commons.semantic.Query;
import com.brirenex.commons.semantic.datasource.SemanticLayerDataSource;
import com.brirenex.commons.semantic.datasource.SemanticLayerDataSourceService;
import com.brirenex.commons.semantic.datasource.SemanticLayerFactory;
import com.brirenex.commons.semantic.dsimpl.AbstractSemanticLayerDataSet;
import com.brirenex.commons.semantic.impl.SchemaImpl;
import com.brirenex.commons.semantic.metaapi.MetaData;
import com.brirenex.commons.semantic.metaapi.MetaDataDataSourceNotSupportedException;
import com.brirenex.commons.semantic.metaapi.MetaDataFactoryFactory;
import com.brirenex.jasperserver.api.ErrorDescriptorException;
import com.brirenex.jasperserver.api.common.domain.ExecutionContext;
import com.brirenex.jasperserver.api.common.domain.impl.ExecutionContextImpl;
import com.brirenex.jasperserver.api.metadata.common.domain.Resource;
import com.brirenex.jasperserver.api.metadata.common.service.RepositoryService;
import com.brirenex.jasperserver.remote.exception.IllegalParameterValueException;
import com.brirenex.jasperserver.remote.exception.RemoteException;
import com.brirenex.jasperserver.remote.exception.ResourceNotFoundException;
import com.brirenex.ji.license.LicenseCheckStatus;
import com.brirenex.ji.license.LicenseException;
import com.brirenex.ji.license.LicenseManager;
import com.brirenex.ji.remote.services.DomainService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.context.MessageSource;
import org.springframework.context.i18n.LocaleContext;
import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.stereotype.Service;

/**
 * Domain metadata and domain queries for the REST and SOAP domain services. Both calls refuse to
 * run unless the licence is accepted and covers domains.
 */
@Service("domainServicesService")
public class DomainServiceImpl implements DomainService {
    private static final Log log = LogFactory.getLog(DomainServiceImpl.class);

    @javax.annotation.Resource(name = "concreteRepository")
    private RepositoryService repository;

    @javax.annotation.Resource
    private SemanticLayerFactory semanticLayerFactory;

    @javax.annotation.Resource
    private MetaDataFactoryFactory metaDataFactoryFactory;

    /**
     * Used only to build the localized message for the unlicensed-domains error.
     */
    @javax.annotation.Resource
    private MessageSource messageSource;

    /**
     * Labels of the metadata are resolved from the domain bundles in the given locale.
     */
    @Override
    public MetaData getDomainMetaData(String uri, Locale locale) throws ErrorDescriptorException, LicenseException {
        // The licence is checked before the repository is touched, so an unlicensed caller gets
        // LicenseException even for a URI that does not exist.
        checkLicense(locale);
        return domainMetaData(uri, locale);
    }

    /**
     * Skips the licence check, so callers in this package must have checked it themselves.
     */
    MetaData domainMetaData(String uri, Locale locale) throws ErrorDescriptorException {
        // The lookup runs before the locale is switched, so a missing or wrong resource fails
        // before the LocaleContext is changed.
        SemanticLayerDataSource domain = getDomain(uri, locale);
        LocaleContext previousLocale = LocaleContextHolder.getLocaleContext();
        LocaleContextHolder.setLocale(locale);
        try {
            // An empty options map is passed, so the metadata gets no extra settings.
            return metaDataFactoryFactory.getMetaData(domain, new HashMap());
        } catch (MetaDataDataSourceNotSupportedException e) {
            throw new RemoteException(e);
        } finally {
            // Restoring the saved context even on failure keeps the request locale from leaking
            // into later work on the same thread.
            LocaleContextHolder.setLocaleContext(previousLocale);
        }
    }

    /**
     * Runs domain query XML over the domain's data source.
     *
     * @return column name to the column's values, one value per row; columns keep the data set's
     * order
     */
    @Override
    public Map executeDomainQuery(String uri, String query, Locale locale) throws ErrorDescriptorException, LicenseException {
        checkLicense(locale);
        return domainQuery(uri, query, locale);
    }

    Map domainQuery(String uri, String query, Locale locale) throws ErrorDescriptorException {
        SemanticLayerDataSource domain = getDomain(uri, locale);
        LocaleContext previousLocale = LocaleContextHolder.getLocaleContext();
        LocaleContextHolder.setLocale(locale);
        try {
            // The cast assumes the schema built for the domain is a SchemaImpl.
            SchemaImpl schema = (SchemaImpl) new SemanticLayerDataSourceService(domain, semanticLayerFactory).getSchema();
            Query domainQuery;
            // Any parse failure is reported as an invalid value of the "query" parameter, with the
            // cause kept.
            try {
                domainQuery = semanticLayerFactory.getQueryFromXML(query, schema);
            } catch (Exception e) {
                throw new IllegalParameterValueException("query", query, e);
            }
            // The data set covers only the presentation objects the query selects.
            AbstractSemanticLayerDataSet dataSet = schema.resolveDataSet(domainQuery.getPresentationObjects());
            // A query without a filter leaves the data set unfiltered. A given filter is first
            // translated through the schema.
            if (domainQuery.getQueryFilterString() != null) {
                dataSet.setFilterString(schema.translateFilter(domainQuery.getQueryFilterString()));
            }
            // The configured row cap only lowers the data set's own limit; 0 or less means no cap.
            int maxRows = semanticLayerFactory.getConfig().getMaxResultSetRows();
            // For example, a config of 1000 and a data set limit of 5000 gives 1000. A config of
            // 10000 or 0 leaves the 5000 unchanged.
            if (maxRows > 0 && maxRows < dataSet.getMaxRows()) {
                dataSet.setMaxRows(maxRows);
            }
            // The filter and row cap are set before references are resolved, and the resolved data
            // set is the one that gets read.
            AbstractSemanticLayerDataSet resolvedDataSet = dataSet.resolveReferences();
            resolvedDataSet.setParameterValues(new HashMap());
            DataSourceResolver dsContext = schema.newContext();
            // The original and the resolved data sets share one resolver, so closing it once in
            // the finally below releases the data source services of both.
            dataSet.setDataSourceResolver(dsContext);
            resolvedDataSet.setDataSourceResolver(dsContext);
            try {
                // readColumns closes the iterator itself, and the data source services are closed
                // after it returns or fails.
                return readColumns(resolvedDataSet.getIterator());
            } finally {
                dsContext.closeDataSourceServices();
            }
        } catch (ErrorDescriptorException e) {
            throw e;
        } catch (Exception e) {
            log.error("Domain query on " + uri + " failed", e);
            throw new RemoteException(e);
        } finally {
            LocaleContextHolder.setLocaleContext(previousLocale);
        }
    }

    /**
     * Reads every row; columns the data set only needs for calculation are left out.
     */
    protected Map<String, List<Object>> readColumns(DataSetIterator iterator) throws DataSetException {
        // LinkedHashMap keeps the column order the iterator reports.
        Map<String, List<Object>> result = new LinkedHashMap<String, List<Object>>();
        try {
            List<ColumnInfo> columns = new ArrayList<ColumnInfo>();
            for (ColumnInfo column : iterator.getColumnInfoList()) {
                // Columns are picked once from the iterator's column list, before any row is read.
                if (column.isInResultSet()) {
                    columns.add(column);
                    result.put(column.getName(), new ArrayList<Object>());
                }
            }
            // Each row adds one value to every picked column's list, so the lists end up the same
            // length. For example, three rows and two columns give two lists of three values. With
            // no rows, each list is empty.
            while (iterator.next()) {
                for (ColumnInfo column : columns) {
                    // Columns with the same name share one list, which then gets one value per
                    // such column for each row.
                    result.get(column.getName()).add(iterator.getObject(column.getName()));
                }
            }
        } finally {
            // The iterator is closed even when reading a row throws.
            iterator.close();
        }
        return result;
    }

    protected SemanticLayerDataSource getDomain(String uri, Locale locale) {
        // The locale goes into the execution context used for the repository lookup.
        ExecutionContext context = ExecutionContextImpl.getRuntimeExecutionContext(new ExecutionContextImpl(locale));
        Resource resource = repository.getResource(context, uri);
        // A missing resource and a resource that is not a domain are reported differently: not
        // found for the first, an invalid "uri" parameter for the second.
        if (resource == null) {
            throw new ResourceNotFoundException(uri);
        }
        if (!(resource instanceof SemanticLayerDataSource)) {
            throw new IllegalParameterValueException("uri", uri);
        }
        return (SemanticLayerDataSource) resource;
    }

    /**
     * Refuses unless the licence is accepted and includes the ad hoc feature, which covers
     * domains.
     */
    protected void checkLicense(Locale locale) throws LicenseException {
        LicenseCheckStatus licenseCheckStatus = LicenseManager.getInstance().checkLicense();
        // A licence that is not accepted fails with the licence manager's own message. Only an
        // accepted licence goes on to the feature check.
        if (!licenseCheckStatus.isLicenseAccepted()) {
            throw new LicenseException(licenseCheckStatus.getMessage());
        }
        if (!LicenseManager.isAdHocFeatureSupported()) {
            // The message is resolved in the caller's locale.
            throw new LicenseException(messageSource.getMessage("LIC_014_feature.not.licensed.domains", null, locale));
        }
    }
}
