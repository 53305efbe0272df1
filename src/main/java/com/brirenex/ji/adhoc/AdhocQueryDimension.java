/*
 * Holds the query-side state of one dimension: its list of query levels plus name-keyed
 * collections recording which levels are visible, expanded and sorted. Attaching an
 * AdhocDimension, through a constructor or setDimension, rebuilds the levels from that dimension's
 * level list. State stored under old level names carries over to the new ones, and for a dimension
 * with several hierarchies, unqualified visible names are qualified with a detected hierarchy. The
 * visibility, expansion and sort mutators keep each level's own flag and the matching name
 * collection in step, while setLevels(List) and clearLevels change only one side and resetLevelMap
 * rebuilds the collections from the level flags. Copies made by clone duplicate the collections
 * and rebind each cloned level to the new owner.
 */
package com.brirenex.ji.adhoc;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.brirenex.commons.adhoc.AdhocDimension;
import com.brirenex.commons.adhoc.AdhocField;
import com.brirenex.commons.adhoc.AdhocLevel;
import com.brirenex.commons.util.CloneUtils;
import com.brirenex.commons.xml.EasyXML;
import com.brirenex.ji.adhoc.strategy.AdhocDataStrategy;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.map.MultiValueMap;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

@EasyXML.Unused({"fieldDisplay", "fieldDisplayExpression"})
public class AdhocQueryDimension extends AdhocGroup {
    public static Logger log = LogManager.getLogger(AdhocQueryDimension.class);

    // Set to true once the query dimension's field has been set to an AdhocDimension.
    private volatile boolean tiedToDataSource = false;
    private static final long serialVersionUID = 8360160321338551699L;


    public AdhocQueryDimension() {
    }

    // Shared by the public dimension constructors. visibleLevels must hold the dimension's default
    // visible names before setDimension runs, because building the levels reads it to set each
    // level's initial visibility and to detect a hierarchy. The group name is applied only after
    // the levels are built.
    private AdhocQueryDimension(AdhocDimension dimension, String groupName) {
        super(dimension);
        //this needs to be done before setLevels are called for the first time!!!!!!!!!!!!
        visibleLevels = new HashSet<String>(dimension.getDefaultVisibleLevels());
        setDimension(dimension);
        setName(groupName);
    }
    @Deprecated
    public AdhocQueryDimension(AdhocDimension dimension) {
        this(dimension, dimension.getName());
    }

    // Same as the deprecated single-argument form, then stores the depth once the levels exist.
    public AdhocQueryDimension(AdhocDimension dimension, int depth) {
        this(dimension, dimension.getName());
        setDepth(depth);
    }

    /**
     * Builds a query dimension from an existing group and, if given, a dimension.
     *
     * @param oldGroup
     * @param dimension
     */
    @Deprecated
    public AdhocQueryDimension(AdhocGroup oldGroup, AdhocDimension dimension) {
    	// Starts from an empty instance and takes the group's state through copyTo. Without a
    	// dimension the levels stay empty and tiedToDataSource stays false.
    	this();
    	oldGroup.copyTo(this);

        if (dimension != null) {
            // Default visible names are set before setDimension for the same reason as in the
            // private constructor.
            visibleLevels = new HashSet<String>(dimension.getDefaultVisibleLevels());
            setDimension(dimension);
        }
    }

    // Copy constructor used by clone: group state first, then independent copies of the level
    // collections, then a clone of the field. The tied flag is copied only when the original has a
    // field.
    protected AdhocQueryDimension(AdhocQueryDimension original) {
        original.copyTo(this);
        original.copyLevelsTo(this);
        if (original.getField() != null) {
            setField((AdhocField) original.getField().clone());
            this.setTiedToDataSource(original.tiedToDataSource);
        }
    }

    // Casts the stored field, so this returns null when no field is set; Jackson leaves the
    // property out of JSON.
    @JsonIgnore
    public AdhocDimension getDimension() {
        return (AdhocDimension) getField();
    }

    // Replaces the field and rebuilds every level from the dimension, discarding earlier
    // AdhocQueryLevel objects. State survives only through the names held in visibleLevels,
    // expandedLevels and levelSortingMap.
    public void setDimension(final AdhocDimension dimension) {
        setField(dimension);
        setLevels(dimension);
        if (!this.tiedToDataSource) {
            this.setTiedToDataSource(true);
        }
    }

