/*
 * Holds the state of a crosstab view: the measures, the row and column dimensions, working lists
 * of row and column levels, where the measure dimension sits, a categorizer map and axis
 * transforms. It turns query-side objects (columns, groups, query levels and query dimensions)
 * into the bean classes nested here, which are serialized to JSON. The nested classes are inner
 * classes, so each instance belongs to a view model and can reach its state. A measures level
 * shares the model's measures list, and building a parent/child dimension sets the model's
 * hasParentChildDimension flag. getFieldsInUse and getMeasureMembers read measureDimensionIndex
 * together with measureDimensionInColumns to find the measure dimension on the right axis.
 */
package com.brirenex.ji.adhoc.view;

import com.brirenex.ji.adhoc.DynamicFilterObject;
import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.brirenex.commons.adhoc.AdhocDimension;
import com.brirenex.commons.dataset.expr.TypeUtil;
import com.brirenex.commons.dimengine.Categorizer;
import com.brirenex.commons.dimengine.DataDiscriminator;
import com.brirenex.commons.dimengine.DefaultCategorizerWithDiscriminator;
import com.brirenex.commons.dimengine.axistransform.MultiTransform;
import com.brirenex.commons.dimengine.axistransform.TopOrBottomN;
import com.brirenex.commons.query.AxisTransformation;
import com.brirenex.ji.adhoc.AdhocColumn;
import com.brirenex.ji.adhoc.AdhocGroup;
import com.brirenex.ji.adhoc.AdhocQueryDimension;
import com.brirenex.ji.adhoc.AdhocQueryLevel;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.CollectionUtils;

/**
 * A view model containing methods for crosstabs that aren't specific to the hierarchical swing model.
 */
public abstract class CrosstabBaseViewModel extends DataLayoutViewModel implements Serializable {

    @JsonAutoDetect(getterVisibility = JsonAutoDetect.Visibility.NONE,
        isGetterVisibility = JsonAutoDetect.Visibility.NONE)
    public class CrosstabMeasure implements Serializable  {
        private String name;
        private String fieldName;
        private String displayName;
        private String type;
        private String mask;
        private String function;
        /**
         * Holds NO_SORT, SORT_ASCENDING or SORT_DESCENDING; the no-argument constructor leaves it
         * at 0, which is NO_SORT.
         */
        private int sortStatus;

        public static final int NO_SORT = 0;
        public static final int SORT_ASCENDING = 1;
        public static final int SORT_DESCENDING = 2;

        public CrosstabMeasure(){

        }
        /**
         * Copies label, name and field name from the column, and takes its function and mask with
         * their defaults. The type is reduced to its super type through TypeUtil. For sorting,
         * useForSorting=false gives NO_SORT whatever sortAscending is; useForSorting=true gives 1
         * (ascending) when sortAscending is true and 2 (descending) otherwise.
         */
        public CrosstabMeasure(AdhocColumn thisMeasure,boolean useForSorting,boolean sortAscending){
            displayName  = thisMeasure.getLabel();
            name = thisMeasure.getName();
            fieldName = thisMeasure.getFieldName();
            type  = TypeUtil.getSuperType(  thisMeasure.getType() );
            mask = thisMeasure.getFunctionMaskOrDefault();
            function = thisMeasure.getFunctionOrDefault();
            if (useForSorting)
                sortStatus = sortAscending ?  SORT_ASCENDING : SORT_DESCENDING;
            else
                sortStatus = NO_SORT;
        }

        @JsonProperty
        public String getDisplayName() {
            // The raw label "_null" is shown as an empty string. A displayName left null by the
            // no-argument constructor is returned as null.
            return "_null".equals( displayName ) ? "" : displayName;
        }

        public void setDisplayName(String displayName) {
            this.displayName = displayName;
        }

        @JsonProperty
        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        @JsonProperty
        public String getFieldName() {
            return fieldName;
        }

        public void setFieldName(String fieldName) {
            this.fieldName = fieldName;
        }

