/*
 * Builds a one-group, one-measure table state over the sample domain's metadata and turns it into
 * an executable query in two steps. DesignerStateToMultiLevelQueryConverter produces the app
 * query, and MultiLevelAppToExecQueryConverter turns that into the engine query. Both converters
 * share one expression evaluator, configured with this metadata, and one timezone transformer
 * factory. The validator chosen for the query must accept it against the metadata. It must reject
 * it with "field.is.not.found" against a clone from which customer_country was deleted.
 */
package com.brirenex.ji.adhoc.query;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.brirenex.commons.dimengine.CategorizerFactory;
import com.brirenex.commons.query.Query;
import com.brirenex.commons.query.QueryValidationException;
import com.brirenex.jasperserver.api.common.properties.PropertyChanger;
import com.brirenex.ji.adhoc.AdhocContext;
import com.brirenex.ji.adhoc.AdhocUnifiedState;
import com.brirenex.ji.adhoc.l10n.AdHocFormattingService;
import com.brirenex.ji.adhoc.metadata.AdhocAbstractMetadata;
import com.brirenex.ji.adhoc.metadata.IAdhocMetadataFactory;
import com.brirenex.ji.adhoc_engine.appquery.converter.MultiLevelAppToExecQueryConverter;
import com.brirenex.ji.adhoc_engine.appquery.converter.transformer.FilterTimezoneTransformerFactory;
import com.brirenex.ji.adhoc_engine.migration.converter.DesignerStateToMultiLevelQueryConverter;
import com.brirenex.ji.adhoc_engine.query.AppExpressionEvaluator;
import com.brirenex.ji.adhoc_engine.query.AppMultiLevelQuery;

import java.util.Collections;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.junit.Test;
import org.springframework.context.ApplicationContext;

/**
 * A table view's state turned into the engine's query and checked by the query validators.
 */
public class StateQueryValidationTest {

    @Test
    public void queryOfATableStateIsValidAndFailsWithoutItsField() throws Exception {
        ApplicationContext context = AdhocContext.get();
        AdhocAbstractMetadata metadata = (AdhocAbstractMetadata) context.getBean("adhocMetadataFactory", IAdhocMetadataFactory.class)
                .getDatasourceMetadata("/domains/SampleDomain", null, Locale.US, TimeZone.getTimeZone("UTC"));
        AdhocUnifiedState state = new AdhocUnifiedState("table");
        state.setFieldManager(metadata);
        // Unlike the legacy-unit helper, the fields are named without their table prefixes here.
        state.insertGroup("customer_country", 0);
        state.insertMeasure(0, "order_quantity");
        state.setMaxRows("200");

        AppExpressionEvaluator evaluator = context.getBean("appExpressionEvaluator", AppExpressionEvaluator.class);
        // The evaluator bean is pointed at this metadata's field evaluator and resolver before
        // either converter uses it.
        evaluator.setBase(metadata.getFieldExpressionEvaluator());
        evaluator.setFieldResolver(metadata);
        FilterTimezoneTransformerFactory timezones = new FilterTimezoneTransformerFactory();
        // Options supplies the designer properties the converter is given; the same timezone
        // factory goes to both converters.
        AppMultiLevelQuery appQuery = new DesignerStateToMultiLevelQueryConverter(evaluator, false,
                context.getBean("adHocFormattingService", AdHocFormattingService.class),
                context.getBean("categorizerFactory", CategorizerFactory.class), new Options(), timezones,
                Locale.US, TimeZone.getTimeZone("UTC")).convert(state);
        Query query = new MultiLevelAppToExecQueryConverter(metadata, evaluator, timezones).convert(appQuery);
        // The second conversion must yield the engine's multi-level query type.
        assertTrue(query instanceof AdhocMultiLevelQuery);

        QueryValidatorFactory validators = context.getBean("queryValidatorFactory", QueryValidatorFactory.class);
        // Validation against the full metadata must return normally; any QueryValidationException
        // fails the test here.
        validators.getValidator(query).validate(query, metadata);

        AdhocAbstractMetadata withoutCountry = metadata.clone();
        // The country field is deleted from the clone, and the unchanged query is validated
        // against it.
        withoutCountry.deleteField("customer_country");
        try {
            validators.getValidator(query).validate(query, withoutCountry);
            // Reached only when validate returns without throwing.
            fail("a query over a missing field is valid");
        } catch (QueryValidationException e) {
            // Only the first reported error is checked.
            assertEquals("field.is.not.found", e.getErrors().getErrors().get(0).getErrorCode());
        }
    }

    /** The designer options the view reads: the row limit. */
    private static class Options implements PropertyChanger {
        /**
         * Writes are ignored, so reads always see the fixed row limit.
         */
        public void setProperty(String key, String value) {
        }

        public String getProperty(String key) {
            // Only the row-limit key has a value; every other key reads as null, consistent with
            // getProperties.
            return "adhoc.maxResultSetRows".equals(key) ? "200000" : null;
        }

        public Map<String, String> getProperties() {
            return Collections.singletonMap("adhoc.maxResultSetRows", "200000");
        }
    }
}