    /**
     * Rebuilds the levels list from the dimension.
     *
     * @param dimension
     */
    private void setLevels(AdhocDimension dimension) {
        //Create all levels
        levels = new ArrayList<AdhocQueryLevel>();
        // A fresh list and map drop the levels of any previous dimension. Each level is keyed by
        // the name passed to createLevel, which is the key getLevel looks up.
        levelMap = new HashMap<String, AdhocQueryLevel>();

        // in case of non-olap, we know there is only one level available, so we use it.
        if (!Objects.equals(dimension.getProperty(AdhocDataStrategy.SourceType.PROPERTY_NAME),
                AdhocDataStrategy.SourceType.OLAP.name())) {

            // Any source type other than OLAP, including a missing property, takes just the first
            // level and keys it by the group name; this assumes the dimension has at least one
            // level.
            AdhocLevel level = dimension.getLevels().get(0);
            createLevel(level, getName());// name does not include hierarchy
        } else {
            for (AdhocLevel level : dimension.getLevels()) {
                // OLAP dimensions keep every level, each keyed by its unique name.
                createLevel(level, level.getUniqueName());
            }
        }

        // Runs when the dimension has several hierarchies and some names are visible, and then
        // only if none of the visible names matches a level key. If even one matches, the names
        // are left alone and the unmatched ones are dropped below.
        if ((dimension.getHierarchyCount() > 1) && (!visibleLevels.isEmpty())) {
            //visible levels are not qualified with a hierarchy, so try to detect one
            if (!CollectionUtils.containsAny(visibleLevels, levelMap.keySet())) {
                // Example: with visible {Year, Month}, where hierarchy H1 holds both and H2 holds
                // only Year, the result is H1 and the set becomes {Year[H1], Month[H1]}.
                String hierarchyName = detectHierarchyName(visibleLevels, dimension.getLevels());
                if (hierarchyName == null) {
                    log.error("Hierarchy-unaware levels found for multi-hierarchical dimension " + dimension.getName() + " and no suitable hierarchy can be detected.");
                } else {
                    log.warn("Hierarchy-unaware levels found for multi-hierarchical dimension " + dimension.getName() + ". Assuming hierarchy " + hierarchyName);
                }
                // setVisibleLevels also resets each new level's visible flag from the suffixed
                // names, matching them by unique name.
                setVisibleLevels(addSuffix(visibleLevels, "[" + hierarchyName + "]"));
            }
        }

        // Drops names that match no level key, so visibleLevels ends up a subset of the levelMap
        // keys; expandedLevels and levelSortingMap are not pruned here.
        visibleLevels.retainAll(levelMap.keySet());
    }

    // The rename step has to run before the sort map and sets are read, since applyNewUniqueName
    // moves state onto levelName first. A missing sort entry becomes status 0.
    private void createLevel(AdhocLevel level, String levelName) {
        applyNewUniqueName(level, levelName);
        Integer sortingStatus = levelSortingMap.get(levelName);
        AdhocQueryLevel qlevel =
                new AdhocQueryLevel(this, level, levelName, visibleLevels.contains(levelName), expandedLevels.contains(levelName), sortingStatus != null ? sortingStatus : 0);
        levels.add(qlevel);
        levelMap.put(levelName, qlevel);
    }

    /**
     * Rebuild level map and the visible and expanded level sets from the levels list.
     */
    public void resetLevelMap() {
        // Use after replacing the list with setLevels(List) or changing level flags directly. Keys
        // come from level.getName(), while copyLevelsTo keys by unique name; levelSortingMap is
        // left unchanged, and names in the sets that have no level are lost.
        levelMap.clear();
        visibleLevels.clear();
        expandedLevels.clear();
        for (AdhocQueryLevel level : levels) {
            levelMap.put(level.getName(), level);
            if (level.isVisible()) {
                visibleLevels.add(level.getName());
            }
            if (level.isExpanded()) {
                expandedLevels.add(level.getName());
            }
        }
    }

