/*
 * Handles AJAX requests that edit a crosstab report's layout in the session's unified ad hoc
 * state. The edits cover inserting, moving and hiding dimensions and levels, managing measures and
 * their summary functions, and adding slice and OLAP filters. Most actions follow one order: save
 * a checkpoint, read a rollback action id, change the CrosstabStateDelegate or AdhocUnifiedState
 * taken from the request, then return generateReport with that id. Dimension placement goes
 * through getQueryDimension, which finds or creates a group on the requested axis and takes a
 * same-named group off the other axis. Filter work branches on whether the strategy is OLAP: OLAP
 * paths use UnrolledDimensionDataSetStrategy and OlapAdhocFilterValuesProviderImpl, while the
 * others map member paths through a PathExpressionMapper over the compiled query's dimension data
 * set.
 */
package com.brirenex.ji.adhoc.action;

import com.brirenex.commons.adhoc.AdhocField;
import com.brirenex.commons.adhoc.AdhocMetadata;
import com.brirenex.commons.datarator.WorkingDataSet;
import com.brirenex.commons.dataset.expr.Expression;
import com.brirenex.commons.dataset.expr.ExpressionEvaluator;
import com.brirenex.commons.dataset.expr.ExpressionJSONConverter;
import com.brirenex.commons.dataset.expr.LogicalOperator;
import com.brirenex.commons.dataset.expr.Operator;
import com.brirenex.commons.dimengine.DimensionDataSet;
import com.brirenex.commons.dimengine.PathExpressionMapper;
import com.brirenex.commons.dimengine.TimeCategorizer;
import com.brirenex.commons.dimengine.TreeNode;
import com.brirenex.commons.formula.Field;
import com.brirenex.commons.query.AxisName;
import com.brirenex.jasperserver.api.common.util.TimeZoneContextHolder;
import com.brirenex.jasperserver.dto.adhoc.filters.AdhocFilterAvailableValues;
import com.brirenex.ji.adhoc.AdhocColumn;
import com.brirenex.ji.adhoc.AdhocQueryAxis;
import com.brirenex.ji.adhoc.AdhocQueryDimension;
import com.brirenex.ji.adhoc.AdhocQueryLevel;
import com.brirenex.ji.adhoc.AdhocUnifiedState;
import com.brirenex.ji.adhoc.CrosstabSortingState;
import com.brirenex.ji.adhoc.CrosstabStateDelegate;
import com.brirenex.ji.adhoc.action.filters.OlapAdhocFilterValuesProviderImpl;
import com.brirenex.ji.adhoc.mdx.MDXGenerator;
import com.brirenex.ji.adhoc.query.CompiledQuery;
import com.brirenex.ji.adhoc.strategy.AdhocDataStrategy;
import com.brirenex.ji.adhoc.strategy.SubFilter;
import com.brirenex.ji.adhoc.strategy.UnrolledDimensionDataSetStrategy;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.Predicate;
import org.apache.commons.collections.Transformer;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONObject;
import org.springframework.web.servlet.ModelAndView;

public abstract class AdhocCrosstabBaseAjaxController extends AdhocAjaxController {

    /**
     * Created from the runtime class, so each concrete subclass logs under its own name.
     */
    protected final Logger log = Logger.getLogger(this.getClass());

    /**
     * Charset that decodeValues passes to URLDecoder for member paths sent by the client.
     */
    protected final static String ENCODING_FORMAT = "UTF-8";


    /**
     * Each call reads the unified state from the request again; nothing is cached in the
     * controller.
     */
    protected CrosstabStateDelegate getCrosstabState(HttpServletRequest req){
    	return getUnifiedState(req).getCrosstabState();
    }

    protected CrosstabSortingState getCrosstabSortingState(HttpServletRequest req){
    	return getUnifiedState(req).getCrosstabState().getSortingState();
    }