        @JsonProperty
        public String getType() {
            return type;
        }

        public void setType(String type) {
            this.type = type;
        }

        @JsonProperty
        public String getMask() {
            return mask;
        }

        public void setMask(String mask) {
            this.mask = mask;
        }

        @JsonProperty
        public String getFunction() {
            return function;
        }

        public void setFunction(String function) {
            this.function = function;
        }

        @JsonProperty
        public int getSortStatus() {
            return sortStatus;
        }

        public void setSortStatus(int sortStatus) {
            this.sortStatus = sortStatus;
        }
    }


    /**
     * java bean version of a Group
     */
    @JsonAutoDetect
    public class CrosstabGroup extends CrosstabMeasure implements Serializable{
        /**
         * Stored only after passing through sanitizeCategorizerWithDiscriminatorName in the
         * constructors below; the setter stores any value as given.
         */
        private String categorizerName;
        /**
         * Protected so the CrosstabLevel constructors can assign it directly.
         */
        protected boolean showingSummary;
        private boolean canReBucket;

        public CrosstabGroup(){
            super();
        }
        /**
         * Unlike the measure constructor, the sort status is copied from the group as it is rather
         * than derived from flags. showingSummary always starts as true here, and the categorizer
         * name is sanitized before it is stored.
         */
        public CrosstabGroup(AdhocGroup thisGroup, boolean canReBucket){
            super();
            setName( thisGroup.getName() );
            setFieldName( thisGroup.getFieldName() );
            setDisplayName(thisGroup.getLabel());

            String catName = thisGroup.getCategorizerName();
            catName = DefaultCategorizerWithDiscriminator.sanitizeCategorizerWithDiscriminatorName(catName);
            setCategorizerName(catName);
            showingSummary = true;
            setType( TypeUtil.getSuperType(  thisGroup.getType() ));
            this.canReBucket = canReBucket;
            setSortStatus(thisGroup.getSortStatus());
        }

        public String getCategorizerName() {
            return categorizerName;
        }

        public void setCategorizerName(String name) {
            categorizerName = name;
        }

        public boolean getCanReBucket() {
            return canReBucket;
        }

        public void setCanReBucket(boolean b) {
            canReBucket = b;
        }

        /**
         * The getter and setter pair names the bean property isShowingSummary rather than
         * showingSummary.
         */
        public boolean getIsShowingSummary() {
            return showingSummary;
        }

        public void setIsShowingSummary(boolean b) {
            showingSummary = b;
        }
    }

    /**
     * Placeholder group with type "null"; getHasConcreteColumnGroups uses it to tell an empty
     * column axis from a real one.
     */
    public class NullCrosstabGroup extends CrosstabGroup implements Serializable {
        public NullCrosstabGroup() {
            super();
            setType("null");
        }

        @Override
        public boolean getCanReBucket() {
            return false;
        }
    }

    /**
     * java bean version of a query level, serialized to JSON.
     */
    @JsonAutoDetect
    public class CrosstabLevel extends CrosstabGroup implements Serializable  {
        private String dimensionName;
        private List<CrosstabMeasure> members;
        private boolean expanded;
        private boolean levelExpanded;
        private boolean levelExpandable;
        private int depth;
        private boolean isRecursive;
        private int recursiveLevelNumber;
        private boolean all;
        private boolean filtered;
        private boolean measuresLevel;
        private String uniqueName;


        /**
         * Uses the level's own categorizer name; the other constructor lets the caller supply a
         * different one.
         */
        public CrosstabLevel(AdhocQueryLevel level, String dimensionName, boolean canReBucket, boolean isShowingSummary) {
            this(level, dimensionName, canReBucket, isShowingSummary, level.getCategorizerName());
        }