    /**
     * Carries the visibility, expansion and sorting state of a visible level over from its old unique name
     * to the new one.
     *
     * @param level
     * @param newUniqueName
     */
    private void applyNewUniqueName(AdhocLevel level, String newUniqueName) {
        // Only a visible old name is migrated, and its expansion and sort entry follow it.
        // Example: visible {Year} and sort {Year=1}, renamed to Year[H1], give visible {Year,
        // Year[H1]} and sort {Year[H1]=1}; the stale Year stays in visibleLevels until setLevels
        // prunes it.
        String oldUniqueName = level.getUniqueName(false);
        if (!oldUniqueName.equals(newUniqueName)) {
            if (visibleLevels.contains(oldUniqueName)) { //apply new unique name
                visibleLevels.add(newUniqueName);
                if (expandedLevels.contains(oldUniqueName)) {
                    expandedLevels.add(newUniqueName);
                }
                if(levelSortingMap.get(oldUniqueName) != null){
                    levelSortingMap.put(newUniqueName, levelSortingMap.remove(oldUniqueName));
                }
            }
        }
     }

    // Returns a new set and leaves the source unchanged.
    private Set<String> addSuffix(Set<String> src, String suffix) {
        Set<String> ret = new HashSet<String>();
        for (String item : src) {
            ret.add(item + suffix);
        }
        return ret;
    }

    // Groups the required names under the hierarchy of each available level whose original name
    // matches, then returns the first hierarchy whose count equals the number of required names.
    // When several hierarchies qualify, the pick follows HashMap iteration order; when none does,
    // the result is null.
    private String detectHierarchyName(Set<String> requiredLevels, List<AdhocLevel> availableLevels) {
        final MultiValueMap hierarchyToLevel = MultiValueMap.decorate(new HashMap());

        for (AdhocLevel availableLevel : availableLevels) {
            if (requiredLevels.contains(availableLevel.getOriginalName())) {
                hierarchyToLevel.put(
                        availableLevel.getHierarchyUniqueName(),
                        availableLevel.getOriginalName());
            }
        }

        for (Object key : hierarchyToLevel.keySet()) {
            if (hierarchyToLevel.getCollection(key).size() == requiredLevels.size()) {
                return (String) key;
            }
        }

        return null;
    }

    // Gives the target its own collections, so later changes on either side do not leak to the
    // other. Each cloned level is pointed at the target and entered in its levelMap under its
    // unique name.
    private void copyLevelsTo(AdhocQueryDimension dimension) {
        CloneUtils.cloneCollection(levels, dimension.levels, AdhocQueryLevel.class);
        dimension.visibleLevels = new HashSet<String>(visibleLevels);
        dimension.expandedLevels = new HashSet<String>(expandedLevels);
        dimension.levelSortingMap = new HashMap<String, Integer>(levelSortingMap);

        for (AdhocQueryLevel l : dimension.levels) {
            l.setQueryDimension(dimension);
            dimension.levelMap.put(l.getUniqueName(), l);
        }
    }

    // Stores the given set reference and resets every level's flag from it by unique name, so any
    // level whose name is absent becomes hidden.
    public void setVisibleLevels(Set<String> visibleLevels) {
        this.visibleLevels = visibleLevels;
        if (getLevels() != null) {
            for (AdhocQueryLevel level : getLevels()) {
                level.setVisible(visibleLevels.contains(level.getUniqueName()));
            }
        }
    }

    /**
     * Returns the hierarchy of the first visible level, or null if no level is visible.
     */
    public String getInUsedHierarchy() {
        // List order decides: the first visible level wins, even when visible levels span several
        // hierarchies.
        if (getLevels() != null) {
            for (AdhocQueryLevel level : getLevels()) {
                if (level.isVisible()) {
                    return level.getHierarchyUniqueName();
                }
            }
        }
        return null;
    }

    /** Returns the hierarchy in use, or the dimension name if there is none. */
    public String getMDXDimensionNameForSelectedHierarchy() {
        // Falls back to the group name when no level is visible or the list is null.
        if(getInUsedHierarchy() != null){
            return getInUsedHierarchy();
        }
        return getName();
    }

    @EasyXML.MapTo(EasyXML.Mapping.Element)
    public Set<String> getVisibleLevels() {
        return visibleLevels;
    }

    // Replaces the map and pushes each entry's status onto the level getLevel finds. Entries
    // matching no level stay in the map but change nothing, and a null map is stored as given.
    public void setLevelSortingMap(Map<String, Integer> levelSortingMap) {
        this.levelSortingMap = levelSortingMap;

        if (getLevels() != null && levelSortingMap != null) {
            for (Map.Entry<String, Integer> entry : levelSortingMap.entrySet()) {
                AdhocLevel level = getLevel(entry.getKey());
                if (level != null) {
                    level.setSortStatus(entry.getValue());
                }
            }
        }
    }

