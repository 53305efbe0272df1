/*
 * Checks the grouping, crosstab, sorting and paging engine against the five SampleSales rows. Each
 * test builds its own WorkingDataSet from SampleSales.working(), so levels, sort orders and
 * measures added in one test never reach another. The grouped tests walk nested DataSetIterators:
 * getTopLevelIterator for the first level, then getSubIterator for each level below, down to the
 * detail rows. The crosstab tests use the dimension view of the same rows, with axes built by
 * axis(). The column and names helpers flatten iterator or tree output into lists, so expected
 * values can be compared as plain strings.
 */
package com.brirenex.commons.datarator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.brirenex.commons.datarator.jr.DataratorJRDataSource;
import com.brirenex.commons.dataset.DataSetException;
import com.brirenex.commons.dataset.DataSetIterator;
import com.brirenex.commons.dimengine.DimensionDataSetImpl;
import com.brirenex.commons.dimengine.TreeNode;
import com.brirenex.commons.dimengine.axistransform.SortAxisByMeasure;
import com.brirenex.commons.query.AxisName;
import com.brirenex.commons.query.BaseQueryAxis;
import com.brirenex.commons.query.BaseQueryLevel;
import com.brirenex.commons.query.QueryLevel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.design.JRDesignField;
import org.junit.Test;

/**
 * The data engine as views use it: sample rows fetched through the data set cache into a working
 * data set, then grouped, cross-tabulated, sorted and paged.
 */
public class DataEngineTest {

    /** Region totals of the sample: East 10 + 5, West 20 + 7 + 3. */
    @Test
    public void groupsByOneLevelWithGrandAndGroupTotals() throws Exception {
        WorkingDataSet wds = SampleSales.working();
        // addAllLevel gives one group row above the regions, and both the "top" column and the
        // single top.next() below depend on that row. groupsByTwoLevels omits it and gets regions
        // straight from the top iterator.
        wds.addAllLevel();
        // Passing true sorts the region members ascending, which is why East comes before West;
        // the descending test passes false.
        wds.addLevel("byRegion", true, Collections.singletonList("region"));
        wds.addLevelColumn("top", "total", "Sum(amount)", "java.lang.Long");
        wds.addLevelColumn("byRegion", "regionTotal", "Sum(amount)", "java.lang.Long");
        wds.addLevelColumn("byRegion", "rows", "CountAll()", "java.lang.Integer");

        DataSetIterator top = wds.getTopLevelIterator();
        assertTrue(top.next());
        // 45 = 20 + 10 + 7 + 5 + 3, the sum of all five amounts. The column is declared as Long,
        // so the literal must be 45L for the equality to hold.
        assertEquals(45L, top.getObject("total"));
        // LinkedHashMap keeps the iterator's order, so the string comparison also checks that East
        // comes before West.
        Map<Object, List<Object>> regions = new LinkedHashMap<Object, List<Object>>();
        DataSetIterator region = top.getSubIterator();
        while (region.next()) {
            regions.put(region.getObject("region"), Arrays.asList(region.getObject("regionTotal"), region.getObject("rows")));
        }
        // CountAll gives the row count of each group, and the two counts add up to the five sample
        // rows.
        assertEquals("{East=[15, 2], West=[30, 3]}", regions.toString());
    }

    /** Region then product: West/Apple adds its two rows, details stay under their group. */
    @Test
    public void groupsByTwoLevels() throws Exception {
        WorkingDataSet wds = SampleSales.working();
        wds.addLevel("byRegion", true, Collections.singletonList("region"));
        // The lower level lists both region and product, so its groups form inside each region;
        // West/Apple gathers the rows with amounts 7 and 3.
        wds.addLevel("byProduct", true, Arrays.asList("region", "product"));
        wds.addLevelColumn("byRegion", "regionTotal", "Sum(amount)", "java.lang.Long");
        wds.addLevelColumn("byProduct", "productTotal", "Sum(amount)", "java.lang.Long");
        // Revenue sums amount times price row by row: for West/Apple, 7 * 2.00 + 3 * 2.50 = 14.00
        // + 7.50 = 21.50, kept at two decimals by BigDecimal.
        wds.addLevelColumn("byProduct", "revenue", "Sum(amount * price)", "java.math.BigDecimal");

        List<String> seen = new ArrayList<String>();
        DataSetIterator region = wds.getTopLevelIterator();
        while (region.next()) {
            seen.add(region.getObject("region") + "=" + region.getObject("regionTotal"));
            DataSetIterator product = region.getSubIterator();
            while (product.next()) {
                int details = 0;
                // Counts the detail rows under one product group by walking its sub-iterator to
                // the end.
                for (DataSetIterator d = product.getSubIterator(); d.next(); ) details++;
                seen.add(product.getObject("product") + "=" + product.getObject("productTotal") + "/"
                        + product.getObject("revenue") + "/" + details);
            }
        }
        // Every group has one detail row except West/Apple, which has 2. East/Apple revenue is 10
        // * 2.00 = 20.00 and West/Pear is 20 * 1.50 = 30.00.
        assertEquals(Arrays.asList("East=15", "Apple=10/20.00/1", "Pear=5/7.50/1",
                "West=30", "Apple=10/21.50/2", "Pear=20/30.00/1"), seen);
    }

