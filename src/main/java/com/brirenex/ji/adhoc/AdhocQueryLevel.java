/*
 * Wraps a metadata level for use in an ad hoc query and adds query state: visibility, expansion,
 * recursion depth, a member list and a member cap. The categorizer name, mask, include-all flag
 * and member cap are read from the owning query dimension, so that dimension must be set before
 * those calls. The constructor builds one source descriptor from the dimension name, or from the
 * level's unique name for OLAP dimensions, and checkSources later rebuilds it. Expansion changes
 * made through the public setter are passed back to the query dimension under this level's name.
 */
package com.brirenex.ji.adhoc;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.google.common.collect.ImmutableSet;
import com.brirenex.commons.adhoc.AdhocLevel;
import com.brirenex.commons.formula.Field;
import com.brirenex.commons.query.QueryLevel;
import com.brirenex.commons.util.SrcUtils;
import com.brirenex.jasperserver.api.metadata.common.domain.SourceDescriptor;
import com.brirenex.jasperserver.api.metadata.common.domain.util.SrcSets;
import com.brirenex.ji.adhoc.strategy.AdhocDataStrategy;

import java.util.Collections;
import java.util.List;

public class AdhocQueryLevel extends AdhocLevel implements QueryLevel {
	
	private AdhocQueryDimension queryDimension;
	/**
	 * The wrapped metadata level, read by getField and checkSources; the copy constructor shares
	 * this reference.
	 */
	private AdhocLevel level;
	private boolean visible;
	/**
	 * Starts as an immutable empty list, so members must be replaced through setMembers rather
	 * than added to in place.
	 */
	private List<AdhocColumn> members = Collections.emptyList();
	private boolean expanded;

	private boolean isRecursive;
	/**
	 * Suffix that getQueryDisplay appends when isRecursive is set; stays 0 until
	 * setRecursiveLevelNumber runs.
	 */
	private int recursiveLevelNumber = 0;

	// always true; isIncludeAll() reads the query dimension instead
	private boolean includeAll = true; 
	
	/**
	 * Level name that getLevelUniqueName maps straight to "Measures" without brackets.
	 */
	public static String MEASURESLEVEL_NAME = "MeasuresLevel";

	/**
	 * This level's own cap; getMaxMembers lowers it to the query dimension's cap when that one is
	 * smaller.
	 */
	private int maxMembers = Integer.MAX_VALUE;

	public AdhocQueryLevel(AdhocQueryDimension dim, AdhocLevel level, String levelName, boolean visible, boolean expanded, int sortStatus) {
		super(level);
		this.level = level;
		setName(levelName);
		setQueryDimension(dim);
		this.visible = visible;
		this.expanded = expanded;
		setSortStatus(sortStatus);
		// Replaces the sources inherited from the wrapped level with a single descriptor; dim must
		// be non-null because its name is read here.
		setSources(dim.getName(), level);
	}

	private void setSources(String dimensionName, AdhocLevel level) {
		// The kind is matched through the string form of the level's kind.
		SourceDescriptor.Kind kind = SourceDescriptor.Kind.valueOfOrAny(level.getKind().toString());
		String name = dimensionName;
		if(AdhocDataStrategy.SourceType.OLAP.name().equals(level.getDimension().getProperty(AdhocDataStrategy.SourceType.PROPERTY_NAME))){
			// for olap we already have unique name
			name = level.getUniqueName();
		}
		// When SrcSets.hasUnresolved reports unresolved sources on the level, the new descriptor
		// is built with of(), otherwise with ofResolved(), so resolution status carries over.
		SourceDescriptor newSource = SrcSets.hasUnresolved(level.getSources()) ? SourceDescriptor.of(name, level.getType(), kind) :
				SourceDescriptor.ofResolved(name, level.getType(), kind);
		setSources(ImmutableSet.of(newSource));
	}

