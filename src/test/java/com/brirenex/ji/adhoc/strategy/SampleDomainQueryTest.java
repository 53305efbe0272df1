/*
 * Runs multi-level and flat queries against the sample domain through the data strategy the
 * strategy service picks, and checks the rows, group sums, averages, distinct counts, filter
 * results and paging that come back. The shared setUp loads the domain's metadata once, and the
 * small static builders at the end resolve field ids against it, so it must run before any of
 * them. Most tests build levels with those builders, chain them with query() in the order given
 * (top level first), and compile them through run(), which passes an empty parameter map. The
 * expected values all follow from the sample data behind the domain.
 */
package com.brirenex.ji.adhoc.strategy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.brirenex.commons.adhoc.AdhocField;
import com.brirenex.commons.adhoc.AdhocMetadata;
import com.brirenex.commons.datarator.WorkingDataSet;
import com.brirenex.commons.dataset.DataSetIterator;
import com.brirenex.commons.dataset.expr.AggregateCreator;
import com.brirenex.commons.formula.Field;
import com.brirenex.commons.query.MultiLevelLevel;
import com.brirenex.jasperserver.api.JSException;
import com.brirenex.jasperserver.api.metadata.common.service.RepositoryService;
import com.brirenex.ji.adhoc.AdhocContext;
import com.brirenex.ji.adhoc.AdhocGroup;
import com.brirenex.ji.adhoc.AdhocTableSortField;
import com.brirenex.ji.adhoc.metadata.IAdhocMetadataFactory;
import com.brirenex.ji.adhoc.query.AbstractMultiLevel;
import com.brirenex.ji.adhoc.query.AdhocFlatQuery;
import com.brirenex.ji.adhoc.query.AdhocMultiLevelQuery;
import com.brirenex.ji.adhoc.query.AdhocQueryField;
import com.brirenex.ji.adhoc.query.AllLevel;
import com.brirenex.ji.adhoc.query.CompiledQuery;
import com.brirenex.ji.adhoc.query.DetailsLevel;
import com.brirenex.ji.adhoc.query.GroupsLevel;
import com.brirenex.ji.adhoc.query.OptimizedQueryFilter;
import com.brirenex.ji.adhoc.query.QueryFilterOptimizer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.context.ApplicationContext;

/**
 * Multi-level queries over the sample domain through the strategy the program chooses for it (a domain strategy).
 */
public class SampleDomainQueryTest {

    private static ApplicationContext context;
    /**
     * Metadata of /domains/SampleDomain, loaded with the US locale and the UTC zone; field(),
     * group() and the filter tests look field ids up in it.
     */
    private static AdhocMetadata metadata;

    @BeforeClass
    public static void setUp() throws Exception {
        context = AdhocContext.get();
        metadata = context.getBean("adhocMetadataFactory", IAdhocMetadataFactory.class)
                .getDatasourceMetadata("/domains/SampleDomain", null, Locale.US, TimeZone.getTimeZone("UTC"));
    }

    @Test
    public void ordersGroupedByCountryCarryTotalsSumsAndACalculatedField() throws Exception {
        // A calculated field built on the order_quantity field: it gets its own runtime id and an
        // expression, and the detail rows are read back by that id.
        AdhocQueryField doubled = field("order_quantity");
        doubled.setId("FIELD_RUNTIME_EXP_doubled");
        doubled.setExpression("order_quantity * 2");
        // Three levels: the grand total, one group per customer country, and the order rows; the
        // total and the groups both sum order_quantity.
        AdhocMultiLevelQuery query = query(all(sum("order_quantity")),
                group("customer_country", sum("order_quantity")), details(field("order_id"), doubled));

        DataSetIterator total = run(query).getTopLevelIterator();
        // The total level has a single row; its 86 equals the six country sums below,
        // 13+9+16+6+17+25.
        total.next();
        assertEquals(86, ((Number) total.getObject("order_quantity")).intValue());
        List<String> groups = new ArrayList<String>();
        DataSetIterator country = total.getSubIterator();
        while (country.next()) {
            groups.add(country.getObject("customer_country") + "=" + country.getObject("order_quantity"));
        }
        // Groups come back in ascending country order, which the positional step into Norway below
        // relies on.
        assertEquals(Arrays.asList("Denmark=13", "France=9", "Germany=16", "Norway=6", "Spain=17", "UK=25"), groups);

        // Norway's orders with the quantity doubled.
        country.rewind();
        // After the rewind, four next() calls stop on the fourth group: Denmark, France, Germany,
        // Norway.
        for (int i = 0; i < 4; i++) {
            country.next();
        }
        List<String> orders = new ArrayList<String>();
        DataSetIterator detail = country.getSubIterator();
        while (detail.next()) {
            orders.add(detail.getObject("order_id") + ":" + detail.getObject("FIELD_RUNTIME_EXP_doubled"));
        }
        // Norway's sum of 6 comes from order 7 with quantity 1 and order 18 with quantity 5,
        // doubled to 2 and 10.
        assertEquals(Arrays.asList("7:2", "18:10"), orders);
    }

