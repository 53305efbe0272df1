/*
 * Walks a multi-level grouped working data set as a flat list of rows, one row for each
 * combination of groups down to the deepest level, and returns only the page given by the data
 * set's offset and page size. A stack holds one iterator per level, with the top level at the
 * bottom. Each row step advances the deepest iterator, pops any exhausted ones, and refills the
 * lower levels from the new parent's sub-iterators. getObject uses a column's fieldType and level
 * properties to pick the iterator to read from.
 */
package com.brirenex.ji.adhoc.strategy;

import com.brirenex.commons.adhoc.AdhocField;
import com.brirenex.commons.datarator.AbstractDataSetIterator;
import com.brirenex.commons.datarator.ColumnInfo;
import com.brirenex.commons.datarator.WorkingDataSet;
import com.brirenex.commons.dataset.DataSet;
import com.brirenex.commons.dataset.DataSetException;
import com.brirenex.commons.dataset.DataSetIterator;
import com.brirenex.commons.query.MultiLevelLevel;
import com.brirenex.ji.adhoc.query.AdhocMultiLevelQuery;

import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;

public class WorkingDataSetFlatIterator extends AbstractDataSetIterator {
    private final FlattenedWorkingDataSet flattenedWorkingDataSet;
    private List <MultiLevelLevel> levels;
    private Set <String> fieldTypeValues;
    private int offset, pageSize;
    private WorkingDataSet wds;
    private Stack <DataSetIterator> levelIterators = new Stack <DataSetIterator> ();
    /**
     * Each level's position in levels is also its iterator's index in the stack once it is full,
     * because fillIterators pushes the top level first.
     */
    private Map <String /* Level Name */, Integer /* level index*/ > levelIndex = new LinkedHashMap <String,Integer> ();
    /**
     * Counts every goToNext call, including the rows skipped before offset and the final call that
     * finds no more rows.
     */
    private int counter = 0;

    public WorkingDataSetFlatIterator (FlattenedWorkingDataSet flattenedWorkingDataSet,
            List <MultiLevelLevel> levels, Set <String> fieldTypeValues) {
        this.flattenedWorkingDataSet = flattenedWorkingDataSet;
        this.wds = flattenedWorkingDataSet.getWorkingDataSet();
        this.levels = levels;
        this.fieldTypeValues = fieldTypeValues;
        this.offset = flattenedWorkingDataSet.getOffset();
        this.pageSize = flattenedWorkingDataSet.getPageSize();
        int position = 0;
        for (MultiLevelLevel level : levels) {
            levelIndex.put(level.getName(),position++);
        }
        // The pre-pass for time-balance aggregates runs only for a multi-level query that has a
        // date-time aggregate and measures. A failure is logged and construction still finishes.
        if (wds.getExecutionQuery().containsDateTimeAggregate() 
                && (wds.getExecutionQuery() instanceof AdhocMultiLevelQuery) 
                & wds.getExecutionQuery().hasMeasures()) {
            try {
                initTimeBalanceCalcs();
            } catch(Exception e) {
                FlattenedWorkingDataSet.log.error("Error initializing FlatIterator for Time Balance Calcs", e);
            }
        }
    }
    
    private void initTimeBalanceCalcs () throws Exception {
        if (wds != null) {
            // Moves to the first top-level row and walks all of its subgroups, then reads each
            // measure on that top-level row so its aggregate is computed.
            DataSetIterator gi = wds.getTopLevelIterator();
            gi.next();
            recurseGroupsAndRowsForFlattenedViewModel(gi.getSubIterator(), 0, new LinkedList<String>());
            for (AdhocField c : ((AdhocMultiLevelQuery) wds.getExecutionQuery()).getMeasures()) {
                String aggregateColumn = c.getId();
                // Fetch the value from gi so that the aggregate gets computed.
                ColumnInfo aggregateInfo = gi.getColumnInfo(aggregateColumn);
                if (aggregateInfo == null) {
                    throw new IllegalStateException(
                            String.format("Cannot find column info for aggregate column \"%s\"", aggregateColumn));
                }
                // The value is discarded; only the read matters here.
                gi.getObject(aggregateColumn);
            }
        }
    }
    