    /**
     * Dimension and child names arrive either as the array params "dim[]"/"child[]" or as single
     * "dim"/"child" values. When "uri" is given, the requested names are replaced by every field
     * whose name starts with that uri's dotted form. A Measures insert adds measures and shows the
     * first Measures level. Other inserts show either all levels or the chosen child level of each
     * dimension.
     */
    public ModelAndView insertDimensionInAxisWithChild(HttpServletRequest req,   HttpServletResponse res) throws Exception{
        // The checkpoint is taken before any state changes, so the whole insert can be rolled back
        // as one step.
        saveCheckpoint(req);
        String [] dim;
        if ( req.getParameterMap().containsKey("dim[]") ){
            dim = getRequiredEncodedStringParams( req, "dim[]" );
        } else {
            //for backward compatibility, allow single value to be used
            String singleDim = getRequiredEncodedStringParam( req, "dim" );
            dim =new String[] { singleDim };
        }

        // The "child[]" array wins if present; otherwise a single "child" is wrapped in an array,
        // and with neither the array is empty, which later means "show all levels".
        String [] child = ( req.getParameterMap().containsKey("child[]")) ?
                getEncodedStringParams( req, "child[]" ) :
                getEncodedStringParam( req, "child" ) == null ?
                        new String[]{} :
                        new String[]{getEncodedStringParam( req, "child" )};
        String uri = getEncodedStringParam( req, "uri" );

        String axis = getStringParam( req, "axis" );

        // A pos of -1 means append; getQueryDimension also clamps any pos past the last group to
        // the end.
        int pos = getIntParam( req, "pos" );
        String hierarchyName = getEncodedStringParam(req, "hierarchyName");
        CrosstabStateDelegate crosstabState = getCrosstabState(req);
        AdhocMetadata fieldManager = getUnifiedState(req).getFieldManager();

        // get the Kind
        String badMeasureName = "Measure";
        // A dimension named "Measure" in any case is rewritten to "Measures". The warning is built
        // after the rewrite, so it reports "Measures" as the expected name.
        if (dim[0].equalsIgnoreCase(badMeasureName)){
            dim = new String[]{"Measures"};
            log.warn(" UI problem: we were asked to insert into Dimension 'Measure'  but we were expecting the Dimension to be named '" + dim[0] + "'."+
                "Compensating by forcing the correct Dimension Name");
        }

        //determine what type of field is being inserted
        Field.Kind fieldType = getFieldTypeForInsert(req, dim[0]);

        // Example: uri "/Sales/Region" gives prefix "Sales.Region", which keeps fields such as
        // "Sales.Region.City". For measures, the matched names become children of the Measures
        // dimension. Otherwise each matched name becomes its own dimension. If nothing matches a
        // non-measure uri, dim is empty and the multi-dimension loop below does nothing.
        if (uri != null){
            List<? extends Field> fields = (fieldType == Field.Kind.MEASURE) ?
                fieldManager.getMeasures() :
                fieldManager.getNonMeasureDimensions();

            String [] fieldsString =
                filterOutFieldsUnderUri(uri, fields).toArray(new String[]{});


            if (fieldType == Field.Kind.MEASURE){
                //we should pass "Measure" as a dim param and child params
                //corresponding to measures selected ( @fieldsString  in our case )
                dim = new String[]{"Measures"};
                child = fieldsString;
            } else {
                //user is trying to insert non-measure dimension field(s)
                dim = fieldsString;
            }
        }

        // hierarchyName is the same for every entry, so this map only skips a dimension name that
        // appears twice in dim, and only when a hierarchy name was sent.
        Map<String,String> dimensionHierarchyMap = new HashMap<String,String>();

        // Any count other than exactly one, including zero, takes this path, where child is
        // ignored and whole dimensions are shown.
        if (dim.length != 1){
            for (String dimName : dim){
                if (StringUtils.isNotEmpty(hierarchyName)){
                   if (dimensionHierarchyMap.get(dimName) != null){
                       log.debug(dimensionHierarchyMap.get(dimName) + " hierarchy is used in " +dimName+" dimension.  "+ hierarchyName +"hierarchy will be ignored.");
                       continue;
                   } else {
                       dimensionHierarchyMap.put(dimName, hierarchyName);
                   }
                }
                AdhocQueryDimension qDim = getQueryDimension(dimName, pos, axis, crosstabState);
                if (StringUtils.isEmpty(hierarchyName)){
                    qDim.setAllLevelsVisibility(true);
                } else {
                    qDim.setAllLevelsVisibility(false);
                    qDim.setSelectedHierarchyLevelsVisibility(true, hierarchyName);
                }
                // Advancing pos places each further dimension right after the previous one; for
                // example, pos 2 with three names fills positions 2, 3 and 4. A pos of -1 stays
                // -1, so every dimension is appended.
                if (pos != -1){
                    pos++;
                }
            }
        } else {
            // operate on only one dim/child combination
            AdhocQueryDimension qDim = getQueryDimension(dim[0], pos, axis, crosstabState);
            // if it is a measure...
            if (fieldType == Field.Kind.MEASURE) {
                // Stays -1 when "measure_pos" is absent; that value is passed to the unified
                // state's insert methods as is.
                int measure_pos = -1;
                if (getStringParam(req, "measure_pos") != null) {
                    measure_pos = getIntParam(req, "measure_pos");
                }
                // A measure insert needs at least one measure name; a single name goes through
                // insertSingleMeasure and several go through insertMeasure.
                if (child.length == 0){
                    throw new IllegalArgumentException("child param is empty array");
                } else if ( child.length == 1 ){
                    getUnifiedState(req).insertSingleMeasure(measure_pos, child[0]);
                } else {
                    getUnifiedState(req).insertMeasure(measure_pos, child);
                }
                // The Measures dimension's first level is made visible so the inserted measures
                // show up in the layout.
                qDim.setLevelVisibility(qDim.getLevels().get(0), true);
            } else {
                if (child.length == 0){
                    // show all levels
                    if (StringUtils.isEmpty(hierarchyName)){
                        qDim.setAllLevelsVisibility(true);
                    } else {
                        qDim.setAllLevelsVisibility(false);
                        qDim.setSelectedHierarchyLevelsVisibility(true, hierarchyName);
                    }
                } else {
                    // With a hierarchy chosen, levels of the other hierarchies are hidden first,
                    // then only the first child level is turned on.
                    if (StringUtils.isNotEmpty(hierarchyName)){
                        qDim.setNonSelectedHierarchyLevelsVisibility(false, hierarchyName);
                    }
                    qDim.setLevelVisibility(child[0], true);
                }
            }
        }

        // Measure header sorting is dropped after every insert, whether measures or dimensions
        // were added.
        crosstabState.getSortingState().clearMeasureHeaderSorting();
        return generateReport( req );
    }