    @Test
    public void aPageOfTheFlattenedRowsRepeatsTheGroupAndItsSumOnEachDetailRow() throws Exception {
        // No total level: the flattened set has one row per order, and each row carries its
        // country and that country's sum.
        AdhocMultiLevelQuery query = query(group("customer_country", sum("order_quantity")), details(field("order_id")));
        // The flattened view is built from the query and its compiled result; this five-row page
        // starts on Denmark's last two orders and runs into France's first three.
        DataSetIterator rows = FlattenedWorkingDataSet.create(query, run(query)).getPage(3, 5).getIterator();
        List<String> page = new ArrayList<String>();
        while (rows.next()) {
            // Columns are read by position: group value, group sum, order id.
            page.add(rows.getObject(0) + " " + rows.getObject(1) + " " + rows.getObject(2));
        }
        assertEquals(Arrays.asList("Denmark 13 27", "Denmark 13 28", "France 9 8", "France 9 14", "France 9 17"), page);
    }

    @Test
    public void aPageOfAFlatQueryReadsTheColumnsOfTheWholeSet() throws Exception {
        // A flat query, not a multi-level one, so it is compiled through the strategy directly
        // rather than through run().
        AdhocFlatQuery query = new AdhocFlatQuery();
        query.addGroup(metadata.findField("customer_country"));
        query.addResultField(sum("order_quantity"));
        FlattenedWorkingDataSet whole = FlattenedWorkingDataSet.create(query, context.getBean("dataStrategyService", DataStrategyService.class)
                .getDataStrategy(metadata, (String) null).compile(query, new HashMap<String, Object>()).getWorkingDataSet());
        // The two rows are France and Germany, the second and third countries in the order seen
        // above.
        DataSetIterator rows = whole.getPage(1, 2).getIterator();
        List<String> page = new ArrayList<String>();
        while (rows.next()) {
            // Columns are read by the names the flattened set reports: the first is the group, the
            // second the sum.
            page.add(rows.getObject(whole.getColumnNames().get(0)) + " " + rows.getObject(whole.getColumnNames().get(1)));
        }
        assertEquals(Arrays.asList("France 9", "Germany 16"), page);
    }

    @Test
    public void aDescendingSortHoldsAfterAnotherQueryOnTheDomainRan() throws Exception {
        // A first query on the domain runs and is thrown away, so that the sorted query below runs
        // after another one.
        run(query(group("customer_country", sum("order_quantity")), details(field("order_id"))));
        AdhocMultiLevelQuery query = query(group("customer_country", sum("order_quantity")), details(field("order_id")));
        // A false flag on order_id gives descending order, as the expected [18, 7] shows.
        query.setSortFields(new ArrayList<AdhocTableSortField>(Arrays.asList(new AdhocTableSortField("order_id", false))));
        DataSetIterator country = run(query).getTopLevelIterator();
        // Four next() calls land on Norway, whose orders 7 and 18 come back ascending in the first
        // test.
        for (int i = 0; i < 4; i++) {
            country.next();
        }
        List<Object> orders = new ArrayList<Object>();
        DataSetIterator detail = country.getSubIterator();
        while (detail.next()) {
            orders.add(detail.getObject("order_id"));
        }
        assertEquals("[18, 7]", orders.toString());
    }

