/*
 * Builds multi-level and multi-axis queries through their fluent builders with a shared Bean
 * Validation validator. For each kind it checks the query type of a valid build, and that one
 * invalid build throws a ConstraintViolationException with a given message template.
 */
package com.brirenex.ji.adhoc_engine.query;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.brirenex.ji.adhoc_engine.model.datasource.DataSourceField;
import com.brirenex.ji.adhoc_engine.query.field.QueryAggregatedField;
import com.brirenex.ji.adhoc_engine.query.field.QueryField;
import com.brirenex.ji.adhoc_engine.query.field.QueryLevel;

import javax.validation.ConstraintViolationException;
import javax.validation.Validation;
import javax.validation.Validator;

import org.junit.Test;

/**
 * Ad hoc queries built by the query builders and checked by their constraint validators.
 */
public class AppQueryValidationTest {

    /**
     * One validator from the default factory serves every build in the class.
     */
    private static final Validator VALIDATOR = Validation.buildDefaultValidatorFactory().getValidator();
    private static final DataSourceField COUNTRY = new DataSourceField("customer_country", "java.lang.String", null);
    /**
     * Source fields pair a name with a Java type name; the third argument is left null for both.
     */
    private static final DataSourceField QUANTITY = new DataSourceField("order_quantity", "java.lang.Integer", null);

    @Test
    public void multiLevelQueryIsBuiltAndCollidingIdsAreRefused() {
        AppQuery query = AppMultiLevelQueryBuilder.select(new QueryField("country", COUNTRY))
                .groupBy(new QueryLevel("byCountry", COUNTRY))
                .aggregate(new QueryAggregatedField("quantity", QUANTITY))
                .from("/domains/SampleDomain").withValidator(VALIDATOR).build();
        // A select, a group level and an aggregate together build a MULTI_LEVEL_QUERY.
        assertEquals(AppQuery.QueryType.MULTI_LEVEL_QUERY, query.getType());

        // Two selected fields share the id "same", so the build must be refused with the
        // id-collision template.
        assertRefused("query.field.ids.collision", AppMultiLevelQueryBuilder
                .select(new QueryField("same", COUNTRY), new QueryField("same", QUANTITY))
                .from("/domains/SampleDomain").withValidator(VALIDATOR));
    }

    @Test
    public void multiAxisQueryIsBuiltAndAnEmptyOneIsRefused() {
        AppQuery query = AppMultiAxisQueryBuilder.selectAggregate(new QueryAggregatedField("quantity", QUANTITY))
                .groupByRows(new QueryLevel("byCountry", COUNTRY))
                .from("/domains/SampleDomain").withValidator(VALIDATOR).build();
        assertEquals(AppQuery.QueryType.MULTI_AXIS_QUERY, query.getType());

        // select() with no aggregates must be refused with the empty-aggregation template.
        assertRefused("query.multi.axis.aggregation.is.empty",
                AppMultiAxisQueryBuilder.select().from("/domains/SampleDomain").withValidator(VALIDATOR));
    }

    /**
     * The builder is passed unbuilt so that build() runs inside the try. fail() throws an
     * AssertionError, which the catch does not take, so an accepted query fails the test. Only the
     * first violation the set's iterator returns is compared, by its message template key rather
     * than the interpolated text.
     */
    private static void assertRefused(String code, AppQueryBuilder<?, ?, ?> builder) {
        try {
            builder.build();
            fail("query accepted");
        } catch (ConstraintViolationException e) {
            assertEquals(code, e.getConstraintViolations().iterator().next().getMessageTemplate());
        }
    }
}