    /**
     * @return Field.Kind, never Field.Kind.UNKNOWN
     */
    protected Field.Kind getFieldTypeForInsert(HttpServletRequest req, String dim ) {
        // MEASURE when the dimension is named "Measures" (any case) or the "isMeasure" param is
        // true; DIMENSION otherwise.
        return !"Measures".equalsIgnoreCase(dim) && !getBooleanParam( req, "isMeasure" ) ?
                Field.Kind.DIMENSION :
                Field.Kind.MEASURE;
    }

    /**
     * Keeps, rather than removes, the fields whose names start with the prefix, and returns just
     * their names in list order. The list is copied first because CollectionUtils.filter removes
     * elements in place, so the caller's list is left untouched. Matching is plain startsWith, so
     * prefix "Sales.Reg" also matches "Sales.Region.City". Each element is cast to AdhocField.
     */
    private Collection<String> filterOutFieldsUnderUri(final String uri, List<? extends Field> fields) {
        // Only the first leading slash is removed, then every remaining slash becomes a dot:
        // "/A/B" becomes "A.B".
        final String groupPrefix = uri.replaceFirst("^/","").replace("/", ".");
        fields = new ArrayList<Field>(fields);

        CollectionUtils.filter( fields, new Predicate(){
            public boolean evaluate( Object group) {
                AdhocField aField = (AdhocField)group;
                return  aField.getName().startsWith( groupPrefix);
            }
        });

        return CollectionUtils.collect( fields, new Transformer(){
            public String  transform( Object group) {
                AdhocField aField = (AdhocField)group;
                return  aField.getName();
            }
        });
    }

    /**
     * Uses the field name both to look up an existing group and to name a newly inserted one.
     */
    protected AdhocQueryDimension getQueryDimension( String dim, int pos, String axis, CrosstabStateDelegate crosstabState ) {
        return getQueryDimension(dim, pos, axis, crosstabState, dim);
    }

    /**
     * queryDimName is used to find existing groups, and fieldName names any group that is
     * inserted. "Measures" always resolves to the state's measures dimension, whatever the axis.
     */
    protected AdhocQueryDimension getQueryDimension( String fieldName, int pos, String axis, CrosstabStateDelegate crosstabState, String queryDimName ) {
        AdhocQueryDimension qDim = null;
        if (("Measures").equals(fieldName)){
            qDim = (AdhocQueryDimension)crosstabState.getMeasuresDimension();
        } else {
            // Check row groups for dim; a dimension found on the other axis is removed from there.
            for ( int i = 0; i < crosstabState.getRowGroups().size()&&qDim==null; i++ ) {
                if ( crosstabState.getRowGroup( i ).getName().equals( queryDimName ) ) {
                    if ( axis.equals( "row" ) ) {
                        qDim = (AdhocQueryDimension) crosstabState.getRowGroup( i );
                    }
                    else {
                        crosstabState.removeRowGroup( i, false );
                    }
                }
            }
            // Check columnGroups for dim.
            if ( qDim == null ) {
                // The column axis is searched only if no row group was reused; a match there is
                // reused for "column" and removed for any other axis.
                for ( int i = 0; i < crosstabState.getColumnGroups().size()&&qDim==null; i++ ) {
                    if ( crosstabState.getColumnGroup( i ).getName().equals( queryDimName ) ) {
                        if ( axis.equals( "column" ) ) {
                            qDim = (AdhocQueryDimension) crosstabState.getColumnGroup( i );
                        }
                        else {
                            crosstabState.removeColumnGroup( i, false );
                        }
                    }
                }
            }
        }
        /* In OLAP modes, and for Measures in crosstab/ichart modes, the dimension is inserted
           only when it was not found */
        boolean insertDimension = true;
        // In OLAP modes, and for Measures in crosstab or ichart mode, a new group is inserted only
        // when none was found. In every other case a new group is always inserted and returned,
        // even if a matching group was found on the same axis.
        String mode = crosstabState.getUnifiedState().getMode();
        if("olap_crosstab".equals(mode) ||
           "olap_ichart".equals(mode)  ||
          ("crosstab".equals(mode) && ("Measures").equals( fieldName )) ||
          ("ichart".equals(mode) && ("Measures").equals( fieldName ))
        ){
            insertDimension = (qDim == null);
        }
        if ( insertDimension ) {

            // Passing required=true makes any axis other than "row" or "column" throw here, but
            // only when an insert actually happens.
            boolean isRow = isRowAxis( axis, true );
            if ( isRow ) {
                // Example: with 3 row groups, pos 7 or -1 both become 3, so the group is appended
                // after the last one.
                if ( pos > crosstabState.getNumberOfRowGroups()||pos==-1 ) {
                    pos = crosstabState.getNumberOfRowGroups(); // add at the end
                }
                qDim = (AdhocQueryDimension) crosstabState.insertRowGroup( fieldName, pos, null, null );
            }
            else {
                if ( pos > crosstabState.getNumberOfColumnGroups()||pos==-1 ) {
                    pos = crosstabState.getNumberOfColumnGroups(); // add at the end
                }
                qDim = (AdhocQueryDimension) crosstabState.insertColumnGroup( fieldName, pos, null, null );
            }
        }
        return qDim;
    }

