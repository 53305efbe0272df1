/*
 * Holds a dimension's query-side state: one AdhocQueryLevel wrapper per dimension level, plus
 * name-keyed sets of visible and expanded levels and a map of non-zero sort statuses. setDimension
 * builds the wrappers from the AdhocDimension and seeds each one from those sets, so the sets must
 * be filled before it runs. The per-level setters change a wrapper's flag and the matching set
 * together, and the bulk setters replace a set and push it to every wrapper. Name lookups go
 * through levelMap, keyed by unique level name. Cloning deep-copies the levels and points each
 * copy at the new dimension.
 */
package com.brirenex.ji.adhoc;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.brirenex.commons.adhoc.AdhocDimension;
import com.brirenex.commons.adhoc.AdhocField;
import com.brirenex.commons.adhoc.AdhocLevel;
import com.brirenex.commons.util.CloneUtils;
import com.brirenex.commons.xml.EasyXML;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.map.MultiValueMap;
import org.apache.log4j.Logger;

@EasyXML.Unused({ "fieldDisplay", "fieldDisplayExpression" })
public class AdhocQueryDimension extends AdhocGroup {
	// Used only to report the hierarchy guess in setLevels.
	public static Logger log = Logger.getLogger(AdhocQueryDimension.class);
	
    private static final long serialVersionUID = 8360160321338551699L;
    // Unique names of visible levels; setLevels reads it when building wrappers and then prunes it
    // to the keys of levelMap.
    private Set<String> visibleLevels = new HashSet<String>();
    // Unique names of expanded levels; setLevels only reads it, so a name here that has no level
    // stays here.
    private Set<String> expandedLevels = new HashSet<String>();
	// Kept in the dimension's level order; setMeasuresSorting and getMeasuresSorting use the entry
	// at index 0.
	private List<AdhocQueryLevel> levels = new ArrayList<AdhocQueryLevel>();
	// Maps a unique level name to its wrapper; every getLevel lookup goes through it.
	private Map<String,AdhocQueryLevel> levelMap = new HashMap<String,AdhocQueryLevel>();
	// Sort status per level; setLevelSortStatus stores only non-zero values, and setLevels treats
	// a missing entry as 0.
	private Map<String, Integer> levelSortingMap = new HashMap<String, Integer>();

	public AdhocQueryDimension(){
	}

    // The defaults are assigned before setDimension so that setLevels builds those levels as
    // visible; the group name is set last, so it replaces whatever name the super constructor set.
    public AdhocQueryDimension(AdhocDimension dimension, String groupName) {
        super(dimension);
        visibleLevels = new HashSet<String>(dimension.getDefaultVisibleLevels());
        setDimension(dimension);
        setName(groupName);
    }

	public AdhocQueryDimension(AdhocDimension dimension){
        this(dimension, dimension.getName());
	}

	// Group settings come from oldGroup first; with a null dimension no levels are built and the
	// level lists stay empty.
	public AdhocQueryDimension(AdhocGroup oldGroup, AdhocDimension dimension){
		this();
		oldGroup.copyTo(this);
		if(dimension != null){
            visibleLevels = new HashSet<String>(dimension.getDefaultVisibleLevels());
			setDimension(dimension);
		}
	}

    // Used by clone: copyTo copies the group state, copyLevelsTo deep-copies the levels and sets,
    // and the field is replaced by its clone.
    protected AdhocQueryDimension(AdhocQueryDimension orignal) {
         orignal.copyTo(this);
         orignal.copyLevelsTo(this);
        if(orignal.getField() != null){
            setField((AdhocField)orignal.getField().clone());
        }
    }

    @JsonIgnore
	public AdhocDimension getDimension(){
		// The field is cast, so a field that is not an AdhocDimension throws ClassCastException
		// here.
		return (AdhocDimension)super.getField();
	}

	public void setDimension(AdhocDimension dimension){
		setField(dimension);
		// setLevels reads visibleLevels, expandedLevels and levelSortingMap, so values set after
		// this call do not reach the new wrappers.
		setLevels(dimension);
	}

