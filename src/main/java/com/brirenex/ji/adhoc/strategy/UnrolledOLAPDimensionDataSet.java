package com.brirenex.ji.adhoc.strategy;

import com.brirenex.commons.dataset.DataSetException;
import com.brirenex.commons.dataset.DataSetIterator;
import com.brirenex.commons.dimengine.DimensionMember;
import com.brirenex.commons.dimengine.Olap4jDimensionDataSet;
import com.brirenex.commons.dimengine.Olap4jDimensionMember;
import com.brirenex.commons.dimengine.TreeNode;
import com.brirenex.commons.query.QueryLevel;
import com.brirenex.ji.adhoc.AdhocColumn;
import com.brirenex.ji.adhoc.AdhocQueryLevel;
import com.brirenex.ji.adhoc.query.CompiledQuery;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.olap4j.Cell;
import org.springframework.context.i18n.LocaleContextHolder;

/**
 * UnrolledOLAPDimensionDataSet turns a crosstab DataSetData tree into a tabular format.
 */
public class UnrolledOLAPDimensionDataSet extends UnrolledDimensionDataSet {
    /**
     * Query dimension name to the index it was first seen at; created on first use by
     * getLevelIndex.
     */
    private Map<String, Integer> queryDimension;

    public UnrolledOLAPDimensionDataSet(AdhocDataStrategy baseStrategy,CompiledQuery cq) {
        super(baseStrategy, cq);
    }
    
    @Override
    protected int getLevelIndex(QueryLevel level, int index){
        AdhocQueryLevel adhocLevel = (AdhocQueryLevel) level;
        if(queryDimension == null){
            queryDimension = new HashMap<String, Integer>();
        }
        if (adhocLevel.getQueryDimension() != null){
            if(queryDimension.get(adhocLevel.getQueryDimension().getName()) == null){
                queryDimension.put(adhocLevel.getQueryDimension().getName(), index);
                return index + adhocLevel.getDepth();
                }
            else{
                return queryDimension.get(adhocLevel.getQueryDimension().getName()) + adhocLevel.getDepth();
            }
        }
        else{
            // Levels without a query dimension keep the index they were given.
            return index;
        }
    }
    
    @Override
    protected String getMeasureName(AdhocColumn measure){
        return measure.getName();
    }
    
    @Override
    protected Object getMeasure(String measureName, TreeNode rowNode, int rowNodeLevel, TreeNode colNode, int colNodeLevel, String type){
        Object retval = getBaseDimensionDataSet().getObject(measureName, rowNode, colNode); 

        /*
         * If a String is expected but the value is not one, use the cell's formatted value.
         * If a String comes back where another type is expected, parse it into that type.
         */
        if (type.equals(String.class.getName()) && !(retval instanceof String)) {
            Cell cell = getOLAPDimensionDataSet().getMeasureCell(colNode, rowNode);
            retval = cell.getFormattedValue();
        } else if (retval != null && retval instanceof String && !type.equals(String.class.getName())) {
            try {
                retval = parse((String) retval, type);
            } catch (Exception ex) {
                log.debug("Fail to parse returned type a " + retval.getClass() + " to " + type, ex);
            }
        }
        
        return retval;
        
    }
    
    protected Olap4jDimensionDataSet getOLAPDimensionDataSet() {
        return (Olap4jDimensionDataSet) this.getBaseDimensionDataSet();
    }
    
    /**
     * Every node counts as a valid crosstab node here.
     */
    protected boolean isValidCrosstabNode(TreeNode node) {
        return true;
    }

    @Override
    protected Iterator<TreeNode> iterateLowestLevel(TreeNode axisNode) {
        // Rows are taken from the deepest level of this axis.
        int lastRowTreeLevel = axisNode.getDeepestLevel();
        return axisNode.iterateLevelWithHigherLeaves(lastRowTreeLevel);
    }

    @Override
    protected String getLevelName(QueryLevel level) {
        return ((AdhocQueryLevel)level).getLevelUniqueName();
    }

