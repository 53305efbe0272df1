/*
 * Checks the ad hoc metadata the factory builds for the sample domain, namely its field types, its
 * dimension and measure kinds, and whether table-qualified names resolve, along with the data
 * strategy the strategy service picks for it. The metadata is loaded once for the class into a
 * shared field; one test loads it a second time to run the reference normalization on that copy.
 */
package com.brirenex.ji.adhoc.strategy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.brirenex.commons.adhoc.AdhocMetadata;
import com.brirenex.commons.formula.Field;
import com.brirenex.ji.adhoc.AdhocContext;
import com.brirenex.ji.adhoc.metadata.AdhocDomainMetadata;
import com.brirenex.ji.adhoc.metadata.IAdhocMetadataFactory;
import com.brirenex.ji.adhoc.normalization.DeleteAllUnresolvedAndRefreshMetadata;
import com.brirenex.ji.adhoc.query.AbstractQuery;

import java.util.Locale;
import java.util.TimeZone;

import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.context.ApplicationContext;

/**
 * Ad hoc metadata of the sample domain and the data strategy the program chooses for it.
 */
public class SampleDomainStrategyTest {

    private static ApplicationContext context;
    /**
     * Domain metadata for /domains/SampleDomain with the US locale and the UTC zone, shared by the
     * tests.
     */
    private static AdhocMetadata metadata;

    @BeforeClass
    public static void setUp() throws Exception {
        context = AdhocContext.get();
        metadata = context.getBean("adhocMetadataFactory", IAdhocMetadataFactory.class)
                .getDatasourceMetadata("/domains/SampleDomain", null, Locale.US, TimeZone.getTimeZone("UTC"));
    }

    @Test
    public void metadataOfTheDomainListsItsItemsWithTheirTypes() {
        assertTrue(metadata instanceof AdhocDomainMetadata);
        assertEquals("java.lang.String", metadata.findField("customer_name").getType());
        assertEquals("java.lang.Integer", metadata.findField("order_quantity").getType());
        // A field can also be found by its table-qualified name.
        assertNotNull(metadata.findField("orders.order_date"));
    }

    @Test
    public void itemsKeepTheDomainsDimensionOrMeasureAndTheRepairOfTheCleanDomainKeepsThem() throws Exception {
        // An Integer the domain declares a Dimension, a decimal it declares a Measure.
        assertEquals(Field.Kind.DIMENSION, metadata.findField("orders.order_id").getKind());
        assertEquals(Field.Kind.DIMENSION, metadata.findField("order_id").getKind());
        assertEquals(Field.Kind.MEASURE, metadata.findField("products.product_price").getKind());

        // A second load, on which checkReferences and the normalization run.
        AdhocMetadata clean = context.getBean("adhocMetadataFactory", IAdhocMetadataFactory.class)
                .getDatasourceMetadata("/domains/SampleDomain", null, Locale.US, TimeZone.getTimeZone("UTC"));
        clean.checkReferences();
        // Normalization must report true, and the order_id field must still resolve afterwards.
        assertTrue(new DeleteAllUnresolvedAndRefreshMetadata().normalizeReferences(clean));
        assertNotNull(clean.findField("orders.order_id"));
    }

    @Test
    public void theDomainStrategyIsChosenForADomainAndAPreferenceNamesAnother() throws Exception {
        DataStrategyService service = context.getBean("dataStrategyService", DataStrategyService.class);
        assertTrue(service.getDataStrategy(metadata, (String) null) instanceof DomainDataStrategy);
        // A null preference yields the domain strategy, while a named preference selects that
        // strategy instead.
        assertTrue(service.getDataStrategy(metadata, "newClassicDataStrategy") instanceof NewClassicDataStrategy);
    }

    @Test
    public void aValueQueryAsksOneRowMoreThanTheMembersWanted() throws Exception {
        AdhocDataStrategy strategy = context.getBean("dataStrategyService", DataStrategyService.class).getDataStrategy(metadata, (String) null);
        // Asking for 5 values of customer_city gives a query capped at 6 rows.
        assertEquals(6, ((AbstractQuery) strategy.getValueQuery("customer_city", 5, null)).getMaxReturnedRows());
    }
}
