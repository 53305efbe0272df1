/*
 * Wraps an AdhocLevel with per-query state: visibility, expansion, sort status, members, recursion
 * details and a member limit, plus a link to its owning AdhocQueryDimension. Categorizer, mask,
 * include-all and the member cap come from that dimension, so the link must be set. The level's
 * name is its unique name, which is the key the dimension uses for lookups.
 */
package com.brirenex.ji.adhoc;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.brirenex.commons.adhoc.AdhocLevel;
import com.brirenex.commons.formula.Field;
import com.brirenex.commons.query.QueryLevel;

import java.util.Collections;
import java.util.List;

public class AdhocQueryLevel extends AdhocLevel implements QueryLevel {
    /**
     * The copy constructor copies this link as is, so copies must be pointed at their new
     * dimension.
     */
    private AdhocQueryDimension queryDimension;
    private boolean visible;
    /**
     * Starts as Collections.emptyList, which cannot be modified, until setMembers replaces it.
     */
    private List<AdhocColumn> members =  Collections.emptyList();
    private boolean expanded;
    private boolean isRecursive;
    private int recursiveLevelNumber = 0;
    private boolean includeAll = true;

    public static String MEASURESLEVEL_NAME = "MeasuresLevel";

    /**
     * Integer.MAX_VALUE means this level sets no limit of its own.
     */
    private int maxMembers = Integer.MAX_VALUE;


	public AdhocQueryLevel(AdhocQueryDimension dimension, AdhocLevel level, boolean visible, boolean expanded, int sortingStatus){
        super(level);
		setQueryDimension(dimension);
		this.visible = visible;
        this.expanded = expanded;
        setSortStatus(sortingStatus);
	}

    /**
     * Copies the link, visibility, expansion and sort status; members, recursion fields and
     * maxMembers take their initial values.
     */
    public AdhocQueryLevel (AdhocQueryLevel adhocQueryLevel){
         super(adhocQueryLevel);
         setQueryDimension(adhocQueryLevel.getQueryDimension());
         this.visible = adhocQueryLevel.isVisible();
         this.expanded = adhocQueryLevel.isExpanded();
         setSortStatus(adhocQueryLevel.getSortStatus());
    }

    public String getQueryDisplay() {
        // A recursive level appends its number, for example display "Employee" at level 2 gives
        // "Employee-2".
        if (!isRecursive) {
            return super.getDisplay();
        } else {
            return super.getDisplay() + "-" + recursiveLevelNumber;
        }
    }

    public String getName() {
    	// Returns the unique name, which is also the key used by the dimension's levelMap.
    	return getUniqueName();
    }

    public Field getField() {
        return null;
    }
    /**
     * Generate a level name including the hierarchy if it is non-null for this level.
     */
    public String getLevelUniqueName() {
        // The measures level is matched by its name before any prefix is built.
        if (MEASURESLEVEL_NAME.equals(getName())) {
            return "Measures";
        }

        String prefix = "";
        // The hierarchy takes precedence over the dimension name: "Calendar" with original name
        // Year gives "[Calendar].[Year]", dimension "Time" gives "[Time].[Year]", and with neither
        // the result is "[Year]".
        if (getHierarchyUniqueName() != null) {
            prefix = prefix + "[" + getHierarchyUniqueName() + "].";
        } else if (getQueryDimension() != null) {
            prefix = "[" + getQueryDimension().getName() +"].";
        }

        return prefix + "[" + getOriginalName() + "]";
    }


	public void setVisible(boolean visible) {
		this.visible = visible;
	}
	public boolean isVisible() {
		return visible;
	}
	public void setQueryDimension(AdhocQueryDimension queryDimension) {
		this.queryDimension = queryDimension;
	}
    @JsonIgnore
	public AdhocQueryDimension getQueryDimension() {
		return queryDimension;
	}
	public void setMembers(List<AdhocColumn> members) {
		this.members = members;
	}
	public List<AdhocColumn> getMembers() {
		return members;
	}
	public void setExpanded(boolean expanded) {
		this.expanded = expanded;
	}
	public boolean isExpanded() {
		return expanded;
	}

    public boolean isRecursive() {
		return isRecursive;
	}

	public void setIsRecursive(boolean isRecursive) {
		this.isRecursive = isRecursive;
	}

	public void setRecursiveLevelNumber(int recursiveLevelNumber) {
		this.recursiveLevelNumber = recursiveLevelNumber;
	}

	public int getRecursiveLevelNumber() {
		return this.recursiveLevelNumber;
	}

    public String getCategorizerName(){
        // Needs the dimension link; without it this throws NullPointerException.
        return queryDimension.getCategorizerName();
    }

    public String getMask(){
        return queryDimension.getMask();
    }

    public boolean isIncludeAll() {
        if(queryDimension == null){
            return false;
        }
        // False when there is no dimension link; otherwise the dimension's setting.
        return queryDimension.isIncludeAll();
    }

    public boolean isMeasuresLevel(){
         // Checks the dimension's name, while getLevelUniqueName checks the level's name.
         return getQueryDimension().getName().equals("Measures");
    }

    public QueryLevel.Type getLevelType() {
        return Type.NORMAL;
    }

    public int getMaxMembers() {
        if(queryDimension!=null){
            // Uses the smaller limit, for example 100 on the level and 50 on the dimension gives
            // 50.
            return Math.min(this.maxMembers, queryDimension.getMaxMembers());
        } else {
            return this.maxMembers;
        }
    }

    public void setMaxMembers(int maxMembers) {
        this.maxMembers = maxMembers;
    }
}
