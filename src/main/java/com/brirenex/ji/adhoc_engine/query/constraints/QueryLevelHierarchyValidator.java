/*
 * Checks that, on each axis of a multi-axis query, all levels from the same dimension use one
 * hierarchy; queries of any other type always pass. isValid checks the columns axis and then the
 * rows axis, and it skips the rows axis once the columns axis fails.
 */
package com.brirenex.ji.adhoc_engine.query.constraints;

import com.brirenex.ji.adhoc_engine.query.AppMultiAxisQuery;
import com.brirenex.ji.adhoc_engine.query.AppQuery;
import com.brirenex.ji.adhoc_engine.query.field.QueryLevel;
import com.brirenex.ji.adhoc_engine.query.group.axis.GroupAxisName;

import java.util.HashMap;
import java.util.Map;

import javax.validation.ConstraintValidator;
import javax.validation.ConstraintValidatorContext;

import org.apache.commons.lang.StringUtils;

public class QueryLevelHierarchyValidator implements ConstraintValidator<CheckQueryLevelHierarchy, AppQuery> {
    public void initialize(CheckQueryLevelHierarchy constraintAnnotation) {
    }
    public boolean isValid(AppQuery value, ConstraintValidatorContext context) {
        if (value.getType() == AppQuery.QueryType.MULTI_AXIS_QUERY) {
            return checkAxis((AppMultiAxisQuery) value, GroupAxisName.COLUMNS) &&
                    checkAxis((AppMultiAxisQuery) value, GroupAxisName.ROWS);
        } else {
            return true;
        }
    }

    private boolean checkAxis(AppMultiAxisQuery value, GroupAxisName axis){
        // A fresh map is built for each axis, so a dimension on columns is never compared with the
        // same dimension on rows. A missing axis passes.
        Map<String, String> dimensionAndHierarchy = new HashMap<String, String>();
        if(value.getGroupBy().getAxis(axis) == null){
            return true;
        }

        // Aggregation references are skipped and every other item is cast to QueryLevel. The first
        // hierarchy seen for a dimension becomes the required one. For example, Time/Calendar
        // followed by Time/Fiscal returns false. StringUtils.equals treats two null hierarchy
        // names as equal.
        for(Object level : value.getGroupBy().getAxis(axis).getItems()){
            if(level instanceof QueryLevel.LevelAggregationsRef){
                continue;
            }

            QueryLevel queryLevel = (QueryLevel) level;

            if(dimensionAndHierarchy.containsKey(queryLevel.getDimensionName())){
                if(!StringUtils.equals(dimensionAndHierarchy.get(queryLevel.getDimensionName()), queryLevel.getHierarchyName())){
                    return false;
                }
            } else {
                dimensionAndHierarchy.put(queryLevel.getDimensionName(), queryLevel.getHierarchyName());
            }
        }
        return true;
    }
}
