/*
 * Represents a calculated field whose formula is kept in the "expression" property and refers to
 * other meta items by parent-and-item expression ids. initEvaluator registers every meta item of a
 * MetaData as a typed substitution variable and fills idToEvalId. findUsedFields then rewrites the
 * formula to those dot-free evaluator ids and records the referenced items in usedFields, and
 * parseExpression hands the rewritten text to the evaluator, so initEvaluator must run first.
 * Static helpers match ids with a boundary-aware regex, walk dependency graphs for cycles and for
 * dependent fields, and check whether the tables a field uses share one joined island.
 */
package com.brirenex.commons.semantic.metaapi.impl;

import com.brirenex.commons.dataset.expr.Expression;
import com.brirenex.commons.dataset.expr.ExpressionEvaluator;
import com.brirenex.commons.dataset.expr.ObjectType;
import com.brirenex.commons.dataset.expr.SubstitutionVariable;
import com.brirenex.commons.semantic.metaapi.CalculatedField;
import com.brirenex.commons.semantic.metaapi.MetaData;
import com.brirenex.commons.semantic.metaapi.MetaEntity;
import com.brirenex.commons.semantic.metaapi.MetaItem;
import com.brirenex.commons.semantic.metaapi.MetaLevel;
import com.brirenex.ji.semantic.service.SemanticDataService;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.springframework.security.core.Authentication;

/**
 * Implementation for Calculated field data.
 */
public class CalculatedFieldImpl extends MetaItemImpl implements CalculatedField{
	/**
	 * Parsed result of the rewritten formula; null until parseExpression succeeds.
	 */
	private Expression expression;
    private ExpressionEvaluator evaluator;
    /**
     * Maps each item's expression id to the same id with every '.' removed, which is the variable
     * name given to the evaluator; refilled by initEvaluator or replaced wholesale by
     * setIdToEvalIdMap.
     */
    private Map<String, String> idToEvalId = new HashMap<String, String>();
    /**
     * Rebuilt from scratch by each findUsedFields call, so it reflects only the formula as it
     * stood at the last call.
     */
    public List<MetaItem> usedFields = new ArrayList<MetaItem>();
    /**
     * Set by initEvaluator, or by findUsedFields when it is given non-null metadata; the
     * no-argument findUsedFields and getInvolvedFields read it.
     */
    private MetaData metaData;
    private boolean isCrossTableField;

	@Override
    public String getExpressionString() throws IllegalArgumentException {
        // Callers such as contains, getReplacedExpression and findUsedFields all go through here,
        // so they also throw on a field without an expression, including one whose property
        // parseExpression removed.
        String expression = this.getPropertyString("expression");
        if (expression == null) {
            throw new IllegalArgumentException("DataSetExpression cannot be null");
        }

        return expression;
    }

    @Override
    public void setExpression(String expression) {
        this.addProperty("expression", expression);
    }

    private void deleteExpressionProperty() {
        this.getProperties().remove("expression");
    }

    private void setEvaluator(ExpressionEvaluator evaluator) {
        this.evaluator = evaluator;
    }

    /**
     * Does the same variable registration as initEvaluator but on a caller's evaluator, leaving
     * every field's map, evaluator and metadata untouched; existing variables are cleared first.
     */
    public static ExpressionEvaluator prepareEvaluator(ExpressionEvaluator ee, MetaData metaData) {
        Map<String,String> idToEvalId = new HashMap();
        ee.getVariables().clear();
        // The cast means metaData must be a MetaDataImpl, otherwise a ClassCastException is
        // thrown.
        Map<String, MetaEntity> metaMap = ((MetaDataImpl)metaData).getEntityMap();
        for (Entry<String, MetaEntity> entry:metaMap.entrySet()){
            // Levels are skipped; only items become variables.
            if(entry.getValue() instanceof MetaItem)
            {
                MetaItem item = (MetaItem)entry.getValue();
                String idForExpression = getExpressionId(item);
                idToEvalId.put(idForExpression, idForExpression.replace(".", ""));
                Object typeObject = getExampleValueForJavaType(item.getPropertyString("JavaType"));
                SubstitutionVariable sv = new SubstitutionVariable(SemanticDataService.rdq(idToEvalId.get(idForExpression)), typeObject);
                ee.setVariable(sv);
            }
        }
        return ee;
    }