    /**
     * @param axis
     * @param required if true throws IllegalArgumentException if param is not a known value
     * @return whether axis is row axis
     * String value of "row" returns true, "column" returns false, all others return false if @required
     * is false or throw IllegalArgumentException if @required is true
     */
    protected boolean isRowAxis(String axis, boolean required) {
        boolean isRow = "row".equals( axis );
        if ( !isRow && !"column".equals( axis )){
            if (required){
                throw new IllegalArgumentException( "invalid axis param :" + axis );
            }
        }
        return isRow;
    }

    /**
     * The dimension must already be placed on an axis. Its source axis and index are looked up,
     * and the last argument tells moveOrInsertGroupByName whether the move crosses from rows to
     * columns or back.
     */
    public ModelAndView moveDimension( HttpServletRequest req, HttpServletResponse res ) throws Exception {
        saveCheckpoint( req );
        String actionID = getRollbackActionId(req);
        boolean isRow = isRowAxis( getStringParam( req, "axis" ),true );
        String dim = getRequiredEncodedStringParam( req, "dim" );
        int pos = getIntParam( req, "pos" );

        if ( !getCrosstabState( req ).isGroupUsed( dim ) ) {
            throw new IllegalArgumentException( "dim param is a dimension that is not used: " + dim );
        }
        // A group that is used but not found among the row groups is treated as a column group.
        boolean fromRow = getCrosstabState( req ).getRowGroups().contains( getCrosstabState( req ).getGroupByName( dim ) );
        int from = ( fromRow ? getCrosstabState( req ).getRowGroups() : getCrosstabState( req ).getColumnGroups() ).indexOf( getCrosstabState( req ).getGroupByName( dim ) );
        getCrosstabState( req ).moveOrInsertGroupByName( dim, from, pos, isRow, fromRow != isRow );
        return generateReport( req,actionID,true );
    }


    public ModelAndView hideColumnLevel( HttpServletRequest req,   HttpServletResponse res ) throws Exception {
        // Both hide actions share setLevelVisibility, differing only in the row flag; visible is
        // always false.
        return setLevelVisibility(req,false,false);
    }

    public ModelAndView hideRowLevel( HttpServletRequest req,   HttpServletResponse res ) throws Exception {
        return setLevelVisibility(req,true,false);
    }

    /**
     * @param req             http request
     * @param isRow           whether set fieldName level of row or column
     * @param visible         level visibility
     * @return                the regenerated report. Parameters obtained from request HttpServletRequest req:<br>
                              f              - name of current dimension<br>
                              level          - level name for the user
     * @throws Exception      if some fails occur

     */
    public ModelAndView setLevelVisibility( HttpServletRequest req, boolean isRow, boolean visible) throws Exception {
        // When no group named "f" is on the requested axis, nothing changes but the report is
        // still regenerated.
        saveCheckpoint( req );
        String actionID = getRollbackActionId(req);

        String dim   = getEncodedStringParam( req, "f" );
        String level = getEncodedStringParam( req, "level" );
        AdhocQueryDimension qDim;
        if ( isRow )
            qDim = (AdhocQueryDimension) getCrosstabState( req ).getRowGroup( dim );
        else
            qDim = (AdhocQueryDimension) getCrosstabState( req ).getColumnGroup( dim );

        if ( qDim != null ) {
            qDim.setLevelVisibility( level, visible );
            // Hiding the last visible level removes the whole group from the crosstab.
            if ( qDim.getVisibleLevels().isEmpty() ) {
                getCrosstabState( req ).removeGroupByName( dim );
            }
        }
        return generateReport( req, actionID, true );

    }

