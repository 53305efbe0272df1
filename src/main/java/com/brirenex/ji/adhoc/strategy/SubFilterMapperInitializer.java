/*
 * Builds sub-filter mappers for an ad hoc state's sub-filters and records each filter's
 * parameterized expression. Non-editable sub-filters keep their plain expression. Editable ones
 * take the expression from their generated mapper. The processor's new parameters are cleared
 * first. After a successful run, the id-to-mapper map replaces the field and the mappers are
 * returned in sub-filter order.
 */
package com.brirenex.ji.adhoc.strategy;

import com.brirenex.commons.dataset.expr.ExpressionEvaluator;
import com.brirenex.ji.adhoc.AdhocUnifiedState;
import com.brirenex.ji.adhoc.strategy.filterMappers.SubFilterMapper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SubFilterMapperInitializer {
    private AdhocFilterProcessor processor;
    private AdhocUnifiedState state;
    private ExpressionEvaluator eval;
    /**
     * Maps sub-filter id to mapper from the last successful init call; it is empty before that.
     */
    private Map<String, SubFilterMapper> mapperMap = new HashMap<String, SubFilterMapper>();
    
    public SubFilterMapperInitializer(AdhocUnifiedState state, AdhocFilterProcessor processor, ExpressionEvaluator eval) {
        this.state = state;
        this.processor = processor;
        this.eval = eval; 
    }

    public List<SubFilterMapper> init() throws Exception {
        try {
            List<SubFilterMapper> mappers = new ArrayList<SubFilterMapper>();
            Map<String,SubFilterMapper> mapperMap = new HashMap<String,SubFilterMapper>();
            // The processor's new-parameter collection is cleared before any mapper is generated
            // in this run.
            processor.clearNewParameters();
            SubFilterInputControlGenerator gen = new SubFilterInputControlGenerator();
            for (SubFilter sf: state.getSubFilterList()) {
            	if (!sf.isEditable()) {
            		sf.setParameterizedExpressionString(sf.getExpressionString());
            		continue;
            	}
                // No cascade source is supplied, so every mapper is generated with a null cascade
                // mapper.
                SubFilterMapper cascadeFromMapper = null;
                SubFilterMapper mapper = gen.getMapper(sf, eval, processor, cascadeFromMapper);
                // When the generator returns null, that sub-filter gets no mapper and its
                // parameterized expression is left unchanged.
                if (mapper != null) {
                    mappers.add(mapper);
                    mapperMap.put(sf.getId(), mapper);
                    sf.setParameterizedExpressionString(mapper.getParameterizedFilter().toString());
                }
            }
            // The same list is set back on the state after its sub-filters have been updated.
            state.setSubFilterList(state.getSubFilterList());
            this.mapperMap = mapperMap;
            return mappers;
            
        } catch (Throwable e) {
        	// Rethrows the failure unchanged, leaving the mapper map field as it was.
        	throw e;
        }
    }

}
