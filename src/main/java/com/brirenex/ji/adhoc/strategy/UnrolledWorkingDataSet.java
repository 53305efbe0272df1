package com.brirenex.ji.adhoc.strategy;

import com.brirenex.commons.datarator.AbstractDataSetIterator;
import com.brirenex.commons.datarator.ColumnInfo;
import com.brirenex.commons.datarator.WorkingDataSet;
import com.brirenex.commons.dataset.DataSet;
import com.brirenex.commons.dataset.DataSetException;
import com.brirenex.commons.dataset.DataSetIterator;
import com.brirenex.jasperserver.api.common.util.TimeZoneContextHolder;
import com.brirenex.ji.adhoc.AdhocColumn;
import com.brirenex.ji.adhoc.AdhocGroup;
import com.brirenex.ji.adhoc.AdhocUnifiedState;

import java.util.ArrayList;
import java.util.Locale;
import java.util.TimeZone;

import org.springframework.context.i18n.LocaleContextHolder;

/**
 * Unrolls a grouped working data set into flat rows of row group values and measures.
 */
public class UnrolledWorkingDataSet extends UnrolledDimensionDataSet {

    /**
     * Row levels are numbered from 1 in state group order. Level 0 is the grand total and -1 is
     * the detail item.
     */
    public UnrolledWorkingDataSet(AdhocDataStrategy baseStrategy, AdhocUnifiedState state) {
        init(baseStrategy, state);

        /* gather row-level groups. */
        int levelIndex = 1;
        for (AdhocGroup group : state.getGroups()) {
            addRowLevel(group.getName(), group.getType(), levelIndex++);
        }

        /* grab the unified list of measures from the unified state. */
        for (AdhocColumn measure : state.getMeasures()) {
            addMeasure(state, measure);
        }
    }

    /**
     * The engine and locale come from the strategy (else the request locale), the time zone from
     * the request context; the state gives the column masks and whether the topic is a domain.
     */
    protected void init(AdhocDataStrategy baseStrategy, AdhocUnifiedState state) {
        adhocEngine = baseStrategy.getAdhocEngine();
        this.state = state;
        timeZone = TimeZoneContextHolder.getTimeZone();
        locale = baseStrategy.getAdhocData().getLocale();
        if (locale == null) {
            locale = LocaleContextHolder.getLocale();
        }
        // fromDomain is true only for this exact launch type string.
        fromDomain = state.getLaunchType().equals("ADH_045a_DOMAIN");
    }

    /**
     * Null values stay null. The mask comes from the state column with the same name; if several
     * match the last one wins, and with no match the mask is null.
     */
    protected String formatObject(Object o, String colName, String type) {
        if (o != null) {
            String mask = null;
            for (AdhocColumn col : state.getColumns()) {
                if (col.getName().equals(colName)) {
                    mask = col.getFunctionMaskOrDefault();
                }
            }
            return adhocEngine.formatValue(o, mask, type, locale, timeZone, true);
        }
        return null;
    }

    protected void addMeasure(AdhocUnifiedState state, AdhocColumn measure) {
        if (this.isSpacer(measure)) {
            return;
        }

        boolean isDetailItem = true;

        /* add an entry for each of the row group levels, plus one for detail level.
           detail level is marked with special row group level of "-1". */
        for (int rowLevelIndex = state.getGroups().size(); rowLevelIndex >= 0; rowLevelIndex--) {
            AdhocGroup rowLevel = null;
            if (rowLevelIndex > 0)
                rowLevel = state.getGroups().get(rowLevelIndex - 1);

            if (isDetailItem) {
                addMeasure(getMeasureName(measure), measure.getFunctionType(), -1, -1, this.getSQLMeasureName(measure), measure.getFieldDisplay());
                isDetailItem = false;
                addMeasure(getMeasureName(measure, rowLevel), measure.getFunctionType(), rowLevelIndex, 0, this.getSQLMeasureName(measure), measure.getFieldDisplay());
            } else {
                addMeasure(getMeasureName(measure, rowLevel), measure.getFunctionType(), rowLevelIndex, 0, this.getSQLMeasureName(measure), measure.getFieldDisplay());
            }
        }
    }

    /**
     * track value for this measure at this row group level & column col level.
     */
    public void addMeasure(String name, String measureType, int rowLevel, int columnLevel, String measureName, String displayName) {
        ColumnInfo newColumnInfo = super.addColumnInfo(name, measureType);
        newColumnInfo.setDisplay(displayName);
        fieldMappings.put(name, new AdhocDDSField(AdhocDDSField.MappingType.MEASURE,
                rowLevel, columnLevel, measureName, measureType));
    }

    protected String getSQLMeasureName(AdhocColumn measure) {
        // Domain topics read measures by aggregate column name, others by column name.
        if (this.fromDomain) return measure.getAggregateColumnName();
        return measure.getName();
    }

    private boolean isSpacer(AdhocColumn measure) {
        // Any measure whose name starts with "_spacer" gets no columns at all.
        return measure.getName().startsWith("_spacer");
    }