    @EasyXML.MapTo(EasyXML.Mapping.Element)
    public Map<String, Integer> getLevelSortingMap() {
        return levelSortingMap;
    }

    // Returns false for a null or unknown name; otherwise the status goes through
    // setLevelSortStatus, which also records or removes the map entry.
    @Override
    public boolean setLevelSortingMap(String levelName, int sortingStatus) {
        if (levelName == null) return false;

        AdhocQueryLevel adhocLevel = getLevel(levelName);
        if (adhocLevel != null) {
            setLevelSortStatus(adhocLevel, sortingStatus);
            return true;
        } else {
            return false;
        }
    }


    // Treats the first level as the measures level and needs at least one level to exist.
    public void setMeasuresSorting(int sortingStatus) {
        AdhocQueryLevel measureLevel = getLevels().get(0);
        setLevelSortStatus(measureLevel, sortingStatus);
    }

    public int getMeasuresSorting() {
        return getLevels().get(0).getSortStatus();
    }

    // Scans from the end, so it returns the visible level that comes last in list order.
    @Override
    public AdhocLevel getLastVisibleLevel() {
        if (getLevels() == null) return null;
        for (int i = getLevels().size() - 1; i >= 0; i--) {
            AdhocQueryLevel adhocLevel = getLevels().get(i);
            if (adhocLevel.isVisible()) {
                return adhocLevel;
            }
        }
        return null;
    }

    // True when any visible name maps to a level with a non-zero status; names with no matching
    // level are skipped.
    @Override
    public boolean containsLevelSorting() {
        if (getVisibleLevels().size() > 0) {
            for (String level : getVisibleLevels()) {
                AdhocLevel adhocLevel = getLevel(level);
                if (adhocLevel != null && adhocLevel.getSortStatus() != 0) {
                    return true;
                }
            }
        }
        return false;
    }

    // Writes into and returns the caller's map. Visible levels are keyed by original name, so two
    // visible levels sharing an original name leave only the status of whichever is iterated
    // later. With no visible names, the group's own name and status are written instead.
    @Override
    public Map<String, Integer> setupSortingMap(Map<String, Integer> sortingMap) {
        if (getVisibleLevels().size() > 0) {

            for (String level : getVisibleLevels()) {
                AdhocLevel adhocLevel = getLevel(level);
                if (adhocLevel != null) {
                    sortingMap.put(adhocLevel.getOriginalName(), adhocLevel.getSortStatus());
                }
            }
        } else {
            sortingMap.put(getName(), getSortStatus());
        }
        return sortingMap;
    }

    // Stores the given set reference and resets every level's expanded flag from it by unique
    // name.
    public void setExpandedLevels(Set<String> expandedLevels) {
        this.expandedLevels = expandedLevels;
        if (getLevels() != null) {
            for (AdhocQueryLevel level : getLevels()) {
                level.setExpanded(expandedLevels.contains(level.getUniqueName()));
            }
        }
    }

    @EasyXML.MapTo(EasyXML.Mapping.Element)
    public Set<String> getExpandedLevels() {
        return expandedLevels;
    }

    // Hiding by name also clears the level's sort status and, through the other overload, its
    // expansion. An unknown name does nothing, because both calls return early on null.
    public void setLevelVisibility(String levelName, boolean visible) {
        AdhocQueryLevel level = getLevel(levelName);
        setLevelVisibility(level, visible);
        if(!visible){
            setLevelSortStatus(level, 0);
        }
    }

    // Keeps the level flag and visibleLevels in step, keyed by unique name. Hiding here collapses
    // the level but keeps its sort status; the name-based overload clears that as well.
    public void setLevelVisibility(AdhocQueryLevel level, boolean visible) {
        if (level == null) {
            return;
        }

        level.setVisible(visible);
        if (visible) {
            visibleLevels.add(level.getUniqueName());
        } else {
            visibleLevels.remove(level.getUniqueName());
        }
        if(!visible){
            setLevelExpansion(level.getUniqueName(), false);
        }
    }

    // Zero means unsorted and removes the entry, so the map holds only non-zero statuses, keyed by
    // level.getName().
    public void setLevelSortStatus(AdhocQueryLevel level, int sortStatus) {
        if (level == null) {
            return;
        }

        level.setSortStatus(sortStatus);
        if (sortStatus != 0) {
            levelSortingMap.put(level.getName(), sortStatus);
        } else {
            levelSortingMap.remove(level.getName());
        }
    }