        /**
         * Name and uniqueName both take the level's unique name. Only a measures level gets
         * members: it stores the enclosing model's measures list itself, so measures added later
         * through addMeasure also appear here. Other levels keep members as null. The categorizer
         * name is sanitized the same way as in CrosstabGroup.
         */
        public CrosstabLevel(AdhocQueryLevel level, String dimensionName, boolean canReBucket, boolean isShowingSummary, String catName) {
            super();
            setName(level.getUniqueName());
            setUniqueName(level.getUniqueName());
            setFieldName( level.getField().getName() );
            setDisplayName( level.getQueryDisplay() );
            setDimensionName( dimensionName );
            setExpanded(level.isExpanded());
            setDepth(level.getDepth());
            setAll(level.isAll());
            setIsRecursive(level.isRecursive());
            setRecursiveLevelNumber(level.getRecursiveLevelNumber());
            showingSummary = isShowingSummary;
            setCanReBucket( canReBucket );
            setType( TypeUtil.getSuperType(  level.getType() ) );
            if (level.isMeasuresLevel()) {
                // getMeasures() returns the model's own list, not a copy.
                setMembers( getMeasures() );
                setMeasuresLevel(true);
            }
            catName = DefaultCategorizerWithDiscriminator.sanitizeCategorizerWithDiscriminatorName(catName);
            setCategorizerName(catName);
            setSortStatus(level.getSortStatus());

        }

        /**
         * Placeholder level with fixed names, depth 0 and summary off. The type is the super type
         * of java.lang.String. uniqueName, members and categorizerName stay null.
         */
        protected CrosstabLevel() {
            super();
            setName( "NULL Level" );
            setDisplayName("");
            setDimensionName( "NULL Dimension" );
            setExpanded(false);
            setDepth(0);
            setAll(false);
            showingSummary = false;
            setType(TypeUtil.getSuperType(  "java.lang.String" ));
        }

        public String getUniqueName() {
            return uniqueName;
        }

        public void setUniqueName(String uniqueName) {
            this.uniqueName = uniqueName;
        }

        public String getDimensionName() {
            return dimensionName;
        }

        public void setDimensionName(String dimensionName) {
            this.dimensionName = dimensionName;
        }

        public void setMembers(List<CrosstabMeasure> members) {
            this.members = members;
        }

        public List<CrosstabMeasure> getMembers() {
            return members;
        }

        public void setDepth(int depth) {
            this.depth = depth;
        }

        public int getDepth() {
            return depth;
        }

        public void setAll(boolean all) {
            this.all = all;
        }

        public boolean isAll() {
            return all;
        }

        /**
         * The parameter is named nextLevelExpanded but is stored in levelExpanded; this flag is
         * separate from expanded.
         */
        public void setLevelExpanded(boolean nextLevelExpanded) {
            levelExpanded = nextLevelExpanded;
        }

        public boolean isLevelExpanded() {
            return levelExpanded;
        }

        //similar to isLevelExpanded above.
        public void setLevelExpandable(boolean nextLevelExpandable) {
            this.levelExpandable = nextLevelExpandable;
        }

        public boolean isLevelExpandable() {
            return levelExpandable;
        }

        public void setExpanded(boolean expanded) {
            this.expanded = expanded;
        }

        public boolean isExpanded() {
            return expanded;
        }

        public void setFiltered(boolean filtered) {
            this.filtered = filtered;
        }

        public boolean isFiltered() {
            return filtered;
        }


        public boolean isRecursive() {
            return isRecursive;
        }

        public void setIsRecursive(boolean b) {
            isRecursive = b;
        }

        public int getRecursiveLevelNumber() {
            return recursiveLevelNumber;
        }

        public void setRecursiveLevelNumber(int i) {
            recursiveLevelNumber = i;
        }

        public void setMeasuresLevel(boolean measuresLevel) {
            this.measuresLevel = measuresLevel;
        }

        public boolean isMeasuresLevel() {
            return measuresLevel;
        }
    }

    /**
     * A placeholder for a CrosstabLevel that abstracts the hierarchical nature of a crosstab.
     */
    public class CrosstabDimension extends CrosstabGroup {
        /**
         * Starts as a copy of the query dimension's level list, so later changes to that list do
         * not show here. setLevels stores the given list without copying it.
         */
        private List<AdhocQueryLevel> levels;