    /** A level added in descending order lists its members last first: West, then East. */
    @Test
    public void aDescendingLevelListsItsMembersInDescendingOrder() throws Exception {
        WorkingDataSet wds = SampleSales.working();
        wds.addLevel("byRegion", false, Collections.singletonList("region"));
        // With no addAllLevel, the region level is the top level, so its iterator yields the
        // region members directly.
        assertEquals(Arrays.asList("West", "East"), column(wds.getTopLevelIterator(), "region"));
    }

    /** Regions down, products across, Sum(amount) in the cells; the axis roots give the totals. */
    @Test
    public void crosstabOverTwoAxesGivesCellsAndTotals() throws Exception {
        // The dimension data set is a crosstab view of the same working rows. In both crosstab
        // tests the measure is added before initAxis is called.
        DimensionDataSetImpl dds = SampleSales.working().getDimensionDataSet();
        dds.addMeasure("amountSum", "Sum(amount)", "java.lang.Long", null, null);
        dds.initAxis(axis(AxisName.ROWS, "region"));
        dds.initAxis(axis(AxisName.COLUMNS, "product"));

        // Each axis node is a root whose children are the level members; the root itself stands
        // for the total across that axis.
        TreeNode rows = dds.getRowAxisNode();
        TreeNode columns = dds.getColumnAxisNode();
        assertEquals("[East, West]", names(rows));
        assertEquals("[Apple, Pear]", names(columns));
        TreeNode east = rows.getChildren().get(0), west = rows.getChildren().get(1);
        TreeNode apple = columns.getChildren().get(0), pear = columns.getChildren().get(1);
        assertEquals(10L, dds.getMeasure(apple, east));
        assertEquals(5L, dds.getMeasure(pear, east));
        assertEquals(10L, dds.getMeasure(apple, west));
        assertEquals(20L, dds.getMeasure(pear, west));
        // Pairing the column root with a row member gives that row's total: West 10 + 20 = 30.
        assertEquals(30L, dds.getMeasure(columns, west));
        // Pairing the row root with a column member gives that column's total: Apple 10 + 10 = 20.
        assertEquals(20L, dds.getMeasure(apple, rows));
        assertEquals(45L, dds.getMeasure(columns, rows));
        // Looking up a path of member names returns a node equal to the West child of the row
        // axis.
        assertEquals(west, dds.getNodeByPath(AxisName.ROWS, Collections.singletonList("West")));
    }

    /** Sorted by amount, highest first, rows 2 to 4 of the sample. */
    @Test
    public void sortingAndPagingGiveTheSlice() throws Exception {
        WorkingDataSet wds = SampleSales.working();
        // Passing false sorts descending. The all-group iterator yields the detail rows in that
        // order because no level has been added yet.
        wds.addSortOrder("amount", false);
        assertEquals(Arrays.asList(20, 10, 7, 5, 3), column(wds.getAllGroupIterator(), "amount"));

        // One group row for all rows, then the 5 details: offset 2, size 3 gives details 2..4.
        wds.addAllLevel();
        // Group rows and detail rows both count toward the offset, so the two rows skipped are the
        // all-rows group and the 20.
        PagedWorkingDataSet page = new PagedWorkingDataSet(wds, 2, 3, true);
        assertEquals(3, page.getPageSizes()[0]);
        DataSetIterator top = page.getTopLevelIterator();
        assertTrue(top.next());
        assertEquals(Arrays.asList(10, 7, 5), column(top.getSubIterator(), "amount"));
        // There is only one top group, so the iterator ends after it.
        assertTrue(!top.next());
    }