    // Goes through the name-based overload, so hiding all levels also clears every sort status and
    // expansion. A level whose unique name is not a levelMap key is skipped.
    public void setAllLevelsVisibility(boolean isVisible) {
        for (AdhocQueryLevel level : getLevels()) {
            setLevelVisibility(level.getUniqueName(), isVisible);
        }
    }

    /** sets visibility for selected hierarchy levels for multiple hierarchies */
    public void setSelectedHierarchyLevelsVisibility(boolean isVisible, String hierarchyName){
        // getLevelByHierarchy returns all levels when none belong to the hierarchy, so an
        // unmatched name applies the change to every level.
        List<AdhocQueryLevel> selectedHierarchyLevels = getLevelByHierarchy(hierarchyName);
        for(AdhocQueryLevel level : selectedHierarchyLevels){
            setLevelVisibility(level, isVisible);
        }
    }

    /** sets visibility for levels in other hierarchies for multiple hierarchies */
    public void setNonSelectedHierarchyLevelsVisibility(boolean isVisible, String hierarchyName){
        // hierarchyName must be non-null, since equals is called on it; a level whose hierarchy is
        // null counts as belonging to another hierarchy.
        for(AdhocQueryLevel adhocQueryLevel : levels){
            if(!hierarchyName.equals(adhocQueryLevel.getHierarchyUniqueName())){
                setLevelVisibility(adhocQueryLevel, isVisible);
            }
        }
    }

    // expandedLevels is updated even when no level has that name, so the set can hold names with
    // no level behind them.
    public void setLevelExpansion(String levelName, boolean expanded) {
        AdhocQueryLevel level = getLevel(levelName);
        if (level != null) {
            level.setExpanded(expanded, false);
        }
        if (expanded) {
            expandedLevels.add(levelName);
        } else {
            expandedLevels.remove(levelName);
        }
    }


    /**
     * Set levels
     */
    public void setLevels(List<AdhocQueryLevel> levels) {
        // Replaces only the list; levelMap, visibleLevels and expandedLevels go on describing the
        // old levels until resetLevelMap is called.
        this.levels = levels;
    }

    /** Return levels */
    public List<AdhocQueryLevel> getLevels() {
        return levels;
    }

    /**
     * Return levels for multiple hierarchies.
     * We only return levels for the selected hierarchy or for the only hierarchy.
     */
    public List<AdhocQueryLevel> getLevelsForSelectedHierarchy(){
        // A null or single-level list is returned as is, and when no level is visible all levels
        // are returned.
        if( getLevels() == null || getLevels().size() ==1) {
            return getLevels();
        }

        String selectedHierarchy = getInUsedHierarchy();
        if(selectedHierarchy == null){
            return getLevels();
        } else{
            return getLevelByHierarchy(selectedHierarchy);
        }
    }

    /** Returns list of levels for hierarchy, or all levels if none belong to it */
    public List<AdhocQueryLevel> getLevelByHierarchy(String hierarchyName) {
        // Matching levels go into a new list, but the dimension's own list is returned for a null
        // name or when nothing matches.
        if (hierarchyName == null) {
            return getLevels();
        }
        List<AdhocQueryLevel> adhocQueryLevelList = new ArrayList<AdhocQueryLevel>();
        List<AdhocQueryLevel> levelList = getLevels();
        for (AdhocQueryLevel adhocQueryLevel : levelList) {
            if (hierarchyName.equals(adhocQueryLevel.getHierarchyUniqueName())) {
                adhocQueryLevelList.add(adhocQueryLevel);
            }
        }
        if(adhocQueryLevelList.size() > 0){
            return adhocQueryLevelList;
        }
        return levelList;
    }

    /** Return level by name. */
    public AdhocQueryLevel getLevel(String levelName) {
        // Exact lookup by the key the level was stored under; findLevel searches by original name
        // instead.
        if (levelName == null) {
            return null;
        }
        return levelMap.get(levelName);
    }

    // Linear search by original name in list order. With a null hierarchy the first level of that
    // name wins; otherwise the hierarchy must match too, and each candidate's hierarchy name must
    // be non-null.
    public AdhocQueryLevel findLevel(String levelName, String hierarchyName) {
        if (levelName == null) {
            return null;
        }

        for (AdhocQueryLevel level : getLevels()) {
            if (level.getOriginalName().equals(levelName)) {
                if (hierarchyName == null) {
                    return level;
                }
                if (level.getHierarchyUniqueName().equals(hierarchyName)) {
                    return level;
                }
            }
        }
        return null;
    }