    public ModelAndView removeMeasure( HttpServletRequest req, HttpServletResponse res ) throws Exception {
        saveCheckpoint( req );
        String actionID = getRollbackActionId(req);
        // The measure index comes from param "i" through getFullMeasureIndex.
        getCrosstabState( req ).removeMeasure( getFullMeasureIndex( req, "i" ) );
        return generateReport( req, actionID, true );
    }

    public ModelAndView moveRowGroup( HttpServletRequest req,  HttpServletResponse res ) throws Exception {
        saveCheckpoint( req );
        String actionID = getRollbackActionId(req);
        // "f" is the current index of the row group and "t" the target index.
        getCrosstabState( req ).moveRowGroup( getIntParam( req, "f" ), getIntParam( req, "t" ) );
        return generateReport( req, actionID, true );
    }

    public ModelAndView moveColumnGroup( HttpServletRequest req, HttpServletResponse res ) throws Exception {
        saveCheckpoint( req );
        String actionID = getRollbackActionId(req);
        getCrosstabState( req ).moveColumnGroup( getIntParam( req, "f" ), getIntParam( req, "t" ) );
        return generateReport( req, actionID, true );
    }

    public ModelAndView switchToColumnGroup( HttpServletRequest req, HttpServletResponse res ) throws Exception {
        saveCheckpoint( req );
        String actionID = getRollbackActionId(req);
        // "i" is the index of the group to move from the rows to the columns.
        getCrosstabState( req ).switchToColumnGroup( getIntParam( req, "i" ) );
        return generateReport( req, actionID, true );
    }

    public ModelAndView switchToRowGroup( HttpServletRequest req, HttpServletResponse res ) throws Exception {
        saveCheckpoint( req );
        String actionID = getRollbackActionId(req);
        getCrosstabState( req ).switchToRowGroup( getIntParam( req, "i" ) );
        return generateReport( req, actionID, true );
    }

    /**
     * Expands every level of each dimension's selected hierarchy, first on the row axis and then
     * on the column axis, before regenerating the report once.
     */
    public ModelAndView expandAllLevels(HttpServletRequest req, HttpServletResponse res) throws Exception {
        saveCheckpoint( req );
        String actionID = getRollbackActionId(req);
        final AdhocDataStrategy strategy = getStrategy(req);
        final CrosstabStateDelegate crosstabState = getCrosstabState(req);
        expandAllLevels(strategy, crosstabState, crosstabState.getRowDimensions());
        expandAllLevels(strategy, crosstabState, crosstabState.getColumnDimensions());
        return generateReport(req, actionID, true);
    }

    private void expandAllLevels(AdhocDataStrategy strategy, CrosstabStateDelegate crosstabState, List<AdhocQueryDimension> dimensions) throws Exception {
        for (AdhocQueryDimension dimension : dimensions) {
            for (AdhocQueryLevel level : dimension.getLevelsForSelectedHierarchy()) {
                // The axis is looked up for each dimension, so the strategy gets the row or column
                // axis that matches each dimension.
                strategy.handleExpandCollapseLevel(crosstabState.getAxisForDimension(dimension), level, true);
            }
        }
    }

    /**
     * Adds OLAP style slicer filters
     */
    public ModelAndView addOLAPFilter( HttpServletRequest req, HttpServletResponse res ) throws Exception {
        // The filter comes from the strategy's default filter for the dim/child pair and is added
        // as a DYNAMIC sub-filter. It is then applied through updateFilters, and the response
        // renders the filter panel instead of the plain report.
        saveCheckpoint( req );
        String actionID = getRollbackActionId(req);
        String dim   = getRequiredEncodedStringParam( req, "dim" );
        String child = getRequiredEncodedStringParam( req, "child" );
        AdhocDataStrategy strategy = getStrategy(req);
        //get the default filter for the dimension and child
        Expression defaultFilterExpr = strategy.getDefaultFilter(dim, child, strategy.getAdhocData());
        //create a new dynamic filter
        SubFilter newFilter = new SubFilter(SubFilter.Source.DYNAMIC, null, null, defaultFilterExpr);
        getUnifiedState(req).addSubFilter(newFilter);
        getUnifiedState(req).updateFilters(newFilter, strategy);
        // A fresh UUID as the filter status code marks that the filters changed.
        getUnifiedState(req).setFilterStatusCode(AdhocAction.getUUID());
        return generateReportFilterPanel(req, res, actionID, true);
    }


