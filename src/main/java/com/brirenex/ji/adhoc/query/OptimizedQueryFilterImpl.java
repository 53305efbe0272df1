/*
 * Turns sub-filters and an optional complex filter string into filter expressions, split into
 * those the data strategy can push down and those left for in-memory evaluation. The constructor
 * parses the string once: a generic function such as filter(...) or an AppFilter is kept whole,
 * while a plain formula is rewritten by the inner FilterTransformer and broken into pieces by a
 * walker. The split happens lazily on the first getter call and is cached in both lists. With no
 * complex string, each sub-filter is parsed and sorted by its own source.
 */
package com.brirenex.ji.adhoc.query;

import com.brirenex.commons.adhoc.AdhocMetadata;
import com.brirenex.commons.dataset.expr.Expression;
import com.brirenex.commons.dataset.expr.ExpressionEvaluator;
import com.brirenex.commons.dataset.expr.ExpressionTransformerImpl;
import com.brirenex.commons.dataset.expr.GenericFunction;
import com.brirenex.commons.dataset.expr.Literal;
import com.brirenex.commons.dataset.expr.Operator;
import com.brirenex.commons.dataset.expr.Variable;
import com.brirenex.ji.adhoc.strategy.AdhocDataStrategy;
import com.brirenex.ji.adhoc.strategy.ComplexFilterExpressionWalker;
import com.brirenex.ji.adhoc.strategy.SubFilter;
import com.brirenex.ji.adhoc_engine.migration.SubFilterSourceToFilterHintMapper;
import com.brirenex.ji.adhoc_engine.query.AppFilter;
import com.brirenex.ji.adhoc_engine.query.filter.Hint;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class OptimizedQueryFilterImpl implements OptimizedQueryFilter {

    private ExpressionEvaluator evaluator;

    private List<SubFilter> subFilters;

    /**
     * Stays empty unless the complex string is a plain formula; then it holds the pieces found by
     * the walker.
     */
    private List<Expression> filtersFromExpression = new ArrayList<Expression>();

    /**
     * Set only when the complex string parses to a generic function; while non-null it alone
     * decides the split and the sub-filter list is ignored.
     */
    private Expression complexExpression;

    private String expressionStr;

    /**
     * Stays true unless a plain formula is walked and found to join its pieces with something
     * other than AND.
     */
    private boolean isAllAND = true;

    /**
     * Both lists stay null until the first getter call; separateFilters fills them together, so
     * each getter sees the other's result.
     */
    private List<Expression> pushdownFilters;
    private List<Expression> inMemoryFilters;
    /**
     * The condition with its filter wrappers removed; stays null when no complex string is given.
     */
    private Expression unwrappedcomplexExpression;


    /**
     * @param complexExpressionStr              can be either null, a complex filter formula expression, or an appFilter.
     */
    public OptimizedQueryFilterImpl(ExpressionEvaluator eval ,
                                List<SubFilter> subFilters ,
                                String complexExpressionStr ) throws Exception{
        this.evaluator=eval;
        this.subFilters=subFilters;
        this.expressionStr=complexExpressionStr;
        if (complexExpressionStr != null) {
            Expression complexExp = evaluator.parseExpression(complexExpressionStr);
            // An AppFilter yields its inner expression and filter(id, hint, condition) yields its
            // third operand; any other generic function is parsed again from the same string and
            // used as is.
            if(complexExp instanceof GenericFunction){
                complexExpression = complexExp;
                if (complexExp instanceof AppFilter){
                    unwrappedcomplexExpression = ((AppFilter)complexExp).getExpression();
                } else  if (((GenericFunction)complexExp).getName().equals("filter")) {
                    unwrappedcomplexExpression = ((GenericFunction)complexExp).getOperands().get(2);
                } else {
                    unwrappedcomplexExpression = evaluator.parseExpression(complexExpressionStr);
                }
            } else {
                // A plain formula refers to sub-filters by letter. The transformer swaps each
                // letter for that sub-filter's condition, wrapped in filter(...) with the hint of its
                // source, then the walker splits the result into pieces and notes whether they are
                // all joined by AND.
                Expression effectiveFilter = new FilterTransformer(evaluator, false).get(complexExp);

                if(effectiveFilter instanceof Operator){
                    ((Operator)effectiveFilter).setParen(true);
                }

                ComplexFilterExpressionWalker walker = new ComplexFilterExpressionWalker(effectiveFilter);
                this.filtersFromExpression=walker.getSubFilterList();
                // Also built by the walker; this is what getAllFiltersExpression returns and what
                // a non-AND formula pushes down.
                this.unwrappedcomplexExpression =walker.getExpression(eval);
                this.isAllAND=walker.isAllAnd();
            }
        }
    }

    public OptimizedQueryFilterImpl(AdhocMetadata meta,
                                List<SubFilter> subFilters,
                                String complexExpression ) throws Exception{

        this( meta.getFieldExpressionEvaluator(), subFilters, complexExpression);

        }



    /**
     * Splits the filters into push-down and in-memory lists, based on each filter's source
     * and whether the data strategy can push that source down.
     */
    private void separateFilters(AdhocDataStrategy ds, boolean withParams) throws Exception {


        inMemoryFilters = new ArrayList<Expression>();
        pushdownFilters = new ArrayList<Expression>();

        if (complexExpression!=null) {

            // The in-memory side is chosen only when all three hold: a known source, a non-null
            // ds, and ds refusing that source; so a null ds or a generic function other than
            // filter(...) goes to push-down. Either way one wrapper is removed first.
            if (getFilterSource(complexExpression) != null && ds != null && !ds.canPushDownFilter(getFilterSource(complexExpression))) {
                    inMemoryFilters.add(getFilterExpression(complexExpression));
            } else {
                    pushdownFilters.add(getFilterExpression(complexExpression));
            }

        } else if(filtersFromExpression.size()>0){

            for(Expression expr: filtersFromExpression){
            	if(isAllAND) {
	                // Each AND piece is sorted on its own; in A and B, with A from a source ds
	                // cannot push down, A's condition goes in memory while B's is pushed down.
	                if (getFilterSource(expr) != null && ds != null && !ds.canPushDownFilter(getFilterSource(expr))) {
	                    inMemoryFilters.add(getFilterExpression(expr));
	                } else {
	                    pushdownFilters.add(getFilterExpression(expr));
	                }
	        } else {
            		// Pieces of a non-AND formula are not split by source; they all stay together
            		// in push-down, with their filter(...) wrappers replaced by their conditions.
            		pushdownFilters.add(unwrappedcomplexExpression);
            	}

        }
        } else {
            String filterString;
            for (SubFilter filter : subFilters) {

                // withParams matters only in this branch; the formula branches use the plain
                // expressions built in the constructor.
                if (withParams && filter.getParameterizedExpressionString() != null) {
                    filterString = filter.getParameterizedExpressionString();
                } else {
                    filterString = filter.getExpressionString();
                }

                Expression filterExpr = evaluator.parseExpression(filterString);

                if (filter.getSource() != null && ds != null && !ds.canPushDownFilter(filter.getSource())) {
                    inMemoryFilters.add(filterExpr);
                } else {
                    pushdownFilters.add(filterExpr);
                }
            }
        }
    }
    
    public List<Expression> getPushDownFilters(AdhocDataStrategy ds, boolean withParams) throws Exception {
        // The lists are built once; later calls ignore ds and withParams, so the first caller's
        // arguments fix the result for both getters.
        if (pushdownFilters==null) {
            separateFilters(ds, withParams);
        }
        return pushdownFilters;
    }

    public List<Expression> getInMemoryFilters(AdhocDataStrategy ds, boolean withParams) throws Exception {
        if (inMemoryFilters==null) {
            separateFilters(ds, withParams);
        }
        return inMemoryFilters;
    }

    public Expression getAllFiltersExpression(){
        return unwrappedcomplexExpression;
    }


    /**
     * Reads the source from an AppFilter's hint, or from the second operand of filter(id, hint,
     * condition), which Hint.valueOf must find as a constant name; any other expression has no
     * source.
     */
    protected SubFilter.Source getFilterSource(Expression filter){

        if(filter instanceof AppFilter){
            Hint hint = ((AppFilter)filter).getHint();
            return SubFilterSourceToFilterHintMapper.toSource(hint);

        }else if (filter instanceof GenericFunction && ((GenericFunction)filter).getName().equals("filter")) {
            String s = (String)((GenericFunction)filter).getOperand(1).getValue();
            Hint hint = Hint.valueOf(s);
            return SubFilterSourceToFilterHintMapper.toSource(hint);

        }

        return null;
    }


    /**
     * Strips one wrapper: an AppFilter yields its expression and filter(id, hint, condition)
     * yields the condition; anything else, such as x > 1, comes back unchanged.
     */
    protected Expression getFilterExpression(Expression filter){

        if(filter instanceof AppFilter){
            return ((AppFilter)filter).getExpression();
        } else if (filter instanceof GenericFunction && ((GenericFunction)filter).getName().equals("filter")) {
            return ((GenericFunction)filter).getOperand(2);
        } else {
            return filter;
        }
    }





    /**
     * An inner, non-static class, so it can use the outer instance's getFilterExpression,
     * getFilterMap and expressionStr. While rewriting, it records unresolved variable names,
     * non-logical operators and literal text.
     */
    public class FilterTransformer extends ExpressionTransformerImpl {

        private Set<String> unresolvedVariables = new LinkedHashSet<String>();
        private Set<String> invalidOperators = new LinkedHashSet<String>();
        private Set<String> literals = new LinkedHashSet<String>();
        /**
         * When set, a variable name is first renamed through this map before the sub-filter
         * lookup; a name missing from it stays unresolved.
         */
        Map<String,String> varMap = null;
        Map<String,Expression> exprMap;

        /**
         * The module flag is passed on as withParams when exprMap is built; the outer constructor
         * passes false, so plain, not parameterized, expressions are used.
         */
        public FilterTransformer(ExpressionEvaluator eval, boolean module) throws Exception {

                this(eval, module, null);

            exprMap = getFilterMap(eval, module);

        }

        public FilterTransformer(ExpressionEvaluator eval, boolean module, Map<String,String> varMap) throws Exception {

                super(eval);

            this.varMap = varMap;

        }

        protected Expression getVariable(Variable var) {
            Expression filterExpr = null;

            if (varMap == null) {
                filterExpr=exprMap.get(var.getName());

            } else {
                String newVar = varMap.get(var.getName());

                if (newVar != null) {

                    filterExpr = exprMap.get(newVar);
                }
            }


            if (filterExpr == null) {
                // An unknown letter stays a plain variable and its full name is recorded in
                // unresolvedVariables.
                unresolvedVariables.add(var.getFullName());
                filterExpr = var;
            } else {

                // Results that are not operators are returned as stored in exprMap, without
                // cloning or negation.
                if (filterExpr instanceof Operator) {
                    Operator filterOp = (Operator)filterExpr.clone();
                    filterExpr = filterOp;
                    // XOR merges the negations. For example, "not A" where A is "x > 1" becomes
                    // "not (x > 1)", while "not A" where A is already negated loses both
                    // negations. Each use gets its own copy of the sub-filter's expression. In a
                    // filter(...) wrapper, the condition inside takes the negation.
                    if (getFilterExpression(filterOp) instanceof Operator) {
                        filterOp = (Operator)getFilterExpression(filterOp);
                    }
                    filterOp.setNot(filterOp.isNot()^var.isNot());
                    filterOp.setParen(true);
                }
            }
            return filterExpr;
        }

        protected Expression get(Literal expr) {
            literals.add(expr.toString());
            return super.get(expr);
        }

        protected Expression get(Operator expr) {

            // Any operator whose type is not LOGICAL is recorded by its symbol, or by its name
            // when it has no symbol; the rewrite still goes on.
            if(!expr.getExpressionType().equals(Expression.ExpressionType.LOGICAL))
                invalidOperators.add(expr.getSymbol() != null ? expr.getSymbol() : expr.getName() );
            return super.get(expr);

        }

        public Set<String> getInvalidOperators() { return invalidOperators; }

        public Set<String> getUnresolvedVariables() {
            return unresolvedVariables;
        }

        public Set<String> getLiterals() {
            return literals;
        }

        public String toString() {
            // Prints the outer complex string; String.valueOf gives the text null when none was
            // given.
            StringBuilder sb = new StringBuilder(String.valueOf(expressionStr));
            return sb.toString();
        }

    }

    /**
     * Keys each sub-filter by its letter; with duplicate letters the later one wins, and a null
     * list gives an empty map.
     */
    public   Map<String,SubFilter> getSubFiltersByComplexFilterId(){

        Map<String,SubFilter> map = new HashMap<String,SubFilter>();

        List<SubFilter> subFilterList = subFilters;

        if(subFilterList!=null) {

            for (SubFilter sf : subFilterList) {

                map.put(sf.getLetter(), sf);

            }
        }
        return map;

    }

    /**
     * Builds letter-to-expression entries by walking the HashMap's keys, so entry order follows
     * that map, not the sub-filter list.
     */
    protected Map<String, Expression> getFilterMap(ExpressionEvaluator eval,boolean withParams) throws Exception{

        Map<String,SubFilter> filterMap=getSubFiltersByComplexFilterId();

        Map<String,Expression> exprMap = new LinkedHashMap<String,Expression>();

        String complexFilterId;
        SubFilter subFilter;

        for(Iterator it = filterMap.keySet().iterator(); it.hasNext();){
            complexFilterId=(String)it.next();
            subFilter=filterMap.get(complexFilterId);

          if (withParams) {
                // Each entry is unwrapped to the bare condition, which then goes into a new
                // filter(...) wrapper with the hint of the sub-filter's source.
                exprMap.put(complexFilterId,getFilterExpression(subFilter.getParameterizedExpression(eval)));
            } else {
                exprMap.put(complexFilterId,getFilterExpression(subFilter.getExpression(eval)));
            }
            // A source that no hint names (it would come back as COMPLEX) leaves the condition bare.
            Hint hint = subFilter.getSource() == null ? null : SubFilterSourceToFilterHintMapper.toHint(subFilter.getSource());
            // The source must survive the round trip to a hint and back before a wrapper is built,
            // giving filter(id, hint name, condition), the shape that getFilterSource and
            // getFilterExpression read.
            if (hint != null && SubFilterSourceToFilterHintMapper.toSource(hint) == subFilter.getSource()) {
                GenericFunction filter = (GenericFunction) eval.getExpressionFactory().getFunction("filter");
                filter.addOperand(eval.getString(subFilter.getId()));
                filter.addOperand(eval.getString(hint.name()));
                filter.addOperand(exprMap.get(complexFilterId));
                exprMap.put(complexFilterId, filter);
            }
        }

        return exprMap;
    }


}
