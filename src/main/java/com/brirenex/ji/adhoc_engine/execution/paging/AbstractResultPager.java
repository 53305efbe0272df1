package com.brirenex.ji.adhoc_engine.execution.paging;

import com.brirenex.commons.datarator.PagedDataSet;
import com.brirenex.jasperserver.dto.executions.QueryExecutionsErrorCode;
import com.brirenex.ji.adhoc_engine.query.AppQuery;
import com.brirenex.ji.adhoc_engine.query.LinkedQuery;

import java.util.Arrays;

/**
 * Base paging utility
 *
 * Pages over the results of an already executed query locally.
 * @param <BaseDataset> the dataset holding the full results
 * @param <PagedDataset> the dataset type returned for a page
 */
public abstract class AbstractResultPager<BaseDataset, PagedDataset extends PagedDataSet>
        implements ResultPager<PagedDataset> {

    public static final String OFFSET_ERROR_MESSAGE = "The specified row offset is invalid. The offset must be between \"%s\" and \"%s\".";
    public static final String LIMIT_ERROR_MESSAGE = "The specified page size is invalid. The page size must be greater than \"%s\".";
    /**
     * This is an array containing the maximum number of items for the i-th dimension:
     * Suppose we've got a 2 dimensions dataset (e.g. a Crosstab), sizes[0] is the number of
     * column items and sizes[1] is the number of row items.
     * 1 dimension dataset (e.g. a table), the sizes array will have a single value, being the
     * number of table rows.
     */
    protected int[] sizes;
    protected BaseDataset data;
    protected LinkedQuery linkedQuery;


    public AbstractResultPager( LinkedQuery linkedQuery,  BaseDataset data){
        this.data = data;
        this.linkedQuery = linkedQuery;
    }

    /**
     * Receives a copy of the caller's array and may return a new one. Null or empty means the
     * defaults.
     */
    protected abstract int[] checkOffsets(int[] offsets) throws PagingException ;

    protected abstract int[] checkPageSizes(int[] pageSizes, int[] offsets) throws PagingException;

    protected abstract PagedDataset getPagedDataSet(int[] offsets, int[] pageSizes) throws PagingException;

    @Override
    public PagedDataset getPage(int[] offsets, int[] pageSizes) throws PagingException {
        // Forces sizes to be computed first, because the check methods read the sizes field
        // directly.
        getSizes();
        // offsets cannot be larger than sizes !!
        offsets = checkOffsets(copyOf(offsets));

        // pageSize cannot exceed sizes !!
        pageSizes = checkPageSizes(copyOf(pageSizes), copyOf(offsets));
        return getPagedDataSet(offsets, pageSizes);
    }

    protected abstract void computeMaxSizes() throws PagingException;

    /**
     * This method computes (once) and returns the sizes for all the dimensions.
     */
    @Override
    public int[] getSizes() {
        // Null marks sizes as not yet computed. computeMaxSizes must assign the field, or it runs
        // again on every call.
        if (sizes == null) {
            computeMaxSizes();
        }

        return sizes;
    }


    @Override
    public AppQuery getQuery() {
        return linkedQuery.getAppQuery();
    }

    @Override
    public LinkedQuery getLinkedQuery() {
        return linkedQuery;
    }

    @Override
    public abstract boolean isTruncated();

    /**
     * The check methods overwrite entries of the arrays they get. Copying keeps the caller's
     * arrays unchanged. Offsets are copied again before being passed to checkPageSizes.
     */
    private int[] copyOf(int[] array) {
        if (array != null) {
            return Arrays.copyOf(array, array.length);
        }
        return null;
    }

    /**
     * Raise a paging exception with the message formatted with the given parameters.
     */
    void raisePagingException(final String message, final String errorCode, final Object... parameters) throws PagingException {
        String resultMessage = message;
        // Every %s in the message needs a parameter, otherwise String.format throws. Only an
        // explicit null array skips formatting.
        if (parameters != null) {
            resultMessage = String.format(message, parameters);
        }
        // This always throws, so callers can treat a raise as the end of the check.
        throw new PagingException(QueryExecutionsErrorCode.createDescriptorFrom(errorCode, resultMessage, parameters));
    }

}
