/*
 * Builds the converter that turns an application query into an executable query, choosing the
 * implementation from the query type. Both converters receive the metadata, a newly configured
 * expression evaluator and the filter time-zone transformer factory; the multi-axis one also gets
 * the categorizer and path converter factories for rewriting axis paths. The evaluator comes from
 * the Spring context, so setApplicationContext must have run before getConverter is called.
 */
package com.brirenex.ji.adhoc_engine.appquery.converter;

import com.brirenex.commons.adhoc.AdhocMetadata;
import com.brirenex.commons.dimengine.CategorizerFactory;
import com.brirenex.commons.query.Query;
import com.brirenex.ji.adhoc_engine.appquery.converter.transformer.FilterTimezoneTransformerFactory;
import com.brirenex.ji.adhoc_engine.model.datasource.DataSourceMetadata;
import com.brirenex.ji.adhoc_engine.query.AppExpressionEvaluator;
import com.brirenex.ji.adhoc_engine.query.AppQuery;

import java.util.TimeZone;

import javax.annotation.Resource;

import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.core.convert.converter.Converter;
import org.springframework.stereotype.Component;

@Component
public class AppQueryToExecQueryConverterFactory implements ApplicationContextAware {
    @Resource(name="categorizerFactory")
    private CategorizerFactory categorizerFactory;
    @Resource
    private PathConverterFactory pathConverterFactory;
    @Resource
    private FilterTimezoneTransformerFactory filterTimezoneTransformerFactory;
    private ApplicationContext applicationContext;

    @Override
    public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
        this.applicationContext = applicationContext;
    }

    public <T extends Query> Converter<AppQuery, T> getConverter(AppQuery appQuery, DataSourceMetadata dataSource, TimeZone timeZone) {
        return getConverter(appQuery, dataSource.getAdhocMetadata(), timeZone);
    }

    public <T extends Query> Converter<AppQuery, T> getConverter(AppQuery appQuery, AdhocMetadata metadata, TimeZone timeZone) {
        Converter converter;

        // Only the two listed query types are handled; any other type throws
        // IllegalArgumentException.
        switch (appQuery.getType()) {
            case MULTI_LEVEL_QUERY: {
                converter = new MultiLevelAppToExecQueryConverter(
                        metadata, getExpressionEvaluator(metadata), filterTimezoneTransformerFactory);
                break;
            }
            case MULTI_AXIS_QUERY: {
                converter = new MultiAxisAppToExecQueryConverter(
                        metadata, getExpressionEvaluator(metadata), categorizerFactory, pathConverterFactory, filterTimezoneTransformerFactory);
                break;
            }
            default:
                throw new IllegalArgumentException("Not implemented");
        }

        return converter;
    }

    /**
     * The evaluator bean is looked up by name on each call and then configured with the metadata's
     * field expression evaluator as its base and the metadata itself as field resolver, binding it
     * to this data source before a converter uses it.
     */
    private AppExpressionEvaluator getExpressionEvaluator(AdhocMetadata metadata) {
        AppExpressionEvaluator expressionEvaluator = (AppExpressionEvaluator) applicationContext.getBean("appExpressionEvaluator");
        expressionEvaluator.setBase(metadata.getFieldExpressionEvaluator());
        expressionEvaluator.setFieldResolver(metadata);
        return expressionEvaluator;
    }
}