    // QuickSlice functionality
    public ModelAndView addQuickSliceFilter( HttpServletRequest req, HttpServletResponse res ) throws Exception {
    	// "pathList" is a JSON array of URL-encoded member paths on the given axis;
    	// "includeOrExclude" true keeps only those members and false excludes them.
    	AdhocDataStrategy adhocStrategy = getStrategy( req );
		AdhocUnifiedState state = getUnifiedState( req );
		saveCheckpoint( req );
		JSONArray jsonPathList = new JSONArray( getStringParam( req, "pathList" ) );
		String axisName = getStringParam( req, "axis" );
		Boolean include = getBooleanParam( req, "includeOrExclude" );

    	// OLAP strategies turn the decoded paths into expressions themselves. Each resulting
    	// expression is merged into the state twice, once with each flag value.
    	if(adhocStrategy.isOLAP()){
    		UnrolledDimensionDataSetStrategy strategy = (UnrolledDimensionDataSetStrategy) adhocStrategy;
    		List<String> pathList = new ArrayList<String>();
    		for(int index = 0; index < jsonPathList.length(); index++){
    			pathList.add(decodeValues(jsonPathList.getString(index)));
    		}
    		AdhocQueryAxis axis = axisName.equals("row") ? state.getCrosstabState().getRowAxis() : state.getCrosstabState().getColumnAxis();
    		strategy.initSubFilterList(state, state.getReportParameterValues());

    		List<Expression> exprList = strategy.getFiltersFromPathList(axis, pathList, include);
    		for(Expression expr : exprList){
    			// Quick Slice
    			SubFilter newFilter = new SubFilter(SubFilter.Source.SLICE_SIMPLE, null, null, expr);
    			state.mergeFilters(newFilter, true, strategy.getExpressionEvaluator());
    			state.mergeFilters(newFilter, false, strategy.getExpressionEvaluator());
    		}
    	}else{
    		// Non-OLAP strategies build the expression from the compiled query's dimension data
    		// set.
    		addAdhocFilterExprFromPathToState(state, getStrategy( req ), getDataLayoutInteractionEngine( req ).getCompiledQuery(), jsonPathList, axisName, include);
    	}
		state.setFilterStatusCode( AdhocAction.getUUID() );
		// This action uses generateReport without a rollback action id, unlike most actions here.
		return generateReport( req );
    }

    @Override
    protected AdhocFilterAvailableValues getAdhocFilterAvailableValues(HttpServletRequest req,
                                                                       String filterColumn, Integer limit, Integer offset,
                                                                       String criteria, boolean skipGetTotal) throws Exception {
        // Non-OLAP strategies keep the inherited lookup. For OLAP ones a provider is created per
        // request, and its method takes offset before limit, so the two arguments are passed in
        // swapped order.
        AdhocDataStrategy adhocStrategy = getStrategy( req );

        if(!adhocStrategy.isOLAP()){
            return super.getAdhocFilterAvailableValues(req, filterColumn, limit, offset, criteria, skipGetTotal);
        }

        OlapAdhocFilterValuesProviderImpl availableValuesProvider = new OlapAdhocFilterValuesProviderImpl(
                adhocStrategy, getUnifiedState( req )
        );

        return availableValuesProvider.getFilterValues(filterColumn, offset, limit, criteria, skipGetTotal);
    }

