/*
 * Static checks shared by the query validators; each returns the set of offending ids, which is
 * empty when the query passes.
 */
package com.brirenex.ji.adhoc_engine.query.constraints;

import com.google.common.base.Strings;
import com.brirenex.ji.adhoc_engine.AppField;
import com.brirenex.ji.adhoc_engine.query.AppQuery;

import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class AppQueryValidationHelper {
    public static Set<String> getQueryDuplicatedIds(AppQuery query){
        Set<String> duplicates = new HashSet<>();
        Set<String> ids = new HashSet<>();

        List<String> duplicatingIds = query.getQueryFieldsIds();
        for(String alias: duplicatingIds){
            // Null and empty ids never count as duplicates.
            if(Strings.isNullOrEmpty(alias)){
                continue;
            }
            // Set.add returns false on a repeat, so ids ["a","b","a","","a"] yield {"a"}.
            if(ids.add(alias)){
                //nothing
            } else {
                duplicates.add(alias);
            }
        }
        return duplicates;
    }

    public static Set<String> getConflictingParameterNames(AppQuery query){
        Set<String> duplicatedIds = new LinkedHashSet<>();

        Map<String, Object> parameters = query.getParameters();
        List<AppField> queryFields = query.getQueryFields();
        for(AppField field: queryFields) {
            String id = field.getId();
            // Parameters must be non-null here; the result keeps query-field order and lists each
            // clashing id once.
            if(parameters.containsKey(id)){
                duplicatedIds.add(id);
            }
        }


        return duplicatedIds;
    }
}
