/*
 * Builds ad hoc data-source metadata from repository resources and links application queries to
 * it, producing a prepared execution query. Metadata is chosen by resource type and wrapped in a
 * new DataSourceMetadata; OLAP metadata also gets an MDX expression evaluator bean if it has none.
 * The getLinkedQuery overloads go from a URI to a resource, then to metadata, and end in the
 * four-argument form. That form fills the query fields from metadata, converts the query,
 * optionally validates it and stores the result on an ExecutionLinkedQuery. Spring injects the
 * collaborators, and the application context must be set before an OLAP evaluator can be looked
 * up.
 */
package com.brirenex.ji.adhoc_engine.datasource;

import com.google.common.base.Optional;
import com.brirenex.commons.adhoc.AdhocField;
import com.brirenex.commons.adhoc.AdhocLevel;
import com.brirenex.commons.adhoc.AdhocMetadata;
import com.brirenex.commons.query.Query;
import com.brirenex.commons.semantic.datasource.SemanticLayerDataSource;
import com.brirenex.jasperserver.api.JSException;
import com.brirenex.jasperserver.api.metadata.common.service.JSResourceNotFoundException;
import com.brirenex.jasperserver.api.metadata.common.service.RepositoryService;
import com.brirenex.jasperserver.api.metadata.jasperreports.domain.ReportDataSource;
import com.brirenex.jasperserver.api.metadata.jasperreports.domain.ReportUnit;
import com.brirenex.jasperserver.api.metadata.olap.domain.OlapClientConnection;
import com.brirenex.jasperserver.dto.common.validations.ArrayUtils;
import com.brirenex.jasperserver.multipleTenancy.RepositoryPathTransformer;
import com.brirenex.ji.adhoc.AdhocDataView;
import com.brirenex.ji.adhoc.mdx.MDXExpressionEvaluator;
import com.brirenex.ji.adhoc.metadata.AdhocOLAPMetadata;
import com.brirenex.ji.adhoc.metadata.IAdhocMetadataFactory;
import com.brirenex.ji.adhoc.query.QueryValidatorFactory;
import com.brirenex.ji.adhoc_engine.appquery.converter.AppQueryToExecQueryConverterFactory;
import com.brirenex.ji.adhoc_engine.execution.QueryMetadataFieldsNotFoundException;
import com.brirenex.ji.adhoc_engine.model.DataSourceMetadataProvider;
import com.brirenex.ji.adhoc_engine.model.datasource.DataSourceField;
import com.brirenex.ji.adhoc_engine.model.datasource.DataSourceLevel;
import com.brirenex.ji.adhoc_engine.model.datasource.DataSourceMetadata;
import com.brirenex.ji.adhoc_engine.model.datasource.ImmutableDataSourceMetadata;
import com.brirenex.ji.adhoc_engine.query.AppQuery;
import com.brirenex.ji.adhoc_engine.query.ExecutionLinkedQuery;
import com.brirenex.ji.adhoc_engine.query.LinkedQuery;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import javax.annotation.Resource;
import javax.validation.Validator;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.core.convert.converter.Converter;
import org.springframework.stereotype.Service;

@Service
public class DataSourceLinker implements DataSourceMetadataProvider<AppQuery>, ApplicationContextAware{

    private static final Log log = LogFactory.getLog(DataSourceLinker.class);
    @Resource(name = "adhocMetadataFactory")
    private IAdhocMetadataFactory metadataFactory;
    @Resource(name = "concreteRepository")
    protected RepositoryService repository;

    @Resource
    private AppQueryToExecQueryConverterFactory toExecQueryConverterFactory;
    @Resource
    private RepositoryPathTransformer repositoryPathTransformer;
    /**
     * Used only to fetch the mdxExpressionEvaluator bean by name when OLAP metadata lacks an
     * evaluator.
     */
    private ApplicationContext applicationContext;
    @Resource(name = "beanValidator")
    protected Validator validator;
    @Resource(name = "queryValidatorFactory")
    private QueryValidatorFactory queryValidatorFactory;