    /**
     * Builds just the id-to-evaluator-id map, in the form setIdToEvalIdMap accepts, without
     * touching any evaluator.
     */
    public static Map<String,String> prepareEvalIdMap(MetaData metaData) {
        Map<String,String> idToEvalId = new HashMap();
        Map<String, MetaEntity> metaMap = ((MetaDataImpl)metaData).getEntityMap();
        for (Entry<String, MetaEntity> entry:metaMap.entrySet()){
            if(entry.getValue() instanceof MetaItem)
            {
                MetaItem item = (MetaItem)entry.getValue();
                String idForExpression = getExpressionId(item);
                idToEvalId.put(idForExpression, idForExpression.replace(".", ""));
            }
        }
        return idToEvalId;
    }


    /**
     * The evaluator may be shared: iterateGraph passes a parent's evaluator to each child, so
     * calling this for one field resets the variables every sharer sees.
     */
    @Override
    public void initEvaluator(ExpressionEvaluator evaluator, MetaData metaData) {
        this.evaluator = evaluator;
        // Clearing both the variables and the map drops entries from earlier metadata so only the
        // current items are registered.
        evaluator.getVariables().clear();
        this.idToEvalId.clear();
        Map<String, MetaEntity> metaMap = ((MetaDataImpl)metaData).getEntityMap();
        for (Entry<String, MetaEntity> entry:metaMap.entrySet()){
            if(entry.getValue() instanceof MetaItem)
            {
                MetaItem item = (MetaItem)entry.getValue();
                String exprId = getExpressionId(item);
                idToEvalId.put(exprId, exprId.replace(".", ""));
                // sample value of the item's java type lets the evaluator infer the variable type
                Object typeObject = getExampleValueForJavaType(item.getPropertyString("JavaType"));
                SubstitutionVariable sv = new SubstitutionVariable(SemanticDataService.rdq(idToEvalId.get(exprId)), typeObject);
                evaluator.setVariable(sv);
            }
        }
        // Stored last so a later no-argument findUsedFields works against the same metadata the
        // map was built from.
        this.metaData = metaData;
    }

    @Override
    public String findUsedFields() {
        // With no stored metadata the other overload returns the formula unchanged and leaves
        // usedFields as it was.
        return findUsedFields(metaData);
    }

    @Override
    public String findUsedFields(MetaData metaData) {
        // Read before the metadata checks, so a missing expression throws even when no metadata is
        // available.
        String expression = getExpressionString();
        // without any metadata the expression is returned unchanged
        if (metaData != null ) {
            this.metaData=metaData;
        } else if (this.metaData == null) {
            return expression;
        }
        // Cleared only after the early return, so an early exit keeps the previous list.
        usedFields.clear();
        // field expression ids in the formula are replaced by their evaluator ids
        for (Entry<String, String> entry:idToEvalId.entrySet()){      // for each field we know about
            // Membership is tested on the stored formula, while replacements accumulate in the
            // local copy; each match rewrites that copy.
            if(contains(entry.getKey())){                             // does our current formula contain this field?
                // For a key T.price mapped to Tprice, the formula T.price * 2 becomes Tprice * 2.
                expression = getReplacedExpression(expression, entry.getKey(), entry.getValue());
                // Searches all items, not only calculated ones; an id with no item is rewritten
                // but not recorded.
                MetaItem item = findMetaItemByExpressionId(entry.getKey(),(MetaDataImpl)this.metaData,false);
                if( item !=null){
                    usedFields.add(item);
                }
            }
        }
        return expression;
    }

    @Override
    public void parseExpression(MetaData joinedMetaData) throws Exception {
      String expression = findUsedFields(joinedMetaData);
      // May throw whatever the evaluator throws on text it cannot parse; the stored property is
      // then kept.
      this.expression = evaluator.parseExpression(expression);
      if(this.expression == null) {
         deleteExpressionProperty(); //evaluator gave no expression, drop the stored one
      }
    }

