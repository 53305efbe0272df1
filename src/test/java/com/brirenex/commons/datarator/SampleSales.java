/*
 * Five fixed rows in a known order, fed to the data engine and expression tests. Those tests trace
 * their expected sums, sort orders and page slices from these values and this row order.
 */
package com.brirenex.commons.datarator;

import com.brirenex.commons.dataset.CacheableDataSet;
import com.brirenex.commons.dataset.DataSetCacheOptions;
import com.brirenex.commons.dataset.DataSetException;

import java.math.BigDecimal;
import java.util.Arrays;

/**
 * Sample rows (region, product, amount, price) as a data set the cache can fetch.
 */
public class SampleSales extends ArrayDataSet implements CacheableDataSet {

    public SampleSales() {
        // The columns are declared before the rows are set, so each Object[] lines up by position
        // with region, product, amount and price.
        super(new DataColumnFactory(), null);
        addColumnInfo("region", "java.lang.String");
        addColumnInfo("product", "java.lang.String");
        addColumnInfo("amount", "java.lang.Integer");
        addColumnInfo("price", "java.math.BigDecimal");
        setRowData(Arrays.asList(
                new Object[] {"West", "Pear", 20, new BigDecimal("1.50")},
                new Object[] {"East", "Apple", 10, new BigDecimal("2.00")},
                new Object[] {"West", "Apple", 7, new BigDecimal("2.00")},
                new Object[] {"East", "Pear", 5, new BigDecimal("1.50")},
                new Object[] {"West", "Apple", 3, new BigDecimal("2.50")}));
    }

    public Object getCacheKey() {
        // Every instance reports the same fixed key.
        return "sales";
    }

    public DataSetCacheOptions getCacheOptions() {
        return new DataSetCacheOptions();
    }

    /**
     * The rows as the program's data set cache hands them to views.
     */
    public static WorkingDataSet working() throws DataSetException {
        // A new cache is built on each call, so a test never shares a working data set built by
        // another call.
        return new DataSetCacheImpl().getWorkingDataSet(new SampleSales(), null, null);
    }
}