        /**
         * Spring container callback that supplies the context used by initMdxEvaluatorIfMissing.
         */
        public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
            this.applicationContext = applicationContext;
        }

    /**
     * Returns absent for a null resource, for a type not matched below, or when the factory yields
     * null. It uses the request locale from LocaleContextHolder but the JVM default time zone.
     */
    public Optional<ImmutableDataSourceMetadata> getDataSourceMetadata(com.brirenex.jasperserver.api.metadata.common.domain.Resource dataSource) {
        if (dataSource == null){
            return Optional.absent();
        }
        Locale locale = LocaleContextHolder.getLocale();
        AdhocMetadata metadata = null;
        if (dataSource instanceof AdhocDataView) {
            metadata = metadataFactory.getDataViewMetadata(
                    (AdhocDataView) dataSource, locale, TimeZone.getDefault());
            if (metadata != null) {
                // Only the data-view branch checks for a missing evaluator; report-unit and
                // semantic-layer metadata are returned as the factory built them.
                initMdxEvaluatorIfMissing(metadata);
            }
        } else if (dataSource instanceof ReportUnit) {
            metadata = metadataFactory.getTopicMetadata(
                    (ReportUnit) dataSource, locale, TimeZone.getDefault(), repositoryPathTransformer);
        } else if (dataSource instanceof SemanticLayerDataSource){
            // The semantic-layer resource is passed as a ReportDataSource, with null for the
            // factory's second argument.
            metadata = metadataFactory.getDatasourceMetadata(
                    (ReportDataSource)dataSource, null, locale, TimeZone.getDefault());
        }
        return metadata == null ? Optional.<ImmutableDataSourceMetadata>absent() : Optional.of((ImmutableDataSourceMetadata) new DataSourceMetadata(metadata));
    }

    /**
     * Unlike the resource overload, this uses the JVM default locale rather than the request
     * locale. The repository lookup only checks that the URI exists and is an OLAP connection; the
     * metadata itself is loaded by URI and cube name.
     */
    public Optional<ImmutableDataSourceMetadata> getDataSourceMetadata(String uri, String cubeName) {
        Locale locale = Locale.getDefault();

        com.brirenex.jasperserver.api.metadata.common.domain.Resource resource = repository.getResource(metadataFactory.getExecutionContext(), uri);
        if (resource == null){
            throw new JSResourceNotFoundException(uri);
        }
        if (!(resource instanceof OlapClientConnection)){
            throw new JSException("Specified resource is not an OLAP connection!");
        }

        AdhocOLAPMetadata metadata = null;
        try{
            // Any exception inside this try, including a failed cast of the factory result, is
            // rethrown at 118 as a JSException that keeps the original message and cause.
            metadata = (AdhocOLAPMetadata) metadataFactory.getDatasourceMetadata(uri, cubeName, locale, TimeZone.getDefault());
            if (metadata == null){
                return Optional.absent();
            }
            initMdxEvaluatorIfMissing(metadata);

            return Optional.of((ImmutableDataSourceMetadata) new DataSourceMetadata(metadata));
        }catch (Exception e){
            throw new JSException(e.getMessage(), e);
        }
    }

    /**
     * The evaluator is attached only when the metadata is OLAP and has none, so repeated calls on
     * the same metadata keep the first one. init runs before the evaluator is set on the metadata.
     */
    protected void initMdxEvaluatorIfMissing(AdhocMetadata metadata) {
        if (metadata instanceof AdhocOLAPMetadata &&
                        ((AdhocOLAPMetadata) metadata).getExpressionEvaluator() == null
                )
        {
            MDXExpressionEvaluator expressionEvaluator = (MDXExpressionEvaluator) applicationContext.getBean("mdxExpressionEvaluator");
            expressionEvaluator.init((AdhocOLAPMetadata) metadata);
            ((AdhocOLAPMetadata) metadata).setExpressionEvaluator(expressionEvaluator);
        }
    }

    @Override
    public Optional<ImmutableDataSourceMetadata> getMetadata(AppQuery source) {
        // The query's from data source is treated as a repository URI. A missing resource comes
        // back as null, which the null check in getDataSourceMetadata turns into absent.
        return (source == null || source.getFrom() == null) ? Optional.<ImmutableDataSourceMetadata>absent()
                : getDataSourceMetadata(repository.getResource(metadataFactory.getExecutionContext(), source.getFrom().getDataSource()));
    }

    /**
     * Overwrites the query field in place and returns the same object. The metadata mask becomes
     * both format and aggregate format. For a level field, the dimension and hierarchy names come
     * from an AdhocLevel. If the metadata field is not a level, the dimension name falls back to
     * the field name and the hierarchy name is left unchanged.
     */
    public DataSourceField fillFromMetadata(DataSourceField dataSourceField, AdhocField adhocField){
        dataSourceField.setName(adhocField.getName());
        dataSourceField.setType(adhocField.getType());
        dataSourceField.setFormat(adhocField.getMask());
        dataSourceField.setAggregateArg(adhocField.getAggregateArg());
        dataSourceField.setAggregateExpression(adhocField.getAggregateExpression());
        dataSourceField.setAggregateFormat(adhocField.getAggregateMask());
        dataSourceField.setAggregateFunction(adhocField.getAggregateFunction());
        dataSourceField.setAggregateType(adhocField.getAggregateType());

        if (dataSourceField instanceof DataSourceLevel) {
            if (adhocField instanceof AdhocLevel) {
                AdhocLevel adhocLevel = (AdhocLevel) adhocField;
                ((DataSourceLevel) dataSourceField).setDimensionName(adhocLevel.getDimension().getName());
                dataSourceField.setHierarchyName(adhocLevel.getHierarchyName());
            } else {
                ((DataSourceLevel) dataSourceField).setDimensionName(adhocField.getName());
            }
        }
        return dataSourceField;
    }

    /**
     * Calculated fields from the from clause and where-clause parameters are added to the metadata
     * before linking, so query fields that refer to them can be matched by findMetadataField.
     */
    public LinkedQuery getLinkedQuery(AppQuery appQuery, com.brirenex.jasperserver.api.metadata.common.domain.Resource dataSource, TimeZone timeZone) {

        Optional<ImmutableDataSourceMetadata> dataSourceMetadata = getDataSourceMetadata(dataSource);
        if (dataSourceMetadata.isPresent()){
            if (    appQuery.getFrom() != null
                ) {
                dataSourceMetadata.get().addFields(appQuery.getFrom().getCalculatedFields());
            }
            if (    appQuery.getWhere() != null &&
                    appQuery.getWhere().getParameters() != null ){
                dataSourceMetadata.get().addParameters(appQuery.getWhere().getParameters());
            }
        }
        if (dataSourceMetadata.isPresent()){
            return getLinkedQuery(appQuery, dataSourceMetadata.get(), timeZone);
        }else{
            // A resource of an unsupported type or one whose metadata is null ends here, not in
            // the not-found error.
            throw new JSException("DataSource is missing.");
        }
    }

    /**
     * A null URI skips the lookup and is reported the same way as a missing resource, as
     * JSResourceNotFoundException with a null path.
     */
    public LinkedQuery getLinkedQuery(AppQuery appQuery, String datasourceUri, TimeZone timeZone) {
        com.brirenex.jasperserver.api.metadata.common.domain.Resource resource = datasourceUri != null ?
                repository.getResource(metadataFactory.getExecutionContext(), datasourceUri)
                : null;

        if (resource == null){
            throw new JSResourceNotFoundException(datasourceUri);
        }
        return getLinkedQuery(appQuery, resource, timeZone);
    }

    public LinkedQuery getLinkedQuery(AppQuery appQuery, ImmutableDataSourceMetadata dataSourceMetadata,
                                      TimeZone timeZone) {
        // Validation is on by default; only the four-argument form can skip it.
        return getLinkedQuery(appQuery, dataSourceMetadata, timeZone, true);
    }

    /**
     * The cast to DataSourceMetadata needs that concrete class, and every metadata built in this
     * class is one.
     */
    public LinkedQuery getLinkedQuery(AppQuery appQuery, ImmutableDataSourceMetadata dataSourceMetadata,
                                      TimeZone timeZone, boolean validate) {
        ExecutionLinkedQuery linkedQuery = new ExecutionLinkedQuery(
                appQuery, (DataSourceMetadata) dataSourceMetadata);

        // Linking must come first so the converter sees field types, formats and aggregates filled
        // from metadata. If any field is missing, it throws and no linked query is returned.
        linkQueryFieldsToDataSource(dataSourceMetadata, appQuery);

        Query executionQuery = buildExecutionQuery(dataSourceMetadata, appQuery, timeZone);
        if (validate) {
            // The validator is chosen by the execution query's kind and checks it against the
            // underlying AdhocMetadata; a failure stops the prepared query from being set.
            queryValidatorFactory.getValidator(executionQuery)
                    .validate(executionQuery, dataSourceMetadata.getAdhocMetadata());
        }

        linkedQuery.setPreparedQuery(executionQuery);

        return linkedQuery;
    }

    /**
     * Collects every unmatched field name instead of failing on the first, so one exception
     * reports them all. For example, with fields a, b and c where b and c are unknown, a is still
     * filled in place and the error names b and c together. Matched fields stay modified even when
     * the method throws.
     */
    protected void linkQueryFieldsToDataSource(ImmutableDataSourceMetadata ds, AppQuery query) {
        List<DataSourceField> fields = query.getAllMetadataFields();
        List<String> notExistingQueryField = new ArrayList<String>();
        for (DataSourceField field : fields){
            java.util.Optional<AdhocField> metadataField = ds.findMetadataField(field);
            if (metadataField.isPresent()){
                fillFromMetadata(field, metadataField.get());
            }else{
                notExistingQueryField.add(field.getName());
            }
        }
        String nonExistsFieldsAsStr = ArrayUtils.objectToString(notExistingQueryField);
        if (CollectionUtils.isNotEmpty(notExistingQueryField)){
            String errorMessage = String.format("The query fields \"%s\" do not exist in the data source.",
                    nonExistsFieldsAsStr);
            // The joined names go into the message and are also the exception's single argument.
            throw new QueryMetadataFieldsNotFoundException(errorMessage, new String[]{nonExistsFieldsAsStr});
        }
    }

    /**
     * The factory picks the converter from the query, metadata and time zone; the time zone
     * reaches the conversion only through this path.
     */
    private Query buildExecutionQuery(ImmutableDataSourceMetadata dataSourceMetadata, AppQuery appQuery, TimeZone timeZone) {
        Converter<AppQuery, Query> queryConverter = toExecQueryConverterFactory.getConverter(appQuery,
                (DataSourceMetadata) dataSourceMetadata, timeZone);
        return queryConverter.convert(appQuery);
    }

}