	/**
	 * Copies the level reference, query dimension, visibility, expansion and sort status; members,
	 * the recursion fields and maxMembers keep their defaults (empty list, false, 0,
	 * Integer.MAX_VALUE).
	 */
	public AdhocQueryLevel(AdhocQueryLevel adhocQueryLevel) {
		super(adhocQueryLevel);
		this.level = adhocQueryLevel.level;
		this.setQueryDimension(adhocQueryLevel.getQueryDimension());
		this.visible = adhocQueryLevel.isVisible();
		this.expanded = adhocQueryLevel.isExpanded();
		this.setSortStatus(adhocQueryLevel.getSortStatus());
	}

	/**
	 * Example: display "Region" with isRecursive true and recursiveLevelNumber 2 gives "Region-2";
	 * non-recursive levels return the display unchanged.
	 */
	public String getQueryDisplay() {
		if (!isRecursive)
			return super.getDisplay();
		else
			return super.getDisplay() + "-" + recursiveLevelNumber;
	}

	/**
	 * Returns the unique name, not the plain name; getLevelUniqueName, setExpanded and
	 * checkSources key on this value.
	 */
	public String getName() {
		return getUniqueName();
	}
	
	public Field getField() {
		return getLevel();
	}
	
	public String getFieldName() {
		return getField().getName();
	}