    @Test
    public void averagesWithoutDetailsAreTakenOverAllRowsOfEachGroupAndOfTheTotal() throws Exception {
        // As the program builds it: one list of aggregations on every level.
        AdhocQueryField price = avg("product_price"), quantity = avg("order_quantity");
        // No details level, so each average is computed on its own level; the same two field
        // objects sit on both levels.
        DataSetIterator total = run(query(all(price, quantity), group("product_category", price, quantity))).getTopLevelIterator();
        total.next();
        List<String> averages = new ArrayList<String>();
        averages.add(round(total.getObject("product_price")) + " " + round(total.getObject("order_quantity")));
        DataSetIterator category = total.getSubIterator();
        while (category.next()) {
            averages.add(category.getObject("product_category") + " " + round(category.getObject("product_price")) + " " + round(category.getObject("order_quantity")));
        }
        // The totals are taken over all 30 order rows, not over the category means: quantities
        // give 86/30 = 2.867, while the mean of 2.214, 3.400 and 3.500 would be 3.038. Per
        // category it is 31/14, 34/10 and 21/6.
        assertEquals(Arrays.asList("73.799 2.867", "Furniture 141.529 2.214", "Home 19.517 3.400", "Stationery 6.233 3.500"), averages);
        // Over the products alone: the mean of the eight prices, not of the three category means.
        price = avg("product_price");
        total = run(query(all(price), group("product_category", price))).getTopLevelIterator();
        total.next();
        // Unlike the 73.799 above, where order_quantity in the query puts the average over the
        // order rows (2213.97 of prices / 30), here it is taken over the products.
        assertEquals("88.218", round(total.getObject("product_price")));
    }

    @Test
    public void customersAndProductsWithoutAnOrdersFieldAreJoinedThroughTheOrders() throws Exception {
        List<String> sums = new ArrayList<String>();
        // No orders field is asked for, yet customers and products are joined through the orders,
        // so each price counts once per order; the six sums add up to 2213.97.
        DataSetIterator country = run(query(group("customer_country", sum("product_price")))).getTopLevelIterator();
        while (country.next()) {
            sums.add(country.getObject("customer_country") + "=" + country.getObject("product_price"));
        }
        assertEquals(Arrays.asList("Denmark=516.80", "France=207.54", "Germany=350.50", "Norway=238.90", "Spain=365.68", "UK=534.55"), sums);

        // The categories a customer ordered from.
        DataSetIterator customer = run(query(group("customer_name"), details(field("product_category")))).getTopLevelIterator();
        // The empty loop advances the groups until it reaches the customer whose orders are read
        // next; if that name were missing, the iterator would simply run out.
        while (customer.next() && !"Ines Jensen".equals(customer.getObject("customer_name"))) {
        }
        List<Object> categories = new ArrayList<Object>();
        DataSetIterator detail = customer.getSubIterator();
        while (detail.next()) {
            categories.add(detail.getObject("product_category"));
        }
        // One detail row per order, so categories repeat: five orders cover three categories.
        assertEquals("[Furniture, Furniture, Home, Stationery, Stationery]", categories.toString());
    }