    /**
     * Check what tables used in SemanticFiled are joined or not
     * @param joinedMetaData - Metadata model for dataset
     * @param tables - tables which used in calculated field
     * @return hash container consist of table ID and island ID, if this value - 'noJoin' it means that
     * table not joined at all
     */
    public static Map<String,String> checkAllTablesIsJoined(MetaData joinedMetaData, Map<MetaLevel, List<MetaItem>> tables){
        // Table id mapped to "noJoin" for a table sitting directly under the root, or to its
        // island id; only the keys of the tables map are used.
        Map<String,String> nonJoinedTables = new HashMap<String,String>();
        Map<MetaLevel,List<MetaLevel>> usedIslands = new HashMap<MetaLevel,List<MetaLevel>>();
        for (Entry<MetaLevel,List<MetaItem>> crossTableEntry: tables.entrySet()){
            for(MetaLevel level: joinedMetaData.getRootLevel().getSubLevels()){
                // Sub-levels carrying an "isIsland" property are islands; tables found inside one
                // are grouped under that island.
                if(level.getProperties().containsKey("isIsland")){
                    for(MetaLevel joinedTable: level.getSubLevels()){
                        if(joinedTable.getId().equals(crossTableEntry.getKey().getId())){
                            List<MetaLevel> levels = usedIslands.get(level);
                            if(levels == null){
                                levels = new ArrayList<MetaLevel>();
                                usedIslands.put(level, levels);
                            }
                            levels.add(joinedTable);
                        }
                    }
                } else if(level.getId().equals(crossTableEntry.getKey().getId())){ //table at root level they does't joined
                    nonJoinedTables.put(level.getId(), "noJoin");
                }
            }
        }
        // Island ids are reported only when something is unjoined or the tables span more than one
        // island; tables A and B both in island I1 give an empty map, A in I1 and B in I2 give
        // {A=I1, B=I2}.
        if(nonJoinedTables.size() > 0 || usedIslands.size() > 1){
            for(Entry<MetaLevel,List<MetaLevel>> entry: usedIslands.entrySet()){
                for(MetaLevel level: entry.getValue()){
                    nonJoinedTables.put(level.getId(), entry.getKey().getId());
                }
            }
        }
        return nonJoinedTables;
    }


    /**
     * Returns the fields on the path back from a revisited field, empty when none is revisited.
     */
    public static List<CalculatedField> checkForCyclingLinks(CalculatedField field) throws Exception {
        List<String> visitedFieldsIds = new ArrayList<String>();
        List<CalculatedField> cyclingLinkCandidate = new ArrayList<CalculatedField>();
        iterateGraph(field, visitedFieldsIds, cyclingLinkCandidate, 0);
        return cyclingLinkCandidate;
    }

    private static boolean iterateGraph( CalculatedField currentLevel,
                                       List<String> visitedFieldsIds,
                                       List<CalculatedField> cyclingLinkCandidate,
                                       int level) throws Exception {

        boolean isThereCyclingLink = false;
        // Visited ids are never removed, so a field reached a second time by any path, looping or
        // not, makes the callers on the current path candidates.
        if(!visitedFieldsIds.contains(currentLevel.getId())){
            visitedFieldsIds.add(currentLevel.getId());
            // Before descending, each used calculated field is initialized with this field's
            // evaluator and metadata and its used fields recomputed, because its list otherwise
            // holds whatever its last findUsedFields left.
            for(MetaItem item: currentLevel.getUsedFields()){
                if(item instanceof CalculatedField){
                    ((CalculatedField)item).initEvaluator(currentLevel.getEvaluator(),currentLevel.getMetaData());
                    ((CalculatedField)item).findUsedFields();
                    isThereCyclingLink |= iterateGraph((CalculatedField)item, visitedFieldsIds, cyclingLinkCandidate, level++);
                }
            }
            if(isThereCyclingLink){
                cyclingLinkCandidate.add(currentLevel);
            }
        } else {
            // A revisit returns true without adding itself; callers add themselves while
            // unwinding, so A using B and B using A gives [B, A].
            isThereCyclingLink = true;
        }
        return isThereCyclingLink;
    }
	
	 /**
     * Search metaitem inside of metaData by expressionId
     * @param expressionId
     * @param metaData
     * @param searchOnlyCalcFields - filter search by CalculatedField only
     * @return metaItem
     */
    public static MetaItem findMetaItemByExpressionId(String expressionId,
                                                MetaDataImpl metaData, boolean searchOnlyCalcFields){
     	// Linear scan in HashMap order; the first item whose expression id equals the argument is
     	// returned, or null.
     	for(MetaEntity entity :metaData.getEntityMap().values()){
    		if(entity instanceof MetaItem && ( (!searchOnlyCalcFields) || (entity instanceof CalculatedField) ) ){
    			String entityExpressionId = getExpressionId((MetaItem)entity);
    			if (expressionId.equals(entityExpressionId)){
    				return (MetaItem)entity;
    			}
    		}
     	}
        return null;
    }

