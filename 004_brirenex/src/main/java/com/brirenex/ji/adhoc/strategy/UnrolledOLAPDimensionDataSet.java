/*
 * Adapts the unrolled dimension data set to OLAP results. It maps query levels to column positions
 * and reads measures from the base data set, converting between strings and numbers or falling
 * back to the olap4j cell's formatted value. All-members and empty placeholders get a localized
 * totals label. The base data set must be an Olap4jDimensionDataSet, and the indexes getLevelIndex
 * returns depend on the order in which levels are passed.
 */
package com.brirenex.ji.adhoc.strategy;

import com.brirenex.commons.dimengine.DimensionMember;
import com.brirenex.commons.dimengine.Olap4jDimensionDataSet;
import com.brirenex.commons.dimengine.Olap4jDimensionMember;
import com.brirenex.commons.dimengine.TreeNode;
import com.brirenex.ji.adhoc.AdhocColumn;
import com.brirenex.ji.adhoc.AdhocQueryLevel;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.olap4j.Cell;
import org.springframework.context.i18n.LocaleContextHolder;

public class UnrolledOLAPDimensionDataSet extends UnrolledDimensionDataSet {
	
	/**
	 * Maps each query dimension name to the index passed with its first level; created lazily by
	 * getLevelIndex and kept for the life of this instance.
	 */
	private Map<String, Integer> queryDimension;
    public UnrolledOLAPDimensionDataSet(AdhocDataStrategy baseStrategy) {
        super(baseStrategy);
    }

    @Override
    protected int getLevelIndex(AdhocQueryLevel level, int index) {
        //include dimension depth 
    	if(queryDimension == null) {
    		queryDimension = new HashMap<String, Integer>();
    	}
    	// Levels without a query dimension keep the index given. The first level of a dimension
    	// records its index, and later levels of that dimension are placed relative to it. For
    	// example, a dimension first seen at index 2 and a later level of depth 1 gives 2 + 1 = 3,
    	// whatever index that later call passes.
    	if(level.getQueryDimension() != null) {
			if(queryDimension.get(level.getQueryDimension().getName()) == null) {
				queryDimension.put(level.getQueryDimension().getName(), index);
				return index + level.getDepth();
			} else {
				return queryDimension.get(level.getQueryDimension().getName()) + level.getDepth();
			}
		} 
        return index;
    }

    @Override
    protected String getMeasureName(AdhocColumn measure) {
        return measure.getName();
    }

    @Override
    protected Object getMeasure(String measureName, TreeNode rowNode, int rowNodeLevel, TreeNode colNode, int colNodeLevel, String type) {
        Object retval = getBaseDimensionDataSet().getObject(measureName, rowNode, colNode);
        // When a String is requested but the value isn't one, the matching cell's formatted value
        // is returned. A String value with a non-String type is parsed, and if parsing fails the
        // raw string is returned after a debug log.
        if (type.equals(String.class.getName()) && !(retval instanceof String)) {
            Cell cell = getOLAPDimensionDataSet().getMeasureCell(colNode, rowNode);
            return cell.getFormattedValue();
        } else if(retval != null && retval instanceof String && !type.equals(String.class.getName())) {
        	try {
        		return parse((String) retval, type);
        	} catch (Exception ex) {
        		log.debug("Fail to parse returned type a " + retval.getClass() + " to " + type, ex);
                return retval;
        	}
        }
        return retval;
    }
    
	protected Olap4jDimensionDataSet getOLAPDimensionDataSet() {
    	return (Olap4jDimensionDataSet) getBaseDimensionDataSet();
    }

    protected boolean isValidCrosstabNode(TreeNode node) {
        return true;
    }
    
    /**
	 * Returns tree nodes for the last level
	 */
	@Override
    protected Iterator<TreeNode> iterateLowestLevel(TreeNode axisNode) {
		int lastRowTreeLevel = axisNode.getDeepestLevel();
		return axisNode.iterateLevelWithHigherLeaves(lastRowTreeLevel);
	}

    @Override
    protected String getLevelName(AdhocQueryLevel level) {
        return level.getLevelUniqueName();
    }

    @Override
    protected boolean addDiscriminatorColumn(AdhocQueryLevel level) {
        // No discriminator column is added for a dimension's (All) level or for the measures
        // level; every other level gets one.
        if(level.getName().equals("(All)") && level.getQueryDimension() != null) {
        	return false;
        }
		if("MeasuresLevel".equals(level.getName())) {
			return false;
		}
    	return true;
    }
    
    @Override
    protected Object getMemberValue(TreeNode node) {
		DimensionMember dm = node.getMember();
		// All-members and members typed ALL or EMPTY_PLACEHOLDER show the totals label; any other
		// type, or a null type, falls through to the member name.
		if (dm.isAll()) {
			return getTotalsLabel();
		}
		DimensionMember.DimensionMemberType dmt = dm.getDimensionMemberType();
		if (dmt != null) {
			switch(dmt) {
			case ALL:
			case EMPTY_PLACEHOLDER:
				return getTotalsLabel();
			}
		}
		return node.getMember().getName();
	}

    @Override
    protected String getTotalsLabel() { 
        // Localized through the engine's messages in the current thread's locale; without an
        // engine the literal All is used.
        if (adhocEngine!= null) {
            return adhocEngine.getMessages().getMessage("ADH_231_ALL", null, LocaleContextHolder.getLocale());
        }
        return "All";    //$NON-NLS-1$
    }

    @Override
    protected Boolean isAllField(TreeNode node) {
        DimensionMember.DimensionMemberType memberType = node.getMember().getDimensionMemberType();
        return (memberType == DimensionMember.DimensionMemberType.ALL || memberType == DimensionMember.DimensionMemberType.EMPTY_PLACEHOLDER);
    }
    
    private Object parse(String retval, String type) throws Exception {
		// Matches on fully qualified wrapper class names. Any other type, such as BigDecimal,
		// returns the string unchanged, and a NumberFormatException propagates to getMeasure's
		// catch.
		if(type.equals(Double.class.getName())) {
			return Double.parseDouble(retval);
		} else if(type.equals(Long.class.getName())) {
			return Long.parseLong(retval);
		} else if(type.equals(Integer.class.getName())) {
			return Integer.parseInt(retval);
		} else if(type.equals(Short.class.getName())) {
			return Short.parseShort(retval);
		} else if(type.equals(Byte.class.getName())) {
			return Byte.parseByte(retval);
		} else if(type.equals(Float.class.getName())) {
			return Float.parseFloat(retval);
		}
		return retval;
	}

    /*
     * Uses the raw member name as the measure id when one is available,
     * otherwise falls back to the default measure id.
     */
    @Override
    protected Object getMeasureId(TreeNode node) {
    	DimensionMember member = node.getMember();
    	if (member instanceof Olap4jDimensionMember) {
    		String rawName = ((Olap4jDimensionMember)member).getRawName();
    		if (rawName != null) {
    			return rawName;
    		}
    	}
    	return super.getMeasureId(node);
    }
    
}