    /* measures are keyed by row level ("-1" is detail item), col level ("0", or "-1" for detail item),
        AND measure name.

        if row level is null, then use a grand-total column.  it will be the same value
        in every row item, because it's row group level == ALL.
    */
    private String getMeasureName(AdhocColumn measure, AdhocGroup rowLevel) {
        // Key is the measure name plus "|" plus the group name, or plus the grand total label when
        // rowLevel is null.
        StringBuffer name = new StringBuffer(getMeasureName(measure));

        if (rowLevel == null) {
            name.append("|" + grandTotalColumnLabel);
            return name.toString();
        }

        if (rowLevel != null) {
            name.append("|" + rowLevel.getName());
        }
        return name.toString();
    }

    /**
     * make the working data set iterable.
     */
    public void setWorkingDataSet(WorkingDataSet wds) {
        this.wds = wds;
    }

    /**
     * return a WorkingDataSetCellIterator.
     */
    public DataSetIterator getIterator() {
        // setWorkingDataSet() must be called before iterating.
        if (wds == null) throw new IllegalArgumentException("hey, you forgot to give me something to iterate!");
        return new WorkingDataSetCellIterator();
    }

    WorkingDataSet wds;
    private AdhocUnifiedState state;
    private Locale locale;
    private TimeZone timeZone;

    public class WorkingDataSetCellIterator extends AbstractDataSetIterator {

        ArrayList<DataSetIterator> groupIterator;  // hierarchical groups
        DataSetIterator currentIterator;

        /**
         * groupIterator is a stack whose list index equals the row level: index 0 is the top group
         * iterator (grand total) and the last entry is the deepest. getObject indexes it by level.
         */
        public boolean next() throws DataSetException {
            if (groupIterator == null) {
                groupIterator = new ArrayList<DataSetIterator>();
                DataSetIterator groupIter = UnrolledWorkingDataSet.this.wds.getGroupIterator();
                groupIterator.add(groupIter);
                return next(groupIter);
            }

            // When a level runs out, it is popped and its parent advanced. The recursive call
            // calls next() again on an exhausted parent and relies on it returning false again.
            if (currentIterator != null) {  // are we still pulling data?
                if (currentIterator.next()) return true;

                // else we're out of data at this level, so get out the rowgroup header level,
                // if any.
                groupIterator.remove(currentIterator);
                if (groupIterator.size() > 0) { // might be empty if end of results
                    currentIterator = groupIterator.get(groupIterator.size() - 1);
                    if (next(currentIterator)) return true;
                    return next();
                }
            }

            return false; // end of day
        }

        // go down to next level and fetch data (if it exists)
        private boolean next(DataSetIterator iterator)
                throws DataSetException {
            // Descends through getSubIterator(), pushing each level, until it reaches an iterator
            // with no sub-iterator, which holds the data rows.
            if (iterator.next()) {
                DataSetIterator subIter = iterator.getSubIterator();
                if (subIter != null) {
                    groupIterator.add(subIter);
                    return next(subIter);
                } else {   // not a group iterator - a data iterator.
                    currentIterator = iterator;
                    return true;
                }
            }

            return false; // didn't get a next row
        }

        private AdhocDDSField getFieldMapping(String name) {
            // Looks up by column key first, then by the mapping's SQL measure name. The first
            // match found wins.
            AdhocDDSField mapping = fieldMappings.get(name);

            if (mapping != null) return mapping;

            for (AdhocDDSField candidate : fieldMappings.values()) {
                if (candidate.getName() != null &&
                        candidate.getName().equals(name))
                    return candidate;
            }

            return null;
        }

        public Object getObject(String name) throws DataSetException {

            AdhocDDSField mapping = getFieldMapping(name);

            if (mapping == null)
                throw new IllegalArgumentException("unknown field " + name);

            switch (mapping.getMappingType()) {
                case ROW_LEVEL: // group iterators return header values via getObject(name)
                    return UnrolledWorkingDataSet.this.formatObject(groupIterator.get(mapping.getRowNodeLevel()).getObject(name),
                            name, mapping.getType());
                case MEASURE: // measure values are fetched via getObject(name)
                    // Detail values come from the current data row. Total values come from the
                    // group iterator at that level.
                    if (mapping.getRowNodeLevel() == -1)  // this is a detail item
                        return currentIterator.getObject(mapping.getName());
                    else if (mapping.getRowNodeLevel() == 0)  // this is a grand total
                        return groupIterator.get(mapping.getRowNodeLevel())
                                .getObject(mapping.getName());
                    else return groupIterator.get(mapping.getRowNodeLevel())
                            .getObject(mapping.getName());
                default:
                    return null;
            }
        }

        public Object getObject(int index) throws DataSetException {
            return getObject(getColumnInfo(index).getName());
        }

        @Override
        protected DataSet getDataSet() {
            return UnrolledWorkingDataSet.this;
        }
    }
}