	private void setLevels(AdhocDimension dimension){
		// Builds fresh collections, so wrappers from an earlier dimension are dropped rather than
		// merged.
		levels = new ArrayList<AdhocQueryLevel>();
		levelMap = new HashMap<String, AdhocQueryLevel>();

		for(AdhocLevel level:dimension.getLevels()){
			String uniqueLevelName = level.getUniqueName();
            // Moves any state stored under the level's old unique name to its current one before
            // the sets are checked.
            applyNewUniqueName(level, uniqueLevelName);
            Integer sortingStatus = levelSortingMap.get(uniqueLevelName);
			AdhocQueryLevel qlevel = new AdhocQueryLevel(this, level, 
                    visibleLevels.contains(uniqueLevelName),expandedLevels.contains(uniqueLevelName),
                    sortingStatus != null ? sortingStatus : 0);
			levels.add(qlevel);
			levelMap.put(uniqueLevelName, qlevel);
		}
  
        // Runs only for a dimension with more than one hierarchy whose visible names match no
        // built level. Example: visible {"Year","Month"} with a hierarchy "Calendar" holding both
        // gives {"Year[Calendar]","Month[Calendar]"}.
        if (dimension.getHierarchyCount() > 1 && !visibleLevels.isEmpty() && !(CollectionUtils.containsAny(visibleLevels, levelMap.keySet()))) {
        // visibleLevels are not from the current hierarchy -> detect a hierarchy containing all of them

        	String hierarchyName = detectHierarchyName(visibleLevels, dimension.getLevels());
        	if (hierarchyName == null) {
        		log.error("Hierarchy-unaware levels found for multi-hierarchical dimension " + dimension.getName() + " and no suitable hierarchy can be detected.");
        	} else {
        		log.warn("Hierarchy-unaware levels found for multi-hierarchical dimension " + dimension.getName() + ". Assuming hierarchy " + hierarchyName);
        	}
        		// Goes through setVisibleLevels because the wrappers were already built from the
        		// unsuffixed names and need their flags updated.
        		setVisibleLevels(addSuffix(visibleLevels, "[" + hierarchyName + "]"));
        }
        
        // Drops every name that is not a key of levelMap, so afterwards each visible name has a
        // wrapper; the set may end up empty.
        visibleLevels.retainAll(levelMap.keySet());    
	}
	
	/**
     * Rebuilds levelMap, visibleLevels and expandedLevels from the current levels.
     */
    void resetLevelMap() {
        // Clears the sets in place, so a set obtained earlier from a getter shows the rebuilt
        // contents; levelSortingMap is not rebuilt.
        levelMap.clear();
        visibleLevels.clear();
        expandedLevels.clear();
        for(AdhocQueryLevel level : levels){
            levelMap.put(level.getName(), level);
            if(level.isVisible()) {
                visibleLevels.add(level.getName());
            }
            if(level.isExpanded()) {
                expandedLevels.add(level.getName());
            }
        }
    }
	
    /* If the newUniqueName != oldUniqueName for a visible level, then we
     * respectively adjust the sets of other dimension properties containing it
     */
    private void applyNewUniqueName(AdhocLevel level, String newUniqueName) {
        // The old name comes from getUniqueName(false). Visible and expanded names are added under
        // the new name but the old entries remain until the prune in setLevels; a sort entry is
        // moved. State is carried over only when the old name is visible.
        String oldUniqueName = level.getUniqueName(false);
        if (!oldUniqueName.equals(newUniqueName)) {
            if (visibleLevels.contains(oldUniqueName)) {
                visibleLevels.add(newUniqueName);
                if (expandedLevels.contains(oldUniqueName)) {
                    expandedLevels.add(newUniqueName);
                }
                if (levelSortingMap.get(oldUniqueName) != null) {
                    levelSortingMap.put(newUniqueName, levelSortingMap.remove(oldUniqueName)); 
                }
            }
        }
    }

    // Returns a new set and leaves src unchanged.
    private Set<String> addSuffix(Set<String> src, String suffix) {
    	Set<String> ret = new HashSet<String>();
    	for (String item: src) {
    		ret.add(item+suffix);
    	}
    	return ret;
    }
    
    // Groups the required names by hierarchy, matching on original name, and returns a hierarchy
    // that matched as many levels as are required. Example: required {"Year","Month"}, Calendar
    // has Year, Month and Day, Fiscal has Year, so Calendar is returned. When several hierarchies
    // qualify, the HashMap's key order decides which one is returned.
    private String detectHierarchyName(Set<String> requiredLevels, List<AdhocLevel> availableLevels) {
    	MultiValueMap hierarchyToLevel = MultiValueMap.decorate(new HashMap());

    	for (AdhocLevel availableLevel: availableLevels) {
    		if (requiredLevels.contains(availableLevel.getOriginalName())) {
    			hierarchyToLevel.put(availableLevel.getHierarchyUniqueName(), availableLevel.getOriginalName());
    		}
    	}

    	for (Object key : hierarchyToLevel.keySet()) {
    		if (hierarchyToLevel.getCollection(key).size() == requiredLevels.size()) {
    			return (String) key;
    		}
    	}
    	
    	return null;
    }
    
	
    // Fills the target's existing level list with clones and gives it its own copies of the sets
    // and the map. Each copy is pointed at the target, so calls made through a copied level go to
    // the new dimension.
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
	