    @Test
    public void aSqlTopicTakesTheValueOfItsParameter() throws Exception {
        RepositoryService repository = context.getBean("concreteRepository", RepositoryService.class);
        // Saves the orders report built by AdhocContext under /public, then loads its metadata as
        // a topic.
        repository.saveResource(null, AdhocContext.ordersReport(repository, "/public", "OrdersTopic"));
        AdhocMetadata topic = context.getBean("adhocMetadataFactory", IAdhocMetadataFactory.class)
                .getTopicMetadata("/public/OrdersTopic", Locale.US, TimeZone.getTimeZone("UTC"));
        AdhocDataStrategy strategy = context.getBean("dataStrategyService", DataStrategyService.class).getDataStrategy(topic, (String) null);
        // For this topic, the default choice is the SQL query strategy, not a domain strategy.
        assertTrue(strategy instanceof SQLQueryDataStrategy);
        List<String> results = new ArrayList<String>();
        // Compiles the same query twice, with minQuantity set to 4 and then to 2.
        for (int least : new int[] {4, 2}) {
            // The fields are built fresh on each pass from the topic's QUANTITY and ID fields.
            AdhocQueryField quantity = new AdhocQueryField((AdhocField) topic.findField("QUANTITY"));
            quantity.setAggregateFunction("Sum");
            AdhocQueryField id = new AdhocQueryField((AdhocField) topic.findField("ID"));
            CompiledQuery compiled = strategy.compile(query(all(quantity), details(id)),
                    Collections.<String, Object>singletonMap("minQuantity", least));
            WorkingDataSet orders = compiled.getWorkingDataSet();
            DataSetIterator total = orders.getTopLevelIterator();
            total.next();
            // the native query as the designer shows it, with the value of the parameter
            results.add(orders.getRowCount() + " rows, " + total.getObject("QUANTITY") + ", "
                    + compiled.getQueryNativeString().replaceAll("(?s).*(QUANTITY >= \\S+).*", "$1"));
        }
        // The lower bound lets more orders through: 10 rows totalling 45 at 4, 24 rows totalling
        // 80 at 2. The regex keeps only the bound's text from the native query.
        assertEquals(Arrays.asList("10 rows, 45, QUANTITY >= 4", "24 rows, 80, QUANTITY >= 2"), results);
        // compiled without the wrapping query, the parameter's value is taken too
        AdhocQueryField quantity = new AdhocQueryField((AdhocField) topic.findField("QUANTITY"));
        quantity.setAggregateFunction("Sum");
        // The third argument false compiles without the wrapping query, and the bound of 4 still
        // gives the same total of 45.
        DataSetIterator total = strategy.compile(query(all(quantity)), Collections.<String, Object>singletonMap("minQuantity", 4), false)
                .getWorkingDataSet().getTopLevelIterator();
        total.next();
        assertEquals("45", String.valueOf(total.getObject("QUANTITY")));
    }

    @Test
    public void theLeastAndGreatestValuesOfAMeasureAndOfADateField() throws Exception {
        AdhocDataStrategy strategy = context.getBean("dataStrategyService", DataStrategyService.class).getDataStrategy(metadata, (String) null);
        // getSummaries returns one value for each function passed, in the same order: lowest
        // first, then highest.
        assertEquals("[3.20, 399.00]", strategy.getSummaries("product_price", AggregateCreator.Function.Lowest, AggregateCreator.Function.Highest).toString());
        assertEquals("[2023-01-07, 2023-12-23]", strategy.getSummaries("order_date", AggregateCreator.Function.Lowest, AggregateCreator.Function.Highest).toString());
    }

    @Test
    public void aDistinctCountTotalsOverTheWholeDataWithDetailsHiddenAndShown() throws Exception {
        List<String> counts = new ArrayList<String>();
        // The same query runs without and then with a details level; both passes must yield the
        // same line.
        for (boolean details : new boolean[] {false, true}) {
            // A single field object is placed on both the total and the group level.
            AdhocQueryField customers = distinct("customer_name");
            AdhocMultiLevelQuery query = details
                    ? query(all(customers, distinct("product_category")), group("customer_country", customers), details(field("order_id")))
                    : query(all(customers, distinct("product_category")), group("customer_country", customers));
            DataSetIterator total = run(query).getTopLevelIterator();
            total.next();
            String line = total.getObject("customer_name") + " " + total.getObject("product_category");
            DataSetIterator country = total.getSubIterator();
            while (country.next()) {
                line += " " + country.getObject("customer_country") + "=" + country.getObject("customer_name");
            }
            counts.add(line);
        }
        // 9 distinct customers and 3 distinct categories over the whole data; the per-country
        // counts are 1, 1, 2, 1, 2 and 2.
        String expected = "9 3 Denmark=1 France=1 Germany=2 Norway=1 Spain=2 UK=2";
        assertEquals(Arrays.asList(expected, expected), counts);
    }

    @Test
    public void textComparisonsOfAFilterGoToTheDatabase() throws Exception {
        AdhocMultiLevelQuery query = query(details(field("order_id"), field("customer_name"), field("product_name")));
        // One sub-filter holds the whole text formula; the optimizer gets a null letter formula,
        // so the filter stands alone.
        query.setOptimizedFilter(new QueryFilterOptimizer(metadata, Collections.singletonList(new SubFilter(SubFilter.Source.DATA_CHOOSER_NO_PROMPT, "1", "customer_name",
                metadata.getFieldExpressionEvaluator().parseExpression("(startsWith(customer_name, 'Ben') or endsWith(customer_name, 'Jensen'))"
                        + " and not contains(product_name, 'Chair')"))), null).getOptimizedQueryFilter());
        // The ids are the orders whose customer name starts with Ben or ends with Jensen and whose
        // product name lacks Chair.
        assertEquals("[3, 9, 10, 11, 12, 15, 27, 28]", sortedOrderIds(query));
    }