    @Override
    public Set<CalculatedField> getInvolvedFields() {
        // Uses the stored metadata, which must be a MetaDataImpl.
        return getInvolvedFields((MetaDataImpl)metaData);
    }

    @Override
    public Set<CalculatedField> getInvolvedFields(MetaDataImpl metaData){
        // Collects every calculated field whose formula mentions this field's id, then those
        // mentioning them, and so on; B using A and C using B give A the set {B, C}.
        Set<CalculatedField> involvedFields = new LinkedHashSet<CalculatedField>();
        for(MetaEntity entity :metaData.getEntityMap().values()){
            if(entity instanceof CalculatedField && ((CalculatedField)entity).contains(this.getExpressionId())){
            	// add returning false for a field already in the set stops recursion, which keeps
            	// cycles from recursing forever; the set keeps discovery order.
            	if(involvedFields.add((CalculatedField) entity)){
            		collectInvolvedFields((CalculatedField) entity, metaData, involvedFields);
            	}
            }
    	}
    	return involvedFields;
    }

    private static void collectInvolvedFields(CalculatedField field, MetaDataImpl metaData, Set<CalculatedField> involvedFields){
        for(MetaEntity entity :metaData.getEntityMap().values()){
            if(entity instanceof CalculatedField && ((CalculatedField)entity).contains(field.getExpressionId())){
                if(involvedFields.add((CalculatedField) entity)){
                    collectInvolvedFields((CalculatedField) entity, metaData, involvedFields);
                }
            }
        }
    }
    

    @Override
    public boolean contains (CalculatedField calcField){
    	return contains(calcField.getExpressionId());
    }

    @Override
    public boolean contains(String expressionId){
    	return contains(getExpressionString(),expressionId);
    }


    /**
     * True if the id occurs anywhere in the formula as a whole token, as defined by getPattern.
     */
    public static boolean contains(String expression, String expressionId){
        Pattern pattern = getPattern(expressionId);
        Matcher m = pattern.matcher(expression);
        return m.find();
    }

    public static String getReplacedExpression(String expression, String oldExpressionId, String newExpressionId){
        Pattern pattern = getPattern(oldExpressionId);
        Matcher m = pattern.matcher(expression);
        // '$' in the replacement is escaped because replaceAll reads it as a group reference.
        expression = m.replaceAll(newExpressionId.replace("$","\\$"));
        return expression;
    }

    @Override
    public String getReplacedExpression( String oldExpressionId, String newExpressionId){
        return getReplacedExpression(getExpressionString(),oldExpressionId,newExpressionId);
    }



    @Override
    public String replaceExpressionIdOfUsedField(String oldExpressionId, String newExpressionId) {
        // Writes the rewritten formula back into the "expression" property and returns that stored
        // value.
        setExpression(getReplacedExpression(oldExpressionId, newExpressionId));
        return getExpressionString();
    }


    // escapes regex metacharacters of the id; the id must not be preceded by an identifier character, '.' or '\'
    private static Pattern getPattern(String expressionId){
        // For id T.price, T.price+1 and T.price at the end match, while XT.price (letter before)
        // and T.priced (letter after) do not.
        String escapedId = expressionId.replace(".", "\\.").replace("$","\\$");
        //positive lookahead part: characters inside "[]" brackets are one-symbol alternations, or end of input
        return Pattern.compile(new StringBuffer().append("(?<![a-zA-Z0-9_\\.\\\\])").append(escapedId).append("(?=[,\\s+\\-/\\*\\(\\)<>!=:]|$)").toString());
    }


    @Override
    public String getExpressionId() {
        // Items grouped in an island take the island id as their parent part; otherwise the parent
        // level's "itemId" is used.
        String parentItemId = this.getPropertyString("islandId");
        if (parentItemId == null) {
            parentItemId = getParentLevel().getPropertyString("itemId");
        }

        // Joins the parent part and this item's "itemId" with '.'.
        return SemanticDataService.rq(parentItemId+"."+ getProperty("itemId"));
    }

  
    /**
     * Same id rule as the instance method, applicable to any item.
     */
    public static String getExpressionId(MetaItem item) {       
    	return SemanticDataService.rq(getParentJoinItemId(item)+"."+ item.getProperty("itemId"));   	
    }
 
    public static String getParentJoinItemId(MetaItem item) {
    	String parentItemId = item.getPropertyString("islandId");
        if (parentItemId == null) {
            parentItemId = item.getParentLevel().getPropertyString("itemId");
        }
        return parentItemId;   	
    }