    /**
     * Return boolean indicating whether or not to add a discriminator column
     *
     * Levels that do NOT need a discriminator column:
     * 1. Levels named "(All)" that belong to a query dimension
     * 2. Measure level
     *
     * @param level the level being evaluated
     * @return true/false
     */
    @Override
    protected boolean addDiscriminatorColumn(QueryLevel level) {
        // A level named "(All)" within a query dimension gets no discriminator column.
        if (level.getName().equals("(All)") && ((AdhocQueryLevel)level).getQueryDimension() != null) {
            return false;
        }

         // HACK! the measures level is special - we don't want the discriminator column
        if ("MeasuresLevel".equals(level.getName())) {
            return false;
        } else {
            return true;
        }
    }

    @Override
    protected Object getMemberValue(TreeNode node) {
        DimensionMember dm = node.getMember();
        // isAll() is checked first; the member type is checked next, so either test alone maps a
        // member to the totals label.
        if (dm.isAll()) {
            return getTotalsLabel();
        }

        DimensionMember.DimensionMemberType dmt = dm.getDimensionMemberType();
        if (dmt != null) {
            switch (dmt) {
                case ALL:
                // EMPTY_PLACEHOLDER shows the same totals label as ALL, matching isAllField.
                case EMPTY_PLACEHOLDER:
                    return getTotalsLabel();
            }
        }

        return node.getMember().getName();
    }

    @Override
    protected String getTotalsLabel() {
        if (adhocEngine != null) {
            return adhocEngine.getMessages().getMessage("ADH_231_ALL", null, LocaleContextHolder.getLocale());
        } else {
            // Without an engine there are no localized messages, so a fixed English label is used.
            return "All";
        }
    }

    @Override
    protected Boolean isAllField(TreeNode node) {
        DimensionMember.DimensionMemberType memberType = node.getMember().getDimensionMemberType();
        return (memberType == DimensionMember.DimensionMemberType.ALL
                || memberType == DimensionMember.DimensionMemberType.EMPTY_PLACEHOLDER);
    }

    /**
     * Only these boxed numeric types are parsed; any other type returns the String unchanged.
     * Number format errors go to the caller.
     */
    private Object parse(String retval, String type) throws Exception {
        if (type.equals(Double.class.getName())) {
            return Double.parseDouble(retval);
        } else if (type.equals(Long.class.getName())) {
            return Long.parseLong(retval);
        } else if (type.equals(Integer.class.getName())) {
            return Integer.parseInt(retval);
        } else if (type.equals(Short.class.getName())) {
            return Short.parseShort(retval);
        } else if (type.equals(Byte.class.getName())) {
            return Byte.parseByte(retval);
        } else if (type.equals(Float.class.getName())) {
            return Float.parseFloat(retval);
        } else return retval;
     }

    /*
     * Override getMeasureId() here so that the RawName (from OLAP4J) is used
     * instead of the member name, so that fields with the same name from
     * different dimensions do not conflict.
     */
    @Override
    protected Object getMeasureId(TreeNode node) {
        DimensionMember member = node.getMember();
        // Only use the RawName for OLAP4J members.
        if (member instanceof Olap4jDimensionMember) {
            String rawName = ((Olap4jDimensionMember) member).getRawName();
            // If there is a RawName, return it.
            if (rawName != null) {
                return rawName;
            }
        }

        // In the default case, there is no RawName so just call the super method.
        return super.getMeasureId(node);
    }

    // Checks whether there are any rows by creating an iterator and calling next().
    // An IllegalArgumentException thrown while doing so is treated as no rows.
    @Override
    public boolean hasRows() throws DataSetException {
        // A fresh iterator is used, so this check does not move any existing iterator.
        DataSetIterator itr = getIterator();
        boolean hasRows = false;
        try {
            if (itr.next())
                hasRows = true;
        } catch (IllegalArgumentException e) {
            hasRows = false;
        } finally {
            itr.close();
        }
        return hasRows;
    }
}