        public CrosstabDimension(AdhocQueryDimension dim) {
            // The query dimension is passed to the group constructor with canReBucket false.
            super(dim, false);
            levels = new ArrayList<AdhocQueryLevel>(dim.getLevels());
            AdhocDimension adhocDim = dim.getDimension();
            // Sets the enclosing model's flag. No code in this class sets it back to false, so one
            // parent/child dimension keeps the flag true.
            if (adhocDim.isParentChildHierarchy()) {
                hasParentChildDimension = true;
            }

        }

        public void setLevels(List<AdhocQueryLevel> levels) {
            this.levels = levels;
        }

        public List<AdhocQueryLevel> getLevels() {
            return levels;
        }
    }


    // query / config stuff

    private String queryStatus;

    /**
     * This same list becomes the members of every measures-level CrosstabLevel built by this
     * model.
     */
    private List<CrosstabMeasure> measures = new ArrayList<CrosstabMeasure>();
    /**
     * Set to true if there is a parent/child dimension present in this crosstab.
     */
    private boolean hasParentChildDimension = false;

    private List<CrosstabDimension> rowDimensions = new ArrayList<CrosstabDimension>();
    private List<CrosstabDimension> columnDimensions = new ArrayList<CrosstabDimension>();
    /**
     * Kept as a string, defaulting to "false".
     */
    private String hideEmptyRows = "false";

    /**
     * Working lists filled by addColumnLevel and addRowLevel; getColumnLevels and getRowLevels
     * return these lists themselves.
     */
    protected List<CrosstabGroup> columnGroups = new ArrayList<CrosstabGroup>();
    protected List<CrosstabGroup> rowGroups = new ArrayList<CrosstabGroup>();

    /**
     * -1 means there is no measure dimension (see getHasMeasures). Otherwise it is a position in
     * columnDimensions or rowDimensions, depending on measureDimensionInColumns.
     */
    int measureDimensionIndex = -1;
    int firstMeasureIndex = -1;
    boolean measureDimensionInColumns = false;

    /**
     * Raw map from a type name to a List of Categorizer objects, read by getCatMapForType.
     */
    private Map categorizerMap;
    private Map<String, AxisTransformation> axisTransforms;


    /**
     * @param queryStatus The queryStatus to set.
     */
    public void setQueryStatus(String queryStatus) {
        this.queryStatus = queryStatus;
    }

    /**
     * @return Returns the status.
     */
    public String getQueryStatus() {
        return queryStatus;
    }

    /**
     * @return Returns the measures.
     */
    public List<CrosstabMeasure> getMeasures() {
        return measures;
    }

    /**
     * @param m The measure to add.
     */
    public void addMeasure(CrosstabMeasure m) {
        measures.add(m);
    }


    @JsonProperty
    public boolean getHasParentChildDimension() {
        return hasParentChildDimension;
    }

    /**
     * @return Returns the columnDimensions.
     */
    public List<CrosstabDimension> getColumnDimensions() {
        return columnDimensions;
    }

    /**
     * @param columnDimensions The columnDimensions to set.
     */
    public void setColumnDimensions(List<CrosstabDimension> columnDimensions) {
        this.columnDimensions = columnDimensions;

    }

    /**
     * @return Returns the rowDimensions.
     */
    public List<CrosstabDimension> getRowDimensions() {
        return rowDimensions;
    }

    /**
     * @param rowDimensions The rowDimensions to set.
     */
    public void setRowDimensions(List<CrosstabDimension> rowDimensions) {
        this.rowDimensions = rowDimensions;
    }

    /**
     * @return Returns the hideEmptyRows.
     */
    public String getHideEmptyRows() {
        return hideEmptyRows;
    }

    /**
     * @param b The hideEmptyRows to set.
     */
    public void setHideEmptyRows(String b) {
        this.hideEmptyRows = b;
    }

    // view stuff
    // working list of groups

    public List<CrosstabGroup> getColumnLevels() {
        return columnGroups;
    }