    @Test
    public void aNegatedListOfMoreThanAThousandValuesLeavesOutEveryOne() throws Exception {
        StringBuilder ids = new StringBuilder("3");
        // The list runs from 3 to 1003, which is 1001 values.
        for (int id = 4; id <= 1003; id++) {
            ids.append(", ").append(id);
        }
        AdhocMultiLevelQuery query = query(details(field("order_id")));
        query.setOptimizedFilter(new QueryFilterOptimizer(metadata, Collections.singletonList(new SubFilter(SubFilter.Source.DATA_CHOOSER_NO_PROMPT, "1", "order_id",
                metadata.getFieldExpressionEvaluator().parseExpression("not (order_id in (" + ids + "))"))), null).getOptimizedQueryFilter());
        // Only orders 1 and 2 lie outside the list, so they alone remain.
        assertEquals("[1, 2]", sortedOrderIds(query));
    }

    @Test
    public void aFilterFormulaUsingALetterPlainAndNegatedKeepsBothMeanings() throws Exception {
        // France's Home orders, and the Stationery orders from outside France.
        List<SubFilter> subFilters = new ArrayList<SubFilter>();
        // Each entry gives a letter, a field and a comparison; the letter is both the sub-filter's
        // id and the letter the formula refers to.
        String[][] letters = {{"A", "customer_country", "customer_country == 'France'"},
                {"B", "product_category", "product_category == 'Home'"}, {"C", "product_category", "product_category == 'Stationery'"}};
        for (String[] letter : letters) {
            SubFilter filter = new SubFilter(SubFilter.Source.DATA_CHOOSER_NO_PROMPT, letter[0], letter[1],
                    metadata.getFieldExpressionEvaluator().parseExpression(letter[2]));
            filter.setLetter(letter[0]);
            subFilters.add(filter);
        }
        AdhocMultiLevelQuery query = query(details(field("order_id")));
        // A is used both plainly and negated, so each use must keep its own meaning.
        query.setOptimizedFilter(new QueryFilterOptimizer(metadata, subFilters, "(A and B) or (not A and C)").getOptimizedQueryFilter());
        // France's Home orders, together with the Stationery orders from every other country.
        assertEquals("[1, 9, 17, 25, 27, 28]", sortedOrderIds(query));
    }

    @Test
    public void theLettersOfAnAndFormulaKeepTheirSources() throws Exception {
        // France's orders but its Home ones: the dynamic filter goes in memory, as the strategy is set to apply them
        SubFilter country = new SubFilter(SubFilter.Source.DATA_CHOOSER_NO_PROMPT, "1", "customer_country",
                metadata.getFieldExpressionEvaluator().parseExpression("customer_country == 'France'"));
        // The letters A and B tie these sub-filters to the formula "A and not B".
        country.setLetter("A");
        SubFilter category = new SubFilter(SubFilter.Source.DYNAMIC, "2", "product_category",
                metadata.getFieldExpressionEvaluator().parseExpression("product_category == 'Home'"));
        category.setLetter("B");
        OptimizedQueryFilter filter = new QueryFilterOptimizer(metadata, Arrays.asList(country, category), "A and not B").getOptimizedQueryFilter();
        CommonDomainDataStrategy strategy = (CommonDomainDataStrategy) context.getBean("dataStrategyService", DataStrategyService.class).getDataStrategy(metadata, (String) null);
        // Makes the strategy apply DYNAMIC-source filters in memory instead of pushing them to the
        // database.
        strategy.setApplyDynamicFilterInMemory(true);
        // Only A, from the data chooser, is pushed down; B, from the DYNAMIC source, stays in
        // memory, with the negation the formula gives it.
        assertEquals("[(customer_country == 'France')]", filter.getPushDownFilters(strategy, false).toString());
        assertEquals("[not (product_category == 'Home')]", filter.getInMemoryFilters(strategy, false).toString());
    }

