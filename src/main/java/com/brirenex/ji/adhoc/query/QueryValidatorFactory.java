/*
 * Keeps one validator per query type in a process-wide instance that init sets, after
 * setValidators has supplied the list; getInstance returns null before that. Lookups match the
 * query's exact runtime class name against each validator's getQueryType.
 */
package com.brirenex.ji.adhoc.query;

import com.brirenex.commons.query.Query;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class QueryValidatorFactory {

    public static QueryValidatorFactory getInstance() {
        return instance;
    }

    public void setValidators(List<AdhocQueryValidator> validators) {
            this.validators = validators;
    }

    public void init() {
        instance = this;
        Map<String, AdhocQueryValidator> validatorsMap = new HashMap<String, AdhocQueryValidator>();

        // With two validators of the same type only the later one stays; a null list makes this
        // loop throw NullPointerException.
        for (AdhocQueryValidator validator : validators) {
            validatorsMap.put(validator.getQueryType(), validator);
        }
        this.validatorsMap = Collections.unmodifiableMap(validatorsMap);
}

    public AdhocQueryValidator<Query> getValidator(Query query) {
                // Subclasses of a registered query class do not match, since the key is the
                // concrete class name.
                String queryType = query.getClass().getName();
                AdhocQueryValidator<Query> validator = validatorsMap.get(queryType);
                if (validator == null) {
                    throw new IllegalArgumentException("Validation is not supported for query type " + queryType);
                }
                return validator;

    }

    private Map<String, AdhocQueryValidator> validatorsMap;
    private List<AdhocQueryValidator> validators;

    private static QueryValidatorFactory instance;
}