    public void addColumnLevel(CrosstabLevel level) {
        columnGroups.add(level);
    }

    public List<CrosstabGroup> getRowLevels() {
        return rowGroups;
    }

    public void addRowLevel(CrosstabLevel group) {
        rowGroups.add(group);
    }

    /**
     * Returns index of the dimension holding the measures.
     *
     * @return measure dimension index.
     */
    public int getMeasureDimensionIndex() {
        return measureDimensionIndex;
    }

    public void setMeasureDimensionIndex(int measureDimensionIndex) {
        this.measureDimensionIndex = measureDimensionIndex;
    }


    @JsonProperty
    public int getFirstMeasureIndex() {
        return this.firstMeasureIndex;
    }

    /**
     * set the well known index that shows where in the table we get the first measure
     */
    public void setFirstMeasureIndex(int firstMeasureIndex) {
        this.firstMeasureIndex = firstMeasureIndex;
    }

    @JsonProperty
    public boolean getMeasureDimensionInColumns() {
        return measureDimensionInColumns;
    }

    public void setMeasureDimensionInColumns(boolean measureDimensionInColumns) {
        this.measureDimensionInColumns = measureDimensionInColumns;
    }

    /**
     * NullCrosstabLevel has a private constructor, so code outside this class gets instances only
     * through this method, bound to this model.
     */
    public NullCrosstabLevel newNullCrosstabLevel(){
        return new NullCrosstabLevel();
    }

    public class NullCrosstabLevel extends CrosstabLevel {

        private NullCrosstabLevel() {
            super();
        }
    }


    // crosstab can always be saved
    @Override
    public boolean getCanSave() {
        return true;
    }


    /**
     * @return Returns true when the crosstab groups have an entry for Measures.
     */
    public boolean getHasMeasures() {
        // The default index -1 gives false; 0 or above, such as 0 for the first dimension, gives
        // true.
        return getMeasureDimensionIndex() > -1;
    }

    /**
     * @return Returns the isOlapMode.
     */
    public boolean getIsOlapMode() {
        // True only when the view type is exactly "olap_crosstab" or "olap_ichart".
        return getViewType().equals("olap_crosstab") || getViewType().equals("olap_ichart");
    }


    @JsonProperty
    public boolean getHasConcreteColumnGroups() {
        // The size test comes first so get(0) is never called on an empty list. Only the first
        // entry is checked: a NullCrosstabGroup or NullCrosstabLevel there makes the result false.
        return (getColumnLevels().size() > 0)
                && !(getColumnLevels().get(0) instanceof NullCrosstabGroup)
                && !(getColumnLevels().get(0) instanceof NullCrosstabLevel);
    }

    @Override
    public List<String> getFieldsInUse() {
        final List<String> fieldsInUse = new ArrayList<String>();

        //If measures are in the columns, we need to add all measures names.
        int i = 0;
        for (CrosstabDimension dim : getColumnDimensions()) {
            for (AdhocQueryLevel level : dim.getLevels()) {
                // The test is repeated for each level of the measure dimension, so each of its
                // levels adds its member column names instead of its own unique name.
                if (getMeasureDimensionInColumns() && i == getMeasureDimensionIndex()) {
                    for (AdhocColumn column : level.getMembers()) {
                        fieldsInUse.add(column.getName());
                    }
                } else {
                    fieldsInUse.add(level.getUniqueName());
                }
            }
            i++;
        }

        //If measures are in the rows, we need to add all measures names.
        i = 0;
        for (CrosstabDimension dim : getRowDimensions()) {
            for (AdhocQueryLevel level : dim.getLevels()) {
                // Mirror of the column loop: the measure dimension counts here only when measures
                // are not in the columns.
                if (!getMeasureDimensionInColumns() && i == getMeasureDimensionIndex()) {
                    for (AdhocColumn column : level.getMembers()) {
                        fieldsInUse.add(column.getName());
                    }
                } else {
                    fieldsInUse.add(level.getUniqueName());
                }
            }
            i++;
        }

        //We add all filters.
        for (DynamicFilterObject filterObj : getExistingFilters()) {
            fieldsInUse.add(filterObj.getName());
        }

        // axisTransforms has no initial value and stays null until setAxisTransforms is called.
        if (getAxisTransforms() != null) {
            for (AxisTransformation xform : getAxisTransforms().values()) {
                // Each transform is passed to MultiTransform.visit with this visitor; only visited
                // TopOrBottomN transforms add their field names.
                MultiTransform.visit(xform, new MultiTransform.TransformationVisitor() {
                    public void visit(AxisTransformation xform) {
                        if ((xform instanceof TopOrBottomN)) {
                            TopOrBottomN sabm = (TopOrBottomN) xform;
                            fieldsInUse.addAll(sabm.getFieldNamesUsed());
                        }
                    }
                });
            }
        }

        return fieldsInUse;
    }