    // The given set becomes the live set, not a copy. Every wrapper whose name is missing from it
    // is hidden; expansion and sorting are left alone.
    public void setVisibleLevels(Set<String> visibleLevels) {
        this.visibleLevels = visibleLevels;
        if(getLevels() != null) {
            for(AdhocQueryLevel level:getLevels()) {
                level.setVisible(visibleLevels.contains(level.getUniqueName()));
            }
        }
	}

    // Returns the hierarchy of the first visible level in list order, or null when no level is
    // visible.
    public String getInUsedHierarchy(){
        if(getLevels() != null) {
            for(AdhocQueryLevel level : getLevels()) {
                if(level.isVisible()) {
                    return level.getHierarchyUniqueName();
                }
            }
        }
        return null;
    }

    public String getMDXDimensionNameForSelectedHierarchy(){
        if(getInUsedHierarchy() != null){
            return getInUsedHierarchy();
        }else{
            return getName();
        }
    }

    @EasyXML.MapTo(EasyXML.Mapping.Element)
    public Set<String> getVisibleLevels() {
        return visibleLevels;
    }

    // Keeps the map by reference and applies each status to its level. Names without a level stay
    // in the map, levels missing from the map keep their status, and a null map only replaces the
    // field.
    public void setLevelSortingMap(Map<String, Integer> levelSortingMap) {
        this.levelSortingMap = levelSortingMap;
        if(getLevels() != null && levelSortingMap !=null) {
            for(Map.Entry<String, Integer> entry : levelSortingMap.entrySet()){
                AdhocLevel level = getLevel(entry.getKey());
                if(level != null) {
                    level.setSortStatus(entry.getValue());
                }
            }
        }
    }

    @EasyXML.MapTo(EasyXML.Mapping.Element)
    public Map<String, Integer> getLevelSortingMap() {
        return levelSortingMap;
    }

    // Returns false for a null or unknown name. It goes through setLevelSortStatus, so the map
    // stays in step with the level.
    public boolean setLevelSortingMap( String levelName, int sortingStatus) {
        if (levelName == null){ return false; }
        AdhocQueryLevel adhocLevel = getLevel(levelName);
        if (adhocLevel != null){
            setLevelSortStatus(adhocLevel,sortingStatus);
            return true;
        }
        return false;
    }

    public void setMeasuresSorting(int sortingStatus) {
        // Takes the level at index 0 as the measures level; an empty level list throws
        // IndexOutOfBoundsException.
        AdhocQueryLevel measureLevel = getLevels().get(0);
        setLevelSortStatus(measureLevel, sortingStatus);
    }

    public int getMeasuresSorting() {
        return getLevels().get(0).getSortStatus();
    }

    public AdhocLevel getLastVisibleLevel(){
        if(getLevels() == null){
            return null;
        }
        // Scans from the end, so it returns the last visible level in list order.
        for(int i = getLevels().size() - 1;  i >= 0; i -- ){
            AdhocQueryLevel adhocLevel = getLevels().get(i);
            if(adhocLevel.isVisible()){
                return adhocLevel;
            }
        }
        return null;
    }

    // True when any visible level with a wrapper has a non-zero sort status.
    public boolean containsLevelSorting(){
        if(getVisibleLevels().size() > 0){
             for(String level : getVisibleLevels()){
                 AdhocLevel adhocLevel = getLevel(level);
                 if(adhocLevel != null && adhocLevel.getSortStatus()!= 0){
                     return true;
                 }
             }
        }
        return false;
    }

    // Adds entries to the caller's map and returns that same map. Keys are original names, not
    // unique names; with no visible levels the group's own name and status are added instead.
    // Example: a visible "Year[Calendar]" with original name Year and status 1 puts ("Year", 1).
    public Map<String, Integer> setupSortingMap(Map<String, Integer> sortingMap){
        if(getVisibleLevels().size() > 0){
            for(String level : getVisibleLevels()){
                AdhocLevel adhocLevel = getLevel(level);
                if(adhocLevel != null) {
                    sortingMap.put(adhocLevel.getOriginalName(), adhocLevel.getSortStatus());
                }
            }
        }else{
            sortingMap.put(getName(), getSortStatus());
        }
        return sortingMap;
    }

    // Works like setVisibleLevels, but for the expanded flag.
    public void setExpandedLevels(Set<String> expandedLevels) {
        this.expandedLevels = expandedLevels;
        if(getLevels() != null) {
            for(AdhocQueryLevel level:getLevels()) {
                level.setExpanded(expandedLevels.contains(level.getUniqueName()));
            }
        }
    }
    
    @EasyXML.MapTo(EasyXML.Mapping.Element)
    public Set<String> getExpandedLevels() {
        return expandedLevels;
    }

	public void setLevelVisibility(String levelName, boolean visible){
        AdhocQueryLevel level = getLevel(levelName);
        setLevelVisibility(level, visible);
        // Hiding by name also clears the sort status. An unknown name gives null, which both calls
        // ignore.
        if(!visible) {
            setLevelSortStatus(level, 0);
        }
	}