    /**
     * Hide all levels from dimension.
     */
    public void clearLevels() {
        // Only the level flags change; visibleLevels keeps its names until resetLevelMap or
        // setVisibleLevels brings it in line.
        for (AdhocQueryLevel l : levels) {
            l.setVisible(false);
        }
    }


    //Collections of levels
    private Set<String> visibleLevels = new HashSet<String>();
    // Names of expanded levels; this set is not pruned when the levels are rebuilt.
    private Set<String> expandedLevels = new HashSet<String>();
    private List<AdhocQueryLevel> levels = new ArrayList<AdhocQueryLevel>();
    //Internal collection used to access level.
    private Map<String, AdhocQueryLevel> levelMap = new HashMap<String, AdhocQueryLevel>();
    // Level name to non-zero sort status, read by createLevel to seed each new level's status.
    private Map<String, Integer> levelSortingMap = new HashMap<String, Integer>();

    // False when no dimension has been set.
    public boolean isMeasureDimension() {
        if(getDimension() == null){
            return false;
        }
        return getDimension().isMeasureDimension();
    }

    // Requires a dimension to have been set.
    public boolean isExpandSingleVisibleLevel() {
        return getDimension().isExpandSingleVisibleLevel();
    }

    private void setTiedToDataSource(boolean tiedToDataSource) {
        this.tiedToDataSource = tiedToDataSource;
    }


    // Copies through the copy constructor, so the copy owns its level collections and a clone of
    // the field.
    @Override
    public AdhocQueryDimension clone() {
        return new AdhocQueryDimension(this);
    }

    @Override
	public String toString() {
        final StringBuilder sb = new StringBuilder("\nAdhocQueryDimension{");
        sb.append(", fieldName='").append(getFieldName()).append('\'');
        sb.append(", name='").append(getName()).append('\'');
        sb.append(", lookupColumnName='").append(getLookupColumnName()).append('\'');
        sb.append(", type='").append(getType()).append('\'');
        sb.append(", labelOverride='").append(getLabelOverride()).append('\'');
        sb.append(", mask='").append(getMask()).append('\'');
        sb.append(", categorizerName='").append(getCategorizerName()).append('\'');
        sb.append(", uniqueName='").append(getUniqueName()).append('\'');
        sb.append(", ascending=").append(isAscending()).append('\'');
        sb.append(", includeAll=").append(isIncludeAll()).append('\'');
        sb.append(", sortStatus=").append(getSortStatus()).append('\'');
        sb.append(", maxMembers=").append(getMaxMembers()).append('\'');
        sb.append(", depth=").append(getDepth()).append('\'');
        sb.append(", visibleLevels=").append(visibleLevels).append('\'');
        sb.append(", expandedLevels=").append(expandedLevels).append('\'');
        sb.append(", levels=").append(levels).append('\'');
        sb.append(", levelSortingMap=").append(levelSortingMap).append('\'');

        sb.append('}');
        return sb.toString();
    }

    // Compares the superclass state plus the four level collections; levelMap and tiedToDataSource
    // are left out, as they are in hashCode.
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof AdhocQueryDimension)) return false;
        if (!super.equals(o)) return false;

        AdhocQueryDimension that = (AdhocQueryDimension) o;

        if (getVisibleLevels() != null ? !getVisibleLevels().equals(that.getVisibleLevels()) : that.getVisibleLevels() != null)
            return false;
        if (getExpandedLevels() != null ? !getExpandedLevels().equals(that.getExpandedLevels()) : that.getExpandedLevels() != null)
            return false;
        if (getLevels() != null ? !getLevels().equals(that.getLevels()) : that.getLevels() != null) return false;
        return !(getLevelSortingMap() != null ? !getLevelSortingMap().equals(that.getLevelSortingMap()) : that.getLevelSortingMap() != null);


    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        result = 31 * result + (getVisibleLevels() != null ? getVisibleLevels().hashCode() : 0);
        result = 31 * result + (getExpandedLevels() != null ? getExpandedLevels().hashCode() : 0);
        result = 31 * result + (getLevels() != null ? getLevels().hashCode() : 0);
        result = 31 * result + (getLevelSortingMap() != null ? getLevelSortingMap().hashCode() : 0);
        return result;
    }
}