    /**
     * Decodes the paths, joins them into one union expression for the axis and negates it when
     * excluding. The expression is split on AND, and each part is stored as a sub-filter and
     * registered as a slice filter. Any failure is logged and rethrown as a RuntimeException.
     */
    private void addAdhocFilterExprFromPathToState(AdhocUnifiedState state, AdhocDataStrategy strategy, CompiledQuery compiledQuery, JSONArray jsonPathList, String axis, Boolean include) {
        try {
            WorkingDataSet wds = compiledQuery.getWorkingDataSet();
            DimensionDataSet dds = compiledQuery.getDimensionDataSet(wds, state.usingFullDataSet());
            List<String> pathList = new LinkedList<String>();
            ExpressionEvaluator evaluator = wds.getExpressionEvaluator();

            for (int index = 0; index < jsonPathList.length(); index++) {
                String path = jsonPathList.getString(index);
                path = decodeValues(path).replace("^[/]All[/]]", "/");
                pathList.add(path);
            }

            // When the mapper returns null, no filter is added and the state is left as it was.
            Expression expr = new PathExpressionMapper(dds)
                    .getUnionOfPathExpressions(axis.equals("row"), pathList);

            /* We must use SubFilter to support QuickFilter on "OR" Expression, such as multiple selection */
            // QuickFilter
            if(expr != null){
                Operator quickSliceExpr = (Operator)expr;
                // An exclude selection wraps the whole union in NOT before it is split on AND.
                if(!include) quickSliceExpr.setNot(true);

                strategy.initSubFilterList(state, state.getReportParameterValues());
                AdhocUnifiedState unifiedState = state;

                // The source is chosen once for the whole selection. A negated logical operator or
                // a top-level "or" gives SLICE_COMPLEX_KEEPONLY for include and
                // SLICE_COMPLEX_EXCLUDE for exclude. Otherwise, several paths on a
                // time-categorized dimension are also complex. Example: two months kept on a time
                // dimension gives SLICE_COMPLEX_KEEPONLY for every part. Everything else starts as
                // SLICE_SIMPLE.
                SubFilter.Source quickSliceExprSource = null;
                // If there are multiple selections on one dimension, set it to SLICE_COMPLEX
                if((quickSliceExpr instanceof LogicalOperator && quickSliceExpr.isNot()) ||
                   (quickSliceExpr.getName().equals("or"))){
                    quickSliceExprSource = include?SubFilter.Source.SLICE_COMPLEX_KEEPONLY:SubFilter.Source.SLICE_COMPLEX_EXCLUDE;
                }
                else{
                    // Make sure multiple selection on time dimension to be considered as SLICE_COMPLEX
                    if(pathList.size() > 1){
                        // Only the first path's node is checked, on the rows tree for "row" and on
                        // the columns tree for any other axis.
                        TreeNode node = dds.getNodeByPath(
                                axis.equals("row")?
                                        AxisName.ROWS:
                                        AxisName.COLUMNS,
                                pathList.get(0)
                        );

                        if(node.getMember().getCategorizer() instanceof TimeCategorizer){
                            quickSliceExprSource = include?SubFilter.Source.SLICE_COMPLEX_KEEPONLY:SubFilter.Source.SLICE_COMPLEX_EXCLUDE;
                        }
                    }

                    if(quickSliceExprSource == null) quickSliceExprSource = SubFilter.Source.SLICE_SIMPLE;
                }

                // Each AND-ed part becomes its own sub-filter. Under SLICE_SIMPLE, a part that is
                // itself an "or" is raised to SLICE_COMPLEX_KEEPONLY, and any other part stays
                // simple.
                List<Expression> filters = evaluator.splitAnd(quickSliceExpr);
                SubFilter.Source source;
                for(Expression e : filters){
                    Operator tempExpr = (Operator)e;

                    if(quickSliceExprSource != SubFilter.Source.SLICE_SIMPLE)
                        source = quickSliceExprSource;

                    else if(tempExpr.getName().equals("or")){
                        source = SubFilter.Source.SLICE_COMPLEX_KEEPONLY;       // For multiple selection in one dimension, set it to SLICE_COMPLEX_KEEPONLY
                    }
                    else{
                        source = SubFilter.Source.SLICE_SIMPLE;
                    }

                    SubFilter subFilter = new SubFilter(source, null, null, e);
                    // The sub-filter replaces a matching one or is added, and is also recorded as
                    // a slice filter.
                    unifiedState.replaceOrAddSubFilter(subFilter, evaluator, strategy);
                    unifiedState.addSliceFilter(subFilter);
                }
            }
        } catch (Exception e) {
            log.error("(QuickSlice Error) Unable to create Expression from Path.", e);
            throw new RuntimeException(e);
        }

    }

    /**
     * URL-decodes with UTF-8, so "%2F" becomes "/" and "+" becomes a space. If the charset is
     * rejected, the message goes to standard error and the input is returned unchanged; UTF-8 is a
     * charset every Java platform must support.
     */
    protected String decodeValues(String value){
        try {
            return URLDecoder.decode(value, ENCODING_FORMAT);
        } catch (UnsupportedEncodingException error) {
            System.err.println("Unable to decode");
        }
        return value;
    }

    @Override
    protected void editAdhocFilterInState(String filterId, JSONObject adhocFilter, HttpServletRequest req, AdhocDataStrategy strategy) throws Exception {
        // Non-OLAP strategies keep the inherited edit. For OLAP ones, the JSON filter is turned
        // into an expression using the current time zone and passed through
        // MDXGenerator.MemberFixer. It then replaces the sub-filter with the same id as a DYNAMIC
        // filter.
        if(!strategy.isOLAP()){
            super.editAdhocFilterInState(filterId, adhocFilter, req, strategy);
            return;
        }
        ExpressionEvaluator evaluator = strategy.getAdhocData().getFieldExpressionEvaluator();
        ExpressionJSONConverter converter = new ExpressionJSONConverter(evaluator, messages);
        Expression filterExpression = converter.createExpressionObject(adhocFilter, null, TimeZoneContextHolder.getTimeZone());

        filterExpression = new MDXGenerator.MemberFixer(evaluator).get(filterExpression);

        // The sub-filter list is initialized from the report parameter values before the old
        // filter is looked up and replaced.
        strategy.initSubFilterList(getUnifiedState(req), getUnifiedState(req).getReportParameterValues());
        //create a new dynamic filter
        SubFilter filter = new SubFilter(SubFilter.Source.DYNAMIC, filterId, null, filterExpression);
        SubFilter oldFilter = getUnifiedState(req).getSubFilter(filterId);
        if(oldFilter != null){
            // The new filter keeps the old filter's parameterized expression string, since the
            // JSON only rebuilds the plain expression.
            filter.setParameterizedExpressionString(oldFilter.getParameterizedExpressionString());
        }
        getUnifiedState(req).setSubFilter(filter);
        getUnifiedState(req).updateFilters(filter, strategy);
    }

