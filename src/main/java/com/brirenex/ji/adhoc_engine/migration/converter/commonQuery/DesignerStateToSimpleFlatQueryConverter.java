/*
 * Turns a designer ad hoc state into a SimpleFlatQuery whose field list holds detail fields
 * followed by aggregated fields, both derived from the state's measures. The field lists are built
 * first and then handed to the query builder.
 */
package com.brirenex.ji.adhoc_engine.migration.converter.commonQuery;

import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.brirenex.commons.commonQuery.CommonGroup;
import com.brirenex.commons.commonQuery.CommonQueryField;
import com.brirenex.commons.commonQuery.DomELQueryField;
import com.brirenex.commons.commonQuery.SimpleAggregatedQueryField;
import com.brirenex.commons.commonQuery.detached.SimpleFlatQuery;
import com.brirenex.ji.adhoc.AdhocColumn;
import com.brirenex.ji.adhoc.AdhocUnifiedState;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class DesignerStateToSimpleFlatQueryConverter {

    public SimpleFlatQuery convert(AdhocUnifiedState state){
        SimpleFlatQuery.Builder builder = new SimpleFlatQuery.Builder();
        builder.setFields(convertFields(state));
        builder.setGroups(convertGroups(state));
        return builder.getQuery();
    }

    /**
     * Detail fields come first and aggregated fields second. A measure can appear twice: with
     * detail rows on, measures A (summary shown) and spacer S give [detail A, aggregated A].
     */
    private List<CommonQueryField<String>> convertFields(AdhocUnifiedState state) {
        List<CommonQueryField<String>> detailFields = convertDetailFields(state);
        List<CommonQueryField<String>> aggFields = convertAggregatedFields(state);
        return Lists.newArrayList(Iterables.concat(detailFields, aggFields));
    }
    
    /**
     * When detail rows are hidden, this returns an immutable empty list; that is harmless because
     * the caller copies both lists into a new one.
     */
    private List<CommonQueryField<String>> convertDetailFields(AdhocUnifiedState state) {
        if(!state.showDetailRows()){
            return Collections.emptyList();
        }
        ArrayList<CommonQueryField<String>> detailFields = new ArrayList<CommonQueryField<String>>();        
        for(AdhocColumn column : state.getMeasures()){
            // Spacers are skipped only here; the aggregated loop filters on the summary flag
            // alone.
            if(column.getIsSpacer()){
                continue;
            }
            DomELQueryField detailField = new DomELQueryField(column.getName(), column.getFieldName());
            detailFields.add(detailField);
        }        
        return detailFields;
    }    
    
    private List<CommonQueryField<String>> convertAggregatedFields(AdhocUnifiedState state) {
        ArrayList<CommonQueryField<String>> aggregatedFields = new ArrayList<CommonQueryField<String>>();
        for(AdhocColumn column : state.getMeasures()){
            if(!column.isShowSummary()){
                continue;
            }
            // The aggregate argument comes from the column's effective field and is wrapped as the
            // single argument of the aggregate function.
            SimpleAggregatedQueryField aggregatedField = new SimpleAggregatedQueryField(column
                .getName(), column.getFieldName(), column.getAggregateFunction(), 
                Collections.singletonList(column.getEffectiveField().getAggregateArg()));
            aggregatedFields.add(aggregatedField);            
        }
        return aggregatedFields;
    }        

    private List<CommonGroup<String>> convertGroups(AdhocUnifiedState state) {
        return null;
    }

}