	/**
	 * Example: hierarchy unique name "Time" and original name "Year" give "[Time].[Year]"; with no
	 * hierarchy but query dimension "Sales" the result is "[Sales].[Year]"; with neither it is
	 * just "[Year]".
	 */
	public String getLevelUniqueName() {
		if(MEASURESLEVEL_NAME.equals(this.getName())) {
			return "Measures";
		}

		String uniqueName = "";
		// The hierarchy unique name wins over the query dimension name when both are present.
		if(getHierarchyUniqueName() != null) {
			uniqueName += "[" + getHierarchyUniqueName() + "].";
		}
		else if (getQueryDimension() != null) {
			uniqueName += "[" + getQueryDimension().getName() + "].";
		}
		uniqueName += "[" + getOriginalName() + "]";
		return uniqueName;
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
	
	@JsonIgnore
	public AdhocLevel getLevel() {
		return level;
	}
	
	public void setLevel(AdhocLevel level) {
		this.level = level;
	}

	public void setMembers(List<AdhocColumn> members) {
		this.members = members;
	}

	public List<AdhocColumn> getMembers() {
		return members;
	}
	
	public void setExpanded(boolean expanded) {
		// The public setter always pushes the new state to the query dimension when one is set.
		setExpanded(expanded, true);
	}

	/**
	 * With updateDimension false only this flag changes; with true and a dimension present, the
	 * dimension's record for this level's name is updated as well.
	 */
	void setExpanded(boolean expanded, boolean updateDimension) {
		this.expanded = expanded;
		if (updateDimension && queryDimension != null) {
			queryDimension.setLevelExpansion(getName(), expanded);
		}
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

	public void setRecursiveLevelNumber(int levelNumber) {
		this.recursiveLevelNumber = levelNumber;
	}

	public int getRecursiveLevelNumber() {
		return recursiveLevelNumber;
	}

	/**
	 * Requires a query dimension; without one this throws NullPointerException, as does getMask.
	 */
	public String getCategorizerName() {
		// the categorizer name comes from the query dimension
		return queryDimension.getCategorizerName();
	}

	public String getMask() {
		return queryDimension.getMask();
	}
        
	/**
	 * Without a query dimension this reports false, whatever the includeAll field holds.
	 */
	public boolean isIncludeAll() {
	    if (queryDimension == null){
	        return false;
	    }

	    return queryDimension.isIncludeAll();
	}
	
	/**
	 * True only when the query dimension is named exactly "Measures"; needs a non-null query
	 * dimension.
	 */
	public boolean isMeasuresLevel() {
	    return getQueryDimension().getName().equals("Measures");
	}
	
        public Type getLevelType() {
            return Type.NORMAL;
        }

	/**
	 * Example: own cap Integer.MAX_VALUE and dimension cap 100 give 100; own cap 50 and dimension
	 * cap 100 give 50.
	 */
	public int getMaxMembers() {
		if(queryDimension != null) {
			return Math.min(maxMembers, queryDimension.getMaxMembers());
		} else {
			return maxMembers;
		}
	}

	@Override
	public void checkSources() {
		String name;
		if(getLevel() != null){
			name = getLevel().getDimension().getName();
			if(AdhocDataStrategy.SourceType.OLAP.name().equals(getLevel().getDimension().getProperty(AdhocDataStrategy.SourceType.PROPERTY_NAME))){
				// for olap we already have unique name
				name = getLevel().getUniqueName();
			}
		} else {
			name = getName();
		}
		ImmutableSet<SourceDescriptor> descriptors = SrcUtils.checkFirstOrCreate(name, getType(), SourceDescriptor.Kind.valueOfOrAny(getKind().toString()), getSources());
		setSources(descriptors);
	}

	/**
	 * The includeAll printed here is the raw field, while equals and hashCode use isIncludeAll,
	 * which reads the query dimension.
	 */
	public String toString() {
		final StringBuilder sb = new StringBuilder("\nAdhocQueryLevel{");
		sb.append("name='").append(getName()).append('\'');
		sb.append(", type='").append(getType()).append('\'');
		sb.append(", description='").append(getDescription()).append('\'');
		sb.append(", translatedDisplay='").append(getTranslatedDisplay()).append('\'');
		sb.append(", sortStatus=").append(getSortStatus());
		sb.append(", visible=").append(isVisible());
		sb.append(", group='").append(getGroup()).append('\'');
		sb.append(", alias='").append(getAlias()).append('\'');
		sb.append(", dimension=").append((getDimension() != null ? getDimension().getName() : null));
		sb.append(", display='").append(getDisplay()).append('\'');
		sb.append(", depth=").append(getDepth());
		sb.append(", all=").append(isAll());
		sb.append(", accessible=").append(isAccessible());
		sb.append(", hierarchyName='").append(getHierarchyName()).append('\'');
		sb.append(", hierarchyUniqueName='").append(getHierarchyUniqueName()).append('\'');
		sb.append(", hierarchyLabel='").append(getHierarchyLabel()).append('\'');
		sb.append(", queryDimension=").append((queryDimension != null ? queryDimension.getName() : null));
		sb.append(", visible=").append(visible);
		sb.append(", members=").append(members);
		sb.append(", expanded=").append(expanded);
		sb.append(", isRecursive=").append(isRecursive);
		sb.append(", recursiveLevelNumber=").append(recursiveLevelNumber);
		sb.append(", includeAll=").append(includeAll);
		sb.append(", maxMembers=").append(maxMembers);
		sb.append("}");
		return sb.toString();
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (!(o instanceof AdhocQueryLevel)) return false;
		if (!super.equals(o)) return false;

		AdhocQueryLevel that = (AdhocQueryLevel) o;

		if (isVisible() != that.isVisible()) return false;
		if (isExpanded() != that.isExpanded()) return false;
		if (isRecursive() != that.isRecursive()) return false;
		if (getRecursiveLevelNumber() != that.getRecursiveLevelNumber()) return false;
		if (isIncludeAll() != that.isIncludeAll()) return false;
		if(getMaxMembers() != that.getMaxMembers()) return false;
		return getMembers() != null ? getMembers().equals(that.getMembers()) : that.getMembers() == null;

	}

	@Override
	public int hashCode() {
		int result = super.hashCode();
		result = 31 * result + (isVisible() ? 1 : 0);
		result = 31 * result + (getMembers() != null ? getMembers().hashCode() : 0);
		result = 31 * result + (isExpanded() ? 1 : 0);
		result = 31 * result + (isRecursive() ? 1 : 0);
		result = 31 * result + getRecursiveLevelNumber();
		result = 31 * result + (isIncludeAll() ? 1 : 0);
		result = 31 * result + getMaxMembers();
		return result;
	}

	/**
	 * Sets only this level's own cap; getMaxMembers may still return the dimension's smaller cap.
	 */
	public void setMaxMembers(int maxMembers) {
		this.maxMembers = maxMembers;
	}
}
