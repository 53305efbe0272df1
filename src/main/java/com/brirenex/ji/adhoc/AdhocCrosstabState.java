/*
 * Holds the crosstab layout of an ad hoc view as three ordered lists: column groups, row groups
 * and measures, each entry wrapping a field found by name through findField. Insert methods build
 * a group with the factory's default categorizer for its field type, or a measure with its
 * column's default aggregate function. Several add, move and remove methods end by calling
 * calculatePageDimensions. setFieldManager and updateView rebind existing entries to fresh field
 * metadata, while setUniqueNames, fieldIsInUseInXT, getFieldUsers and the delete methods scan the
 * lists in the order columns, rows, measures.
 */
package com.brirenex.ji.adhoc;

import com.brirenex.commons.adhoc.AdhocField;
import com.brirenex.commons.adhoc.AdhocMetadata;
import com.brirenex.commons.adhoc.AdhocTreeFieldSet;
import com.brirenex.commons.dimengine.CategorizerFactory;
import com.brirenex.commons.formula.BaseField;
import com.brirenex.commons.formula.FieldUser;
import com.brirenex.commons.xml.EasyXML;
import com.brirenex.jasperserver.api.metadata.common.domain.ReferenceDescriptor;
import com.brirenex.ji.adhoc.strategy.AdhocDataStrategy;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class AdhocCrosstabState extends AdhocState {
    /**
     * These key names are instance fields, not static, so each state object carries its own copy.
     */
    public final String MAX_DISPLAY_ROWS = "maxDisplayRows";
    public final String MAX_DISPLAY_COLUMNS = "maxDisplayColumns";
    public final String MAX_ROW_CHOICES = "maxRowChoices";

    /**
     * Raw lists: the casts below require column and row groups to hold AdhocCrosstabGroup and
     * measures to hold AdhocColumn; the last group in each list is the innermost one.
     */
    protected List columnGroups;
    protected List rowGroups;
    protected List measures;

    /**
     * Starting with empty lists lets the insert and add methods work at once; the setters can
     * later replace them with any list.
     */
    public AdhocCrosstabState(){
        this.mode = "crosstab";
        this.rowGroups = new ArrayList();
        this.columnGroups = new ArrayList();
        this.measures = new ArrayList();
    }

    @EasyXML.MapToElement
    public List getColumnGroups(){
        return columnGroups;
    }

    public void setColumnGroups(List columnGroups){
        this.columnGroups = columnGroups;
    }

    public void insertColumnGroup(String name, int position, CategorizerFactory catFact){
        AdhocField f = findField(name);
        if (f != null){
            // On an empty list any requested position becomes 0, so the first group always lands;
            // e.g. position 3 on an empty list inserts at 0. On a non-empty list a position
            // outside 0..size makes List.add throw IndexOutOfBoundsException. An unknown name
            // inserts nothing.
            if (columnGroups.size() == 0) {
	  	         position = 0;
	        }
            AdhocCrosstabGroup g = new AdhocCrosstabGroup(f);
            g.setCategorizer(catFact.getDefaultCategorizer(g.getFieldType()));
            // Unlike addColumnGroup, inserting does not call calculatePageDimensions.
            columnGroups.add(position, g);
        }
    }

    public void addColumnGroup(AdhocCrosstabGroup group){
        columnGroups.add(group);
        calculatePageDimensions();
    }

    /**
     * c2 indexes the list after removal: for [A, B, C], moving 0 to 2 removes A to give [B, C],
     * then inserts at 2 to give [B, C, A].
     */
    public void moveColumnGroup(int c1, int c2){
        Object o1 = columnGroups.remove(c1);
        columnGroups.add(c2, o1);
        calculatePageDimensions();
    }

    public void removeColumnGroup(int c){
        columnGroups.remove(c);
        calculatePageDimensions();
    }

    /**
     * Removes the last element; on an empty list remove(-1) throws IndexOutOfBoundsException. Page
     * dimensions are not recalculated here.
     */
    public void removeInnermostColumnGroup() {
        columnGroups.remove(columnGroups.size() - 1);
    }

    @EasyXML.MapToElement
     public List getRowGroups(){
        return rowGroups;
    }

    public void setRowGroups(List rowGroups){
        this.rowGroups = rowGroups;
    }

    public void insertRowGroup(String name, int position, CategorizerFactory catFact){
        AdhocField f = findField(name);
        if (f != null){
             // Same rule as insertColumnGroup: on an empty list any requested position becomes 0.
             if (rowGroups.size() == 0) {
  	             position = 0;
  	         }
            AdhocCrosstabGroup g = new AdhocCrosstabGroup(f);
            g.setCategorizer(catFact.getDefaultCategorizer(g.getFieldType()));
            rowGroups.add(position, g);
        }
    }

    public void addRowGroup(AdhocCrosstabGroup group){
        rowGroups.add(group);
        calculatePageDimensions();
    }

    public void moveRowGroup(int c1, int c2){
        Object o1 = rowGroups.remove(c1);
        rowGroups.add(c2, o1);
        calculatePageDimensions();
    }

    /**
     * Removes the last element; on an empty list this throws IndexOutOfBoundsException, and page
     * dimensions are not recalculated.
     */
    public void removeInnermostRowGroup() {
        rowGroups.remove(rowGroups.size() - 1);
    }

    public void removeRowGroup(int c){
        rowGroups.remove(c);
        calculatePageDimensions();
    }

    @EasyXML.MapToElement
    public List getMeasures(){
        return measures;
    }

    /**
     * Returns null for an index at or past the end; a negative index still reaches List.get and
     * throws.
     */
    public AdhocColumn getMeasure(int index){
        if (index >= measures.size()) return null;
        return (AdhocColumn)measures.get(index);
    }

    public void setMeasures(List measures){
        this.measures = measures;
    }

    /**
     * Unlike the group inserts, there is no clamp for an empty list, so position must lie within
     * 0..size or List.add throws.
     */
    public void insertMeasure(String name, int position){
        AdhocField f = findField(name);
        if (f != null){
            AdhocColumn c = new AdhocColumn(f);
            c.setMeasure(true);
            c.setFunction(c.getDefaultAggregateFunction());
            measures.add(position, c);
        }

    }

    /**
     * Passing the current size as the position appends the measure at the end.
     */
    public void insertMeasureAsLast(String name){
    	insertMeasure(name, measures.size());
    }

    /**
     * Unlike removeMeasure and moveMeasure, adding does not recalculate page dimensions.
     */
    public void addMeasure(AdhocColumn column){
        measures.add(column);
    }

    public void removeMeasure(int c){
        measures.remove(c);
        calculatePageDimensions();
    }

    public void moveMeasure(int c1, int c2){
        Object o1 = measures.remove(c1);
        measures.add(c2, o1);
        calculatePageDimensions();
    }

    /**
     * An index at or past the end is ignored without error.
     */
    public void setMeasureMask(int index, String mask){
        if (index >= measures.size()) return;
        getMeasure(index).setFunctionMask(mask);
    }

  public void setMeasureSummaryFunction(int index, String function){
        if (index >= measures.size()) return;
        getMeasure(index).setFunction(function);
    }

    public boolean showsChart() {
        return false;
    }

    public boolean printsChart() {
        return false;
    }

    public List getAvailableFields() {
            return getFieldList();
    }

    public AdhocTreeFieldSet getTreeFields(){
        return getTreeFieldSet();
    }

    /**
     * After the base class takes the new metadata, every entry is looked up again by name.
     * Measures get the new field object itself, while groups only refresh their label and label
     * expression; entries whose name no longer resolves keep their old data.
     */
    public void setFieldManager(AdhocMetadata fieldManager){
        super.setFieldManager(fieldManager);

        for (Object o : measures) {
            AdhocColumn m = (AdhocColumn) o;
            AdhocField f = findField(m.getName());
            if (f != null){
                m.setField(f);
            }
        }

        for (Object o : rowGroups) {
             AdhocCrosstabGroup rg = (AdhocCrosstabGroup) o;
             AdhocField f = findField(rg.getName());
             if (f != null){
                 rg.setLabel(f.getDisplay());
				          rg.setLabelExpression(f.getRawDisplay());
             }
        }

         Iterator cgi = columnGroups.iterator();
        while (cgi.hasNext()){
            AdhocCrosstabGroup cg = (AdhocCrosstabGroup) cgi.next();
            AdhocField f = findField(cg.getName());
            if (f != null) {
                cg.setLabel(f.getDisplay());
                cg.setLabelExpression(f.getRawDisplay());
            }
        }

    }

    /**
     * The first entry with a name keeps it; a later clash gets a suffix naming its list and index.
     * E.g. column groups [region, region] become region and region_c1, a row group region at index
     * 0 becomes region_r0, and a measure region at index 2 becomes region_m2. A suffixed name is
     * added to the set but is not itself checked again.
     */
    public void setUniqueNames(){
        Set nameSet = new HashSet();
        for (int i=0; i < getColumnGroups().size(); i++) {
            AdhocCrosstabGroup group = (AdhocCrosstabGroup) getColumnGroups().get(i);
            String name = group.getName();
            if (nameSet.contains(name)) name = name + "_c" + i;
            group.setUniqueName(name);
            nameSet.add(name);
        }
        for (int i=0; i < getRowGroups().size(); i++) {
            AdhocCrosstabGroup group = (AdhocCrosstabGroup) getRowGroups().get(i);
            String name = group.getName();
            if (nameSet.contains(name)) name = name + "_r" + i;
            group.setUniqueName(name);
            nameSet.add(name);
        }
        for (int i=0; i < getMeasures().size(); i++) {
            AdhocColumn measure = (AdhocColumn) getMeasures().get(i);
            String name = measure.getName();
            if (nameSet.contains(name)) name = name + "_m" + i;
            measure.setUniqueName(name);
            nameSet.add(name);
        }
    }

    /**
     * For each affected name, matching entries are replaced in place by new objects built from the
     * refreshed field. Measures match on getName and groups on getFieldName.
     */
    protected void updateView(BaseField updatedField, List affectedFieldNames){
        Iterator iter = affectedFieldNames.iterator();
        while (iter.hasNext()){
            String fieldName = (String) iter.next();
            AdhocField f = findField(fieldName);

            if (measures != null) {
                for (int i=0; i<measures.size(); i++) {
                    AdhocColumn c = (AdhocColumn) measures.get(i);
                    if (c.getName().equals(fieldName)) {
                        AdhocColumn nc = new AdhocColumn(f);
                        nc.setMeasure(true);
                        // List.set returns the replaced column, so its aggregate function can be
                        // copied onto the new one.
                        AdhocColumn oc = (AdhocColumn)measures.set(i, nc);
                        nc.setFunction(oc.getFunction());
                    }
                }
            }

            if (columnGroups != null) {
                for (int i=0; i < columnGroups.size(); i++) {
                    AdhocCrosstabGroup c = (AdhocCrosstabGroup) columnGroups.get(i);
                    if (c.getFieldName().equals(fieldName)) {
                        AdhocCrosstabGroup ng = new AdhocCrosstabGroup(f);
                        // The old group's categorizer is carried over so the grouping does not
                        // fall back to a default.
                        AdhocCrosstabGroup og = (AdhocCrosstabGroup)columnGroups.set(i, ng);
				                    ng.setCategorizer(og.getCategorizer());
                    }
                }
            }

            if (rowGroups != null) {
                for (int i=0; i < rowGroups.size(); i++) {
                    AdhocCrosstabGroup c = (AdhocCrosstabGroup) rowGroups.get(i);
                       if (c.getFieldName().equals(fieldName)) {
						                    AdhocCrosstabGroup ng = new AdhocCrosstabGroup(f);
                        AdhocCrosstabGroup og = (AdhocCrosstabGroup)rowGroups.set(i, ng);
						                   ng.setCategorizer(og.getCategorizer());
                    }
                }
            }
        }
    }

    /**
     * Each call builds a new map object whose lookups are computed on the fly, not stored.
     */
    public Map getInUse() {
		return new InUseInXTFakeMap();
	}

    /**
     * Only get is overridden: a field counts as in use when the inherited map says so or when any
     * crosstab list holds it.
     */
    protected class InUseInXTFakeMap extends InUseFakeMap {
		public Object get(Object key) {
			boolean b = ((Boolean) super.get(key)).booleanValue();
			return b || fieldIsInUseInXT((String) key) ? Boolean.TRUE : Boolean.FALSE;
		}
	}

    /**
     * Compares by getName across column groups, then row groups, then measures, returning on the
     * first match.
     */
    protected boolean fieldIsInUseInXT(String name) {
        for (int i = 0; i < getColumnGroups().size(); i++) {
            AdhocCrosstabGroup group = (AdhocCrosstabGroup) getColumnGroups().get(i);
            if (group.getName().equals(name)) return true;
        }
        for (int i = 0; i < getRowGroups().size(); i++) {
            AdhocCrosstabGroup group = (AdhocCrosstabGroup) getRowGroups().get(i);
            if (group.getName().equals(name)) return true;
        }
        for (int i = 0; i < getMeasures().size(); i++) {
            AdhocColumn measure = (AdhocColumn) getMeasures().get(i);
            if (measure.getName().equals(name)) return true;
        }
        return false;
    }


    /**
     * Adds every group and measure to the set from the base class; equal objects appear once, as
     * the Set type requires.
     */
    public Set getFieldUsers() {
        Set users = super.getFieldUsers();
        users.addAll(getColumnGroups());
        users.addAll(getRowGroups());
        users.addAll(getMeasures());
        return users;
    }


   protected void deleteFieldUser(FieldUser u) {
        // List.remove(Object) removes the first equal element, and the short-circuit || stops at
        // the first list that held u, so an object in several lists leaves only the first.
        boolean removed = columnGroups.remove(u) || rowGroups.remove(u) || measures.remove(u);
	}

   /**
    * As deleteFieldUser, the reference is removed only from the first list that holds it.
    */
   public void deleteReference(ReferenceDescriptor r) {
        boolean removed = columnGroups.remove(r) || rowGroups.remove(r) || measures.remove(r);
	}

   /**
    * The classic crosstab keeps no filters of its own: the filters live in its data strategy.
    */
   public void applyFilters() {
   }

   /**
    * The classic crosstab's groups are plain lists, with no axes or levels for the strategy to
    * normalize.
    */
   public void normalizeState(AdhocDataStrategy dataStrategy) {
   }
}