    private boolean recurseGroupsAndRowsForFlattenedViewModel(DataSetIterator i,
            int groupLevel, Deque<String> groupLabels) throws Exception {
        int counter = -1;  // -1 to indicate nothing yet on this level
        
        // Works depth first: a row's subgroups are fully read before that row's own measures. The
        // label is removed after the recursion so groupLabels stays the same size at each level.
        while (i != null && i.next()) {
            counter++;
            // Iterate over and execute all subgroups first
            DataSetIterator subi = i.getSubIterator();
            if (subi != null) {
                Object val = i.getObject(0);
                groupLabels.add(val.toString());
                recurseGroupsAndRowsForFlattenedViewModel(subi, groupLevel + 1, groupLabels);
                groupLabels.removeLast();
                for (int j = 0; j < ((AdhocMultiLevelQuery)wds.getExecutionQuery()).getMeasures().size(); j++) {
                    AdhocField thisColumn = ((AdhocMultiLevelQuery)wds.getExecutionQuery()).getMeasures().get(j);
                    i.getObject(thisColumn.getId());                    
                 }
            }
        }
        return false;
    }
    

    /**
     * Pushes iterators until there is one per level. Each new iterator is the sub-iterator of the
     * current top iterator and is left on its first row. A missing sub-iterator or an empty one
     * throws IllegalArgumentException.
     */
    protected void fillIterators () throws DataSetException {
        while (levelIterators.size() < levels.size ()) {
            DataSetIterator dsi = null;
            if (levelIterators.isEmpty()) {
                dsi = wds.getTopLevelIterator ();
            } else {
                dsi = levelIterators.peek ().getSubIterator ();
            }
            if (dsi == null) {
                throw new IllegalArgumentException
                    ("mismatch of query levels ("+levels.size ()+") and level iterators ("+levelIterators.size ()+")");
            }
            dsi.setCacheable(true);
            levelIterators.push (dsi);
            if (! dsi.next()) {
                throw new IllegalArgumentException("encountered empty iterator");
            }
        }
    }
    /**
     * The level's index into levels is used directly as the stack index, so a result only exists
     * after fillIterators has run.
     */
    public DataSetIterator iterator (String levelName) {
        Integer index = levelIndex.get(levelName);
        if (index == null) {
            throw new IllegalArgumentException ("no iterator for level "+levelName);
        }
        return levelIterators.get (index);
    }

    /**
     * Example with offset 20 and pageSize 10: the first call runs goToNext 20 times to skip rows,
     * then once more, so counter is 21 on the first row returned. Later calls give rows 22 to 30.
     * At 30 the method returns false, so exactly 10 rows are produced.
     */
    public boolean next() throws DataSetException {
        if (counter == offset+pageSize) return false;
        if (counter < offset) {
            do {
                goToNext ();
            } while (counter < offset);
        } 
        return goToNext ();
    }

    /**
     * Example with region and city levels: when a region's cities run out, the city iterator is
     * popped and the region advances. fillIterators then pushes the new region's city
     * sub-iterator. Returns false only when the top level is exhausted.
     */
    private boolean goToNext () throws DataSetException {
        counter++;
        // An empty data set produces no rows and never builds the iterator stack.
        if (wds.getRowCount() == 0 ) return false;
        if (levelIterators.isEmpty ())  { 
            fillIterators ();
        } else {
            while (! levelIterators.peek ().next ()) {
                levelIterators.pop ();
                if (levelIterators.isEmpty ()) {
                    return false;
                } 
            }
            fillIterators ();
        }
        return true;
    }

    /**
     * A LEVEL column reads its own name from its level's iterator. A LEVEL_MEASURE column reads
     * the name in its measure property from that iterator. A MEASURE column gives null, and any
     * field type not in fieldTypeValues is logged and also gives null.
     */
    public Object getObject (String name) throws DataSetException {
        ColumnInfo col = this.getColumnInfo (name);
        String fieldType = col.getProperty ("fieldType");
        String level = col.getProperty ("level");
        if (fieldTypeValues.contains (fieldType)) {
                switch(FlattenedWorkingDataSet.FieldType.valueOf(fieldType)){
                    case LEVEL:
                        String colName = col.getName ();
                        DataSetIterator levelIterator = iterator (level);
                        return levelIterator.getObject(colName);
                    case LEVEL_MEASURE:
                        String measure = col.getProperty ("measure");
                        return iterator (level).getObject(measure);
                    case MEASURE:
                        return null;
                }
        } else {
            FlattenedWorkingDataSet.log.error("unknown field type "+fieldType);
            return null;
        }
        return null;
    }

    public Object getObject (int index) throws DataSetException {
        return getObject (getColumnInfo (index).getName ());
    }

    protected DataSet getDataSet () {
        return flattenedWorkingDataSet;
    }

}