    public Map getCategorizerMap() {
        return categorizerMap;
    }


    public void setCategorizerMap(Map typeMap) {
        this.categorizerMap = typeMap;
    }


    /**
     * Builds a name-to-label map from the categorizers listed under the given type. The
     * LinkedHashMap keeps them in list order. If two categorizers share a name, the later label
     * replaces the earlier one but keeps its first position.
     */
    public Map getCatMapForType(String type) {
        List choices = (List) (getCategorizerMap().get(type));

        // skip data discriminators
        Map dateMap = new LinkedHashMap();
        for (Iterator iterator = choices.iterator(); iterator.hasNext(); ) {
            Categorizer cat = (Categorizer) iterator.next();
            // Data discriminators are left out of the returned choices.
            if (cat instanceof DataDiscriminator) continue;
            dateMap.put(cat.getName(), cat.getLabel());
        }
        return dateMap;
    }


    /**
     * Returns the row levels as a JSON string.
     *
     * @deprecated
     */
    @Deprecated
    public String getRowGroupsJSON() {
        // Serialized through the inherited toJSON.
        return toJSON(getRowLevels());

    }

    /**
     * Returns the column levels as a JSON string.
     *
     * @return JSON string
     * @deprecated
     */

    @Deprecated
    public String getColumnGroupsJSON() {
        // Serialized through the inherited toJSON.
        return toJSON(getColumnLevels());
    }


    /**
     * Returns data for the measures members.
     *
     * @return JSON string
     * @deprecated
     */
    @Deprecated
    public String getMeasuresJSON() {
        // Serializes the list returned by getMeasureMembers, which may be empty.
        return toJSON(getMeasureMembers());
    }

    /**
     * Picks the axis from measureDimensionInColumns, then the dimension at measureDimensionIndex.
     * It returns the members of the first level of that dimension whose member list is not empty,
     * and that list is the level's own list, not a copy. In every other case it returns an
     * immutable empty list.
     */
    public List<AdhocColumn> getMeasureMembers() {
        if (getMeasureDimensionIndex() >= 0) {
            final List<CrosstabDimension> measureDims = getMeasureDimensionInColumns() ? getColumnDimensions() : getRowDimensions();

            // Bounds check: index 2, for example, needs at least 3 dimensions on that axis.
            if (measureDims != null && measureDims.size() >= getMeasureDimensionIndex() + 1) {
                final CrosstabDimension mDim = measureDims.get(getMeasureDimensionIndex());
                for (AdhocQueryLevel level : mDim.getLevels()) {
                    List<AdhocColumn> measures = level.getMembers();
                    if (!CollectionUtils.isEmpty(measures)) {
                        return measures;
                    }
                }
            }
        }
        return Collections.emptyList();
    }

    /**
     * May return null; getFieldsInUse checks for that before reading it.
     */
    public Map<String, AxisTransformation> getAxisTransforms() {
        return axisTransforms;
    }

    public void setAxisTransforms(Map<String, AxisTransformation> axisTransforms) {
        this.axisTransforms = axisTransforms;
    }
}