    /** A page across groups keeps the groups that have a row on the page, with their subtotal. */
    @Test
    public void pagingAcrossGroupsCountsGroupAndDetailRows() throws Exception {
        WorkingDataSet wds = SampleSales.working();
        wds.addAllLevel();
        wds.addLevel("byRegion", true, Collections.singletonList("region"));
        wds.addLevelColumn("byRegion", "regionTotal", "Sum(amount)", "java.lang.Long");
        // Passing true sorts the details ascending inside each region, which gives the order
        // traced below.
        wds.addSortOrder("amount", true);
        // Rows in order: top, East, 5, 10, West, 3, 7, 20. Offset 3, size 3: 10, West, 3.
        DataSetIterator top = new PagedWorkingDataSet(wds, 3, 3, true).getTopLevelIterator();
        assertTrue(top.next());
        List<String> seen = new ArrayList<String>();
        DataSetIterator region = top.getSubIterator();
        while (region.next()) {
            seen.add(region.getObject("region") + "=" + region.getObject("regionTotal"));
            seen.add(column(region.getSubIterator(), "amount").toString());
        }
        // Each kept region shows its full subtotal, 15 and 30, even though only one of its details
        // is on the page.
        assertEquals(Arrays.asList("East=15", "[10]", "West=30", "[3]"), seen);
    }

    /** The crosstab's rows sorted by their totals, highest first, then paged to the second row. */
    @Test
    public void crosstabSortedByMeasureAndPaged() throws Exception {
        DimensionDataSetImpl dds = SampleSales.working().getDimensionDataSet();
        dds.addMeasure("amountSum", "Sum(amount)", "java.lang.Long", null, null);
        BaseQueryAxis rows = axis(AxisName.ROWS, "region");
        // The row members are reordered by the measure, highest first, so West's 30 comes before
        // East's 15.
        rows.setTransform(new SortAxisByMeasure(Collections.<String>emptyList(), false, null));
        dds.initAxis(rows);
        dds.initAxis(axis(AxisName.COLUMNS, "product"));
        assertEquals("[West, East]", names(dds.getRowAxisNode()));

        // Each array has one entry per axis. Offset 1 with size 1 keeps only the second member on
        // both axes: East after the sort, and Pear.
        PagedMultidimensionalDataset page = new PagedMultidimensionalDataset(dds, new int[] {1, 1}, new int[] {1, 1});
        assertEquals("[East]", names(page.getRowAxisNode()));
        assertEquals("[Pear]", names(page.getColumnAxisNode()));
        // The paged East by Pear cell still reads 5, its value in the full data.
        assertEquals(5L, page.getMeasure(page.getColumnAxisNode().getChildren().get(0), page.getRowAxisNode().getChildren().get(0)));
    }

    /** Report fills read fields by name; a field the data set lacks is the fill's JRException. */
    @Test
    public void unknownFieldIsTheCallersError() throws Exception {
        // The report data source wraps a working set, and its first row is the first sample row,
        // West/Pear.
        DataratorJRDataSource source = new DataratorJRDataSource(SampleSales.working());
        assertTrue(source.next());
        assertEquals("Pear", source.getFieldValue(field("product")));
        try {
            source.getFieldValue(field("quantity"));
            fail("unknown field read");
        } catch (JRException e) {
            // The data set's own DataSetException is kept as the cause of the JRException that the
            // report fill sees.
            assertTrue(e.getCause() instanceof DataSetException);
        }
    }

    /**
     * Builds an axis with one visible String level named after a sample column, so the axis
     * members are that column's distinct values.
     */
    private static BaseQueryAxis axis(AxisName name, String levelName) {
        BaseQueryLevel level = new BaseQueryLevel();
        level.setName(levelName);
        level.setType("java.lang.String");
        BaseQueryAxis axis = new BaseQueryAxis(name);
        axis.setVisibleLevels(Collections.<QueryLevel>singletonList(level));
        return axis;
    }

    private static String names(TreeNode node) {
        List<String> names = new ArrayList<String>();
        for (TreeNode child : node.getChildren()) names.add(child.getPathNodeName());
        return names.toString();
    }

    private static List<Object> column(DataSetIterator it, String name) throws DataSetException {
        List<Object> values = new ArrayList<Object>();
        while (it.next()) values.add(it.getObject(name));
        return values;
    }

    private static JRDesignField field(String name) {
        JRDesignField f = new JRDesignField();
        f.setName(name);
        return f;
    }
}