    @Override
    public String getJavaType(){
        return this.getPropertyString("JavaType");
    }

    @Override
    public boolean isCrossTableField() {
        return isCrossTableField;
    }

    @Override
    public void setIsCrossTableField(boolean crossTableField) {
        isCrossTableField = crossTableField;
    }

    @Override
    public boolean isConstant() {
        // An absent property parses as false.
        return Boolean.parseBoolean((String)getProperty("isConstant"));
    }

    @Override
    public void setIsConstant(boolean isConstant) {
        this.addProperty("isConstant", Boolean.toString(isConstant));
    }


    @Override
    public List<MetaItem> getUsedFields() {
        // Returns the live list that findUsedFields clears and refills.
        return this.usedFields;
    }

    @Override
    public MetaData getMetaData() {
        return metaData;
    }

    @Override
    public ExpressionEvaluator getEvaluator() {
        return evaluator;
    }

    @Override 
    public Map<String, String> getIdToEvalIdMap() {
        // The map is shared by reference, so a later initEvaluator clears and refills whatever map
        // was passed to setIdToEvalIdMap.
        return idToEvalId;
    }

    @Override
    public void setIdToEvalIdMap(Map<String, String> idToEvalId) {
        this.idToEvalId = idToEvalId;
    }

    @Override
    public Expression getExpression() {
        return expression;
    }


    /**
     * Only the class of the returned value matters to the evaluator; the name is compared with
     * canonical names exactly, it must be non-null, and an unmatched name gives null.
     */
    private static Object getExampleValueForJavaType(String type){
        Object o = null;
        if (type.equals(String.class.getCanonicalName())){
            o= new String("The String");
        } else if (type.equals(Character.class.getCanonicalName())) {
            o = Character.valueOf(Character.MAX_VALUE);
        } else if (type.equals(Boolean.class.getCanonicalName())) {
            o= Boolean.valueOf(Boolean.TRUE);
        } else if (type.equals(Byte.class.getCanonicalName())) {
            o = Byte.valueOf(Byte.MAX_VALUE);
        } else if (type.equals(Short.class.getCanonicalName())) {
            o = Short.valueOf(Short.MAX_VALUE);
        } else if (type.equals(Integer.class.getCanonicalName())) {
            o = Integer.valueOf(Integer.MAX_VALUE);
        } else if (type.equals(Long.class.getCanonicalName())) {
            o = Long.valueOf(Long.MAX_VALUE);
        } else if (type.equals(Float.class.getCanonicalName())) {
            o = Float.valueOf(Float.MAX_VALUE);
        } else if (type.equals(Double.class.getCanonicalName())) {
            o = Double.valueOf(Double.MAX_VALUE);
        } else if (type.equals(Number.class.getCanonicalName())) {
            // A Number-typed item is registered with an Integer sample.
            o = Integer.valueOf(Integer.MIN_VALUE);
        } else if (type.equals(java.util.Date.class.getCanonicalName())) {
            o = new java.util.Date(123456789);
        } else if (type.equals(java.sql.Date.class.getCanonicalName())) {
            o = new java.sql.Date(123456789);
        } else if (type.equals(Time.class.getCanonicalName())) {
            o = new Time(123456789);
        } else if (type.equals(Timestamp.class.getCanonicalName())) {
            o = new Timestamp(123456789);
        } else if (type.equals(BigDecimal.class.getCanonicalName())) {
            o = new BigDecimal(BigInteger.TEN);
        } else if (type.equals(BigInteger.class.getCanonicalName())) {
            o = new BigDecimal(BigInteger.TEN);
        } else if (type.equals(Authentication.class.getCanonicalName())) {
        } else if (type.equals(Map.class.getCanonicalName())) {
            o = new HashMap();
        } else if (type.equals(Collection.class.getCanonicalName())) {
            o = Collections.<Authentication>emptyList();
        } 
        return o;
     }

    /**
     * Check type validation for arithmetic operations
     * @param operand
     * @return true if the operand is a decimal or an integer
     */
    public static boolean isArithmeticOperandTypeValid(Expression operand){
        // Only DECIMAL and INTEGER operands pass; every other object type is rejected.
        return operand.getObjectType().equals(ObjectType.DECIMAL) || operand.getObjectType().equals(ObjectType.INTEGER);
    }
    
}