    public ModelAndView setRowGroupCategorizer( HttpServletRequest req, HttpServletResponse res ) throws Exception {
        saveCheckpoint( req );
        String actionID = getRollbackActionId(req);
        String catName = getEncodedStringParam( req, "cat" );
        int index = getIntParam( req, "i" );
        AdhocUnifiedState state = getUnifiedState( req );
        // An index at or past the number of groups is ignored; a negative index reaches List.get
        // and throws.
        if ( index < state.getCrosstabState().getRowGroups().size() )
            state.getCrosstabState().getRowGroups().get( index ).setCategorizerName( catName );

        return generateReport( req, actionID, true );
    }

    public ModelAndView setColumnGroupCategorizer( HttpServletRequest req, HttpServletResponse res ) throws Exception {
        saveCheckpoint( req );
        String actionID = getRollbackActionId(req);
        String catName = getEncodedStringParam( req, "cat" );
        int index = getIntParam( req, "i" );
        AdhocUnifiedState state = getUnifiedState( req );
        // Same bounds rule as the row version: indexes past the end are ignored.
        if ( index < state.getCrosstabState().getColumnGroups().size() )
            state.getCrosstabState().getColumnGroups().get( index ).setCategorizerName( catName );

        return generateReport( req, actionID, true );
    }

    public ModelAndView setDataMask( HttpServletRequest req, HttpServletResponse res ) throws Exception {
        saveCheckpoint( req );
        String actionID = getRollbackActionId(req);
        // "m" is the data mask and "i" the measure index, which getFullMeasureIndex resolves.
        getUnifiedState( req ).setMeasureFunctionMask( getEncodedStringParam( req, "m" ), getFullMeasureIndex( req, "i" ) );
        return generateReport( req, actionID, true );
    }

    public ModelAndView setSummaryFunction( HttpServletRequest req, HttpServletResponse res ) throws Exception {
        saveCheckpoint( req );
        String actionID = getRollbackActionId(req);

        int measureIndex = getFullMeasureIndex( req, "i" );
        AdhocColumn measure = getUnifiedState( req ).getMeasure( measureIndex );
        // The label is read before the function changes, so a sort stored under the old label can
        // be moved to the label with the new aggregate function.
        String oldMeasureName = measure.getLabelWithAggregateFunction();

        getUnifiedState( req ).setMeasureFunction( getStringParam( req, "f" ), measureIndex );

        getCrosstabSortingState(req).updateMeasureSortingAfterAggregationChange(oldMeasureName, measure.getLabelWithAggregateFunction());

        return generateReport( req, actionID, true );
    }

    public ModelAndView setSummaryFunctionAndDataMask( HttpServletRequest req, HttpServletResponse res ) throws Exception {
        saveCheckpoint( req );
        String actionID = getRollbackActionId(req);

        int measureIndex = getFullMeasureIndex( req, "i" );
        AdhocColumn measure = getUnifiedState( req ).getMeasure( measureIndex );
        String oldMeasureName = measure.getLabelWithAggregateFunction();

        // The function is set before the mask, and the sorting is updated only after both changes.
        getUnifiedState( req ).setMeasureFunction( getStringParam( req, "f" ), measureIndex );
        getUnifiedState( req ).setMeasureFunctionMask( getEncodedStringParam( req, "m" ), measureIndex );

        getCrosstabSortingState(req).updateMeasureSortingAfterAggregationChange(oldMeasureName, measure.getLabelWithAggregateFunction());

        return generateReport( req, actionID, true );
    }

    public ModelAndView moveMeasure( HttpServletRequest req, HttpServletResponse res ) throws Exception {
        saveCheckpoint( req );
        String actionID = getRollbackActionId(req);
        // "f" and "t" are the source and target measure indexes, both resolved through
        // getFullMeasureIndex.
        getUnifiedState( req ).moveMeasure( getFullMeasureIndex( req, "f" ), getFullMeasureIndex( req, "t" ) );
        return generateReport( req, actionID, true );
    }

    public ModelAndView moveMeasureByName( HttpServletRequest req, HttpServletResponse res ) throws Exception {
        saveCheckpoint( req );
        String actionID = getRollbackActionId(req);
        // Moves by measure name rather than by index, and unlike moveMeasure it also clears
        // measure header sorting.
        getUnifiedState( req ).moveMeasure( getStringParam( req, "measure" ), getFullMeasureIndex( req, "to" ) );
        getCrosstabSortingState(req).clearMeasureHeaderSorting();
        return generateReport( req, actionID, true );
    }

}
