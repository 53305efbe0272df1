/*
 * Wraps another data strategy and describes its fields as the flattened columns of a multi-level
 * query built from the current state. At runtime it takes the wrapped strategy's working dataset
 * and applies all groups to it. It then returns either that dataset or a flattened view of it,
 * depending on a report parameter.
 */
package com.brirenex.ji.adhoc.strategy;

import com.brirenex.commons.adhoc.AdhocField;
import com.brirenex.commons.datarator.ColumnInfo;
import com.brirenex.commons.datarator.WorkingDataSet;
import com.brirenex.commons.dataset.DataSet;
import com.brirenex.commons.query.MultiLevelQuery;
import com.brirenex.ji.adhoc.AdhocUnifiedState;
import com.brirenex.ji.adhoc.query.AdhocMultiLevelQuery;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public class FlattenedWorkingDataSetStrategy extends BaseWrappingDataStrategy
{
    private static final Logger log = Logger.getLogger(FlattenedWorkingDataSetStrategy.class);

    /**
     * Built on the first call to getFieldList and reused by later calls; the method is
     * synchronized so concurrent first calls build it only once.
     */
    private List<AdhocField> fields;

    //------------------------------------------------------------
    //---------- DataStrategy interface methods ------------------
    public synchronized List<AdhocField> getFieldList() throws Exception
    {
        if (fields == null)
        {
            // Built without a working dataset, since only its column list is read here.
            DataSet flattenedWDS = new FlattenedWorkingDataSet(getMultiLevelQuery(getState()));

            fields = new ArrayList<AdhocField>();
            for (ColumnInfo c : flattenedWDS.getColumnInfoList())
            {
                AdhocField field = new AdhocField(c.getName(), c.getType());
                // Copying the property map keeps the fieldType, level and measure properties on
                // each field.
                field.setPropertyMap(c.getPropertyMap());
                fields.add(field);
            }
        }

        return fields;
    }

    public AdhocField getFieldForName(String fieldName) throws Exception
    {
        // Linear scan by exact name; returns null when no field matches.
        List<AdhocField> fields = getFieldList();
        for (AdhocField field : fields)
        {
            if (fieldName.equals(field.getName()))
                return field;
        }

        return null;
    }

    public DataSet getRuntimeDataSet() throws Exception
    {
        WorkingDataSet wds = (WorkingDataSet) getWrappedStrategy().getRuntimeDataSet();
        // Groups are applied before the flattened check, so both return paths get the grouped
        // dataset.
        getWrappedStrategy().applyAllGroups(wds);

        Object flattenedParam = getReportParameters().get("_AdHocTableFlattenedDS");
        // Only an actual Boolean true turns flattening on; a missing value or a string such as
        // "true" keeps the plain working dataset.
        boolean flattened = (flattenedParam instanceof Boolean && ((Boolean) flattenedParam).booleanValue());

        if (flattened)
            return new FlattenedWorkingDataSet(getMultiLevelQuery(getState()), wds);

        return wds;
    }

    @Override
    public MultiLevelQuery getMultiLevelQuery(AdhocUnifiedState state)
    {
        return new AdhocMultiLevelQuery(state);
    }
}
