/*
 * Offset and page-size checks for one-dimensional results, where sizes holds a single row count.
 * getPage in the base class calls getSizes before these checks, so sizes is filled when they read
 * it. It also passes copies, so the arrays can be replaced or changed here.
 */
package com.brirenex.ji.adhoc_engine.execution.paging;

import com.brirenex.commons.datarator.PagedDataSet;
import com.brirenex.ji.adhoc_engine.query.LinkedQuery;

import java.util.Arrays;

public abstract class BaseFlatQueryResultPager<BaseDataset, PagedDataset extends PagedDataSet>
        extends AbstractResultPager<BaseDataset,PagedDataset> {

    public BaseFlatQueryResultPager( LinkedQuery linkedQuery, BaseDataset data) {
        super(linkedQuery, data);
    }

    @Override
    protected int[] checkOffsets(int[] offsets) throws PagingException {
        // Missing or empty offsets mean starting at row 0; an offset equal to the row count passes
        // and yields an empty page.
        if (offsets == null || offsets.length == 0) {
            offsets = new int[] {
                    0
            };
        }
        else {
            if (offsets[0] > sizes[0] || offsets[0] < 0) {
                raisePagingException(
                        OFFSET_ERROR_MESSAGE,
                        "paging.offset.out.of.range",
                        "[0]",
                        Arrays.toString(sizes)
                );
            }
        }
        return offsets;
    }

    @Override
    protected int[] checkPageSizes(int[] pageSizes, int[] offsets) throws PagingException {
        // Clamps the page to the rows left after the offset: with 10 rows and offset 4, no page
        // size gives 6, and a requested 20 becomes min(20, 6) = 6.
        int offset = offsets == null ? 0 : offsets[0];
        if (pageSizes == null || pageSizes.length <= 0) {
            pageSizes = new int[] { sizes[0] - offset };
        }
        else {
            pageSizes[0] = Math.min(pageSizes[0], sizes[0] - offset);
        }
        // When called through getPage, only a negative requested size can fail here, since the
        // checked offset never exceeds the row count.
        if (pageSizes[0] < 0) {
            raisePagingException(
                    LIMIT_ERROR_MESSAGE,
                    "paging.page.size.out.of.range",
                    "[0]"
            );
        }
        return pageSizes;
    }

}