    @Test
    public void aFilterWithAFunctionTheProgramDoesNotDefineGetsTheDatabasesRefusal() throws Exception {
        AdhocMultiLevelQuery query = query(details(field("order_id"), field("order_date")));
        query.setOptimizedFilter(new QueryFilterOptimizer(metadata, Collections.singletonList(new SubFilter(SubFilter.Source.DATA_CHOOSER_NO_PROMPT, "1", "order_date",
                metadata.getFieldExpressionEvaluator().parseExpression("order_date == Date()"))), null).getOptimizedQueryFilter());
        try {
            // Compiling must throw JSException; if run() returns, fail() ends the test.
            run(query);
            fail();
        } catch (JSException e) {
            assertEquals("ADH_1009_SQL_GENERATE_ERROR", e.getMessage());
        }
    }

    private static String round(Object number) {
        // Locale.ROOT keeps the decimal point as '.', so 86/30 = 2.8666… becomes "2.867".
        return String.format(Locale.ROOT, "%.3f", ((Number) number).doubleValue());
    }

    /**
     * Counts the distinct values of the field.
     */
    private static AdhocQueryField distinct(String id) {
        AdhocQueryField field = field(id);
        field.setAggregateFunction("CountDistinct");
        return field;
    }

    /**
     * Averages the field.
     */
    private static AdhocQueryField avg(String id) {
        AdhocQueryField field = field(id);
        field.setAggregateFunction("Average");
        return field;
    }

    /** The order ids of the query's rows, sorted. */
    private static String sortedOrderIds(AdhocMultiLevelQuery query) throws Exception {
        DataSetIterator order = run(query).getTopLevelIterator();
        List<Object> orders = new ArrayList<Object>();
        while (order.next()) {
            orders.add(order.getObject("order_id"));
        }
        // The ids sort as numbers, so 10 comes after 9 rather than after 1, as the expected
        // strings show.
        Collections.sort((List) orders);
        return orders.toString();
    }

    /**
     * A null preference lets the service choose the strategy for the domain, and no parameters are
     * passed.
     */
    private static WorkingDataSet run(AdhocMultiLevelQuery query) throws Exception {
        AdhocDataStrategy strategy = context.getBean("dataStrategyService", DataStrategyService.class).getDataStrategy(metadata, (String) null);
        return strategy.compile(query, new HashMap<String, Object>()).getWorkingDataSet();
    }

    /**
     * Links each level to the one that follows it, so the argument order is the order of the
     * levels from the top; a single level is left unlinked, and every level but the last must be
     * an AbstractMultiLevel.
     */
    private static AdhocMultiLevelQuery query(MultiLevelLevel... levels) {
        for (int i = 1; i < levels.length; i++) {
            ((AbstractMultiLevel) levels[i - 1]).setNextLevel(levels[i]);
        }
        AdhocMultiLevelQuery query = new AdhocMultiLevelQuery();
        query.setLevels(new ArrayList<MultiLevelLevel>(Arrays.asList(levels)));
        return query;
    }

    private static AdhocQueryField field(String id) {
        // Wraps the metadata field of that id, cast to AdhocField, as a query field with no
        // aggregate.
        return new AdhocQueryField((AdhocField) metadata.findField(id));
    }

    /**
     * Sums the field.
     */
    private static AdhocQueryField sum(String id) {
        AdhocQueryField field = field(id);
        field.setAggregateFunction("Sum");
        return field;
    }

    private static AllLevel all(Field... measures) {
        // The grand-total level, carrying the given measures.
        AllLevel level = new AllLevel();
        level.setFieldsOnLevel(new ArrayList<Field>(Arrays.asList(measures)));
        return level;
    }

    private static GroupsLevel group(String id, Field... measures) {
        // A group level on the field, with the id passed again as the group's second argument,
        // plus the measures computed per group.
        GroupsLevel level = new GroupsLevel(new AdhocGroup((AdhocField) metadata.findField(id), id));
        level.setFieldsOnLevel(new ArrayList<Field>(Arrays.asList(measures)));
        return level;
    }

    private static DetailsLevel details(Field... fields) {
        // The detail level, listing the given fields for each row.
        DetailsLevel level = new DetailsLevel();
        level.setFieldsOnLevel(new ArrayList<Field>(Arrays.asList(fields)));
        return level;
    }
}
