/*
 * Checks that an ad hoc table state over the sample domain, written as XML with EasyXML, reads
 * back to the same XML, and that its undo history steps back and forward. The metadata is prepared
 * once for all tests and gains a calculated field. Each test then builds its own state through
 * newState: grouped by country, measuring that field, with a dynamic sub-filter on Norway.
 */
package com.brirenex.ji.adhoc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.brirenex.commons.adhoc.AdhocField;
import com.brirenex.commons.xml.EasyXML;
import com.brirenex.ji.adhoc.metadata.AdhocAbstractMetadata;
import com.brirenex.ji.adhoc.metadata.IAdhocMetadataFactory;
import com.brirenex.ji.adhoc.strategy.SubFilter;

import java.util.Collections;
import java.util.Locale;
import java.util.TimeZone;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * A view state over the sample domain saved as XML the way views are saved, read back, and its
 * undo history.
 */
public class AdhocStateXmlTest {

    private static AdhocAbstractMetadata metadata;

    @BeforeClass
    public static void setUp() throws Exception {
        // The tests work on the metadata returned by clone(), and the extra field is added to
        // that.
        metadata = ((AdhocAbstractMetadata) AdhocContext.get().getBean("adhocMetadataFactory", IAdhocMetadataFactory.class)
                .getDatasourceMetadata("/domains/SampleDomain", null, Locale.US, TimeZone.getTimeZone("UTC"))).clone();
        // double_quantity exists only through this expression field; newState's measure and the
        // read-back assertion depend on it.
        AdhocField doubled = new AdhocField("double_quantity", "java.math.BigDecimal");
        doubled.setExpression("order_quantity * 2");
        metadata.addField(doubled);
    }

    private static AdhocUnifiedState newState() throws Exception {
        AdhocUnifiedState state = new AdhocUnifiedState("table");
        state.setFieldManager(metadata);
        state.insertGroup("customer_country", 0);
        state.insertMeasure(0, "double_quantity");
        state.setSubFilterList(Collections.singletonList(new SubFilter(SubFilter.Source.DYNAMIC, null, "customer_country",
                metadata.getFieldExpressionEvaluator().parseExpression("customer_country == 'Norway'"))));
        return state;
    }

    @Test
    public void stateWrittenAsXmlReadsBackTheSame() throws Exception {
        EasyXML easyXML = new EasyXML();
        AdhocUnifiedState state = newState();
        // Persisting is set on both the written and the read state, so the whole-string comparison
        // below compares output written in the same mode.
        state.setPersisting(true);
        String xml = easyXML.toString(state);

        AdhocUnifiedState read = (AdhocUnifiedState) easyXML.toObject(xml);
        // The read state gets the same metadata as the original before it is written again.
        read.setFieldManager(metadata);
        read.setPersisting(true);
        assertEquals(xml, easyXML.toString(read));
        assertEquals("customer_country", read.getGroup(0).getFieldName());
        assertEquals("double_quantity", read.getMeasure(0).getFieldName());
        assertEquals("customer_country == 'Norway'", read.getSubFilterList().get(0).getExpressionString());
    }

    @Test(expected = IllegalArgumentException.class)
    public void documentNamingAClassWithoutMappedPropertiesIsRefused() throws Exception {
        // Names a class with no mapped properties as the element; toObject must throw
        // IllegalArgumentException.
        new EasyXML().toObject("<com.brirenex.commons.xml.ClassMapping elementName=\"state\"/>");
    }

    @Test
    public void undoReturnsThePreviousStateAndRedoTheNext() throws Exception {
        AdhocUnifiedState state = newState();
        // The checkpoint holds the one-group state, so undo returns it with nothing earlier to
        // undo; redo returns the two-group state.
        state.checkpoint("addGroup");
        state.insertGroup("product_name", 1);

        AdhocUnifiedState undone = (AdhocUnifiedState) state.nextUndo();
        assertEquals(1, undone.getNumberOfGroups());
        assertFalse(undone.getUndoManager().canUndo());
        AdhocUnifiedState redone = (AdhocUnifiedState) undone.nextRedo();
        assertEquals(2, redone.getNumberOfGroups());
        assertEquals("product_name", redone.getGroup(1).getFieldName());
    }
}