    // Keeps the wrapper flag and visibleLevels in step; hiding also collapses the level by its
    // unique name.
    public void setLevelVisibility(AdhocQueryLevel level, boolean visible){
        if(level == null){
            return;
        }
        level.setVisible(visible);
        if(visible) {
            visibleLevels.add(level.getUniqueName());
        } else {
            visibleLevels.remove(level.getUniqueName());
        }
        if(!visible) {
            setLevelExpansion(level.getUniqueName(), false);
        }
    }

    public void setLevelSortStatus(AdhocQueryLevel level, int sortStatus){
        if(level == null){
            return;
        }
        level.setSortStatus(sortStatus);
        // Zero removes the entry, so the map holds only non-zero statuses, keyed by getName, which
        // is the unique name.
        if(sortStatus != 0){
            levelSortingMap.put(level.getName(), sortStatus);
        }else{
            levelSortingMap.remove(level.getName());
        }
    }


    public void setAllLevelsVisibility(boolean isVisible){
        for(AdhocQueryLevel level : getLevels()){
            // Goes through the by-name variant, so hiding every level also clears each sort
            // status.
            setLevelVisibility(level.getUniqueName(), isVisible);
        }
    }

    public void setSelectedHierarchyLevelsVisibility(boolean isVisible, String hierarchyName){
         // getLevelByHierarchy falls back to all levels for a null or unmatched hierarchy name;
         // sort statuses are not reset here.
         List<AdhocQueryLevel> selectedHierarchyLevels = getLevelByHierarchy(hierarchyName);
         for(AdhocQueryLevel level : selectedHierarchyLevels){
             setLevelVisibility(level, isVisible);
         }
    }

    public void setNonSelectedHierarchyLevelsVisibility(boolean isVisible, String hierarchyName) {
        for(AdhocQueryLevel adhocQueryLevel : levels){
            // hierarchyName must not be null. Levels with no hierarchy count as non-selected.
            if(!hierarchyName.equals(adhocQueryLevel.getHierarchyUniqueName())){
                setLevelVisibility(adhocQueryLevel, isVisible);
            }
        }
    }

	public void setLevelExpansion(String levelName, boolean expanded){
        AdhocQueryLevel level = getLevel(levelName);
        if(level != null) {
            level.setExpanded(expanded);
        }
        // The set is updated even when no level has this name.
        if(expanded) {
            expandedLevels.add(levelName);
        } else{
            expandedLevels.remove(levelName);
        }
	}

	public void setLevels(List<AdhocQueryLevel> levels) {
		// Only replaces the list; call resetLevelMap afterwards so lookups and the sets match it.
		this.levels = levels;
	}
	public List<AdhocQueryLevel> getLevels() {
		return levels;
	}

	public List<AdhocQueryLevel> getLevelsForSelectedHierarchy() {
        // With no levels, a single level or no visible level, the whole list is returned.
        if(getLevels() == null || getLevels().size() == 1) {
            return getLevels();
        }

        String selectedHierarchy = getInUsedHierarchy();
        if (selectedHierarchy == null){
            return getLevels();
        }
        return getLevelByHierarchy(selectedHierarchy);
    }

	public List<AdhocQueryLevel> getLevelByHierarchy(String hierarchyName) {
        if (hierarchyName == null) {
            return getLevels();
        }
        List<AdhocQueryLevel> adhocQueryLevelList = new ArrayList<AdhocQueryLevel>();
        List<AdhocQueryLevel> levelList = getLevels();
        for (AdhocQueryLevel adhocQueryLevel : levelList) {
            if(hierarchyName.equals(adhocQueryLevel.getHierarchyUniqueName())) {
                adhocQueryLevelList.add(adhocQueryLevel);
            }
        }
        if (adhocQueryLevelList.size() > 0) {
            return adhocQueryLevelList;
        }
        // Returns the full list when no level belongs to the hierarchy.
        return levelList;
	}
	
	public AdhocQueryLevel getLevel(String levelName) {
		if (levelName == null) {
			return null;
		}
		// Returns null for a name that is not a key.
		return levelMap.get(levelName);
	}
	
	public void clearLevels(){
		// Clears only the wrapper flags; visibleLevels keeps its names until setVisibleLevels or
		// resetLevelMap runs.
		for(AdhocQueryLevel l:levels){
			l.setVisible(false);
		}
	}
	
	public boolean isMeasureDimension(){
		if(getDimension() == null)
			return false;
		
		return getDimension().isMeasureDimension();
	}

    public boolean isExpandSingleVisibleLevel() {
        return getDimension().isExpandSingleVisibleLevel();
    }

    @Override
    public Object clone()
	{
	    // Goes through the copy constructor, so the clone has its own levels, sets and field.
	    return new AdhocQueryDimension(this);
	}

}
