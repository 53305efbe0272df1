/*
 * Holds one grouping of an ad hoc report over a field: its name, type, mask, label override, sort
 * status, member cap, depth and a set of source descriptors. The field-based constructors take the
 * name, type and mask from the AdhocField and build one source descriptor, which checkSources can
 * later validate or replace. Name and label getters fall back to the field when no own value or
 * override is set. equals and hashCode compare the same six properties, and copyTo builds a copy
 * with the field cloned and each source descriptor rebuilt.
 */
package com.brirenex.ji.adhoc;

import com.google.common.collect.ImmutableSet;
import com.brirenex.commons.adhoc.AdhocField;
import com.brirenex.commons.adhoc.AdhocLevel;
import com.brirenex.commons.dataset.expr.TypeUtil;
import com.brirenex.commons.formula.FieldReference;
import com.brirenex.commons.formula.FieldUser;
import com.brirenex.commons.util.SrcUtils;
import com.brirenex.commons.xml.EasyXML;
import com.brirenex.jasperserver.api.metadata.common.domain.ReferenceDescriptor;
import com.brirenex.jasperserver.api.metadata.common.domain.SourceDescriptor;
import com.brirenex.jasperserver.api.metadata.common.domain.util.SrcSets;

import java.io.Serializable;
import java.util.Collections;
import java.util.Map;
import java.util.Set;

@EasyXML.Unused({"fieldDisplay","fieldDisplayExpression", "showTableGrandTotalOnly"})
public class AdhocGroup implements Serializable, FieldUser, FieldReference, ReferenceDescriptor {
    private AdhocField field;
    private String fieldName;
    private String name;
    private String lookupColumnName;
    private String type;
    private String labelOverride;
    private String mask;
    private String categorizerName;
    private String uniqueName;
    // Defaults to true, and setSortStatus recomputes it each time it is called.
    private boolean ascending = true;
    private boolean includeAll = true;
    private int sortStatus;
    // Integer.MAX_VALUE matches the XML default declared on getMaxMembers, so a new group carries
    // the default value.
    private int maxMembers = Integer.MAX_VALUE;
    // Starts as an empty immutable set; sources is only ever assigned from ImmutableSet factories,
    // so getSources does not return null.
    private ImmutableSet<SourceDescriptor> sources = ImmutableSet.of();
    private int depth = 0;

    public AdhocGroup() {
    }

    public AdhocGroup(AdhocField field) {
        // The field must be non-null, since its name is read before anything else; the group name
        // becomes the field name.
        this(field, field.getName());
    }

    // Type and mask are read from the field once and stored in this group's own fields, so they
    // can later be set independently of the field.
    public AdhocGroup(AdhocField field, String name) {
        this();
        setField(field);
        setName(name);
        setType(field.getType());
        setMask(field.getMask());
        setSources(field);
    }

    private void setSources(AdhocField field) {
        // If any of the field's sources are unresolved, the group's descriptor is built with
        // SourceDescriptor.of; otherwise ofResolved is used. This carries the field's resolution
        // state over to the group, and the field kind is mapped through its string form with
        // valueOfOrAny.
        SourceDescriptor source = SrcSets.hasUnresolved(field.getSources()) ?
                SourceDescriptor.of(field.getName(), field.getType(), SourceDescriptor.Kind.valueOfOrAny(field.getKind().toString())) :
                SourceDescriptor.ofResolved(field.getName(), field.getType(), SourceDescriptor.Kind.valueOfOrAny(field.getKind().toString()));
        this.sources = ImmutableSet.of(source);
    }

    @Override
    @EasyXML.MapToAttribute
    public String getName() {
        // Falls back to the field name only when no own name is set; with both name and field
        // null, it returns null.
        return name == null && field != null ? field.getName() : name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public AdhocField getField() {
        return field;
    }

    public void setField(AdhocField field) {
        this.field = field;
        // Also overwrites fieldName, so a value given earlier to setFieldName is replaced by the
        // new field's name; a null field throws here.
        this.fieldName = field.getName();
    }

    public String getLookupColumnName() {
        // Falls back to the raw name field, not getName(), so with name null and a field set, this
        // returns null rather than the field's name.
        return lookupColumnName == null ? name : lookupColumnName;
    }

    public void setLookupColumnName(String lookupColumnName) {
        this.lookupColumnName = lookupColumnName;
    }

    @EasyXML.MapToAttribute
    @EasyXML.DefaultValue("true")
    @Deprecated
    public boolean isAscending() {
        return ascending;
    }

    public void setAscending(boolean ascending) {
        this.ascending = ascending;
    }

    // A null override uses the field's display text, "_null" yields an empty label, and any other
    // override is returned as is.
    public String getLabel() {
        if (labelOverride == null)
            return getFieldDisplay();
        else
            return labelOverride.equals("_null") ? "" : labelOverride;
    }

    // When overrides are accepted, any non-null override, including "_null", is returned verbatim;
    // otherwise the field's raw display expression is used.
    public String getLabelExpression(boolean acceptOverrides) {
        if (acceptOverrides && labelOverride != null)
            return labelOverride;
        else
            return getFieldDisplayExpression();
    }

    public String getLabelExpressionForJRXML(boolean acceptOverrides) {
        // The second argument is true exactly when hasLabel is false, that is when the override is
        // "_null" or blank.
        return AdhocUtils.getAsJRXMLTextFieldExpression(getLabelExpression(acceptOverrides), !hasLabel());
    }

    @EasyXML.MapToAttribute
    public String getLabelOverride() {
        return labelOverride;
    }

    public void setLabelOverride(String label) {
        this.labelOverride = label;
    }

    public boolean hasLabel() {
        // True when there is no override, or when the override is neither "_null" nor blank; for
        // example, "Region" gives true and "  " gives false.
        return labelOverride == null || !(labelOverride.equals("_null") || labelOverride.trim().equals(""));
    }

    public boolean isNumeric() {
        return TypeUtil.isNumeric(getType());
    }

    public boolean isDate() {
        // Date, timestamp and time types all count as dates.
        return TypeUtil.isDateType(getType()) || TypeUtil.isTimestampType(getType()) || TypeUtil.isTimeType(getType());
    }

    @EasyXML.MapToAttribute
    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    @EasyXML.MapToAttribute
    public String getMask() {
        return mask;
    }

    public void setMask(String mask) {
        this.mask = mask;
    }

    @Override
    @Deprecated
    public Set getFieldNamesUsed() {
        // The explicit field name is preferred, and the group name is used only when it is null.
        String fieldName = getFieldName() == null ? getName() : getFieldName();
        return Collections.singleton(fieldName);
    }

    @Override
    public void checkSources() {
        // The id uses the same field-name-then-name rule as getFieldNamesUsed. The kind is ANY
        // when no field is attached, and the result of checkFirstOrCreate replaces the current
        // sources.
        String sourceId = getFieldName() == null ? getName() : getFieldName();
        SourceDescriptor.Kind kind = getField() != null ? SourceDescriptor.Kind.valueOfOrAny(getField().getKind().toString()) : SourceDescriptor.Kind.ANY;
        this.sources = SrcUtils.checkFirstOrCreate(sourceId, getType(), kind, this.sources);
    }

    @Override
    public void setSources(Set<SourceDescriptor> sources) {
        this.sources = ImmutableSet.copyOf(sources);
    }

    @Override
    public ImmutableSet<SourceDescriptor> getSources() {
        return sources;
    }

    public String getFieldDisplayExpression() {
        // Requires a field; with none set, this throws.
        return field.getRawDisplay();
    }

    public String getFieldDisplay() {
        return field.getDisplay();
    }

    public void setCategorizerName(String categorizerName) {
        this.categorizerName = categorizerName;
    }

    @EasyXML.MapToAttribute
    public String getCategorizerName() {
        return categorizerName;
    }

    public void setIncludeAll(boolean includeAll) {
        this.includeAll = includeAll;
    }

    @EasyXML.MapToAttribute
    public boolean isIncludeAll() {
        return includeAll;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("\nAdhocGroup{");
        sb.append("field=").append(field);
        sb.append(", fieldName='").append(fieldName).append('\'');
        sb.append(", name='").append(name).append('\'');
        sb.append(", lookupColumnName='").append(lookupColumnName).append('\'');
        sb.append(", type='").append(type).append('\'');
        sb.append(", labelOverride='").append(labelOverride).append('\'');
        sb.append(", mask='").append(mask).append('\'');
        sb.append(", categorizerName='").append(categorizerName).append('\'');
        sb.append(", uniqueName='").append(uniqueName).append('\'');
        sb.append(", ascending=").append(ascending).append('\'');
        sb.append(", includeAll=").append(includeAll).append('\'');
        sb.append(", sortStatus=").append(sortStatus).append('\'');
        sb.append(", maxMembers=").append(maxMembers).append('\'');
        sb.append(", depth=").append(depth);
        sb.append('}');
        return sb.toString();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof AdhocGroup)) return false;

        AdhocGroup that = (AdhocGroup) o;

        if (getMaxMembers() != that.getMaxMembers()) return false;
        if (getDepth() != that.getDepth()) return false;
        // fieldName and name must be non-null on this side or this throws. Ascending, label, mask,
        // lookup name and sources are not compared.
        if (!getFieldName().equals(that.getFieldName())) return false;
        if (!getName().equals(that.getName())) return false;
        if (getType() != null ? !getType().equals(that.getType()) : that.getType() != null) return false;
        return getCategorizerName() != null ? getCategorizerName().equals(that.getCategorizerName()) : that.getCategorizerName() == null;

    }

    @Override
    public int hashCode() {
        // Uses exactly the properties equals compares, so equal groups hash alike; null fieldName
        // or name throws here as well.
        int result = getFieldName().hashCode();
        result = 31 * result + getName().hashCode();
        result = 31 * result + (getType() != null ? getType().hashCode() : 0);
        result = 31 * result + (getCategorizerName() != null ? getCategorizerName().hashCode() : 0);
        result = 31 * result + getMaxMembers();
        result = 31 * result + getDepth();
        return result;
    }

    @EasyXML.MapToAttribute
    public String getUniqueName() {
        return uniqueName;
    }

    public void setUniqueName(String uniqueName) {
        this.uniqueName = uniqueName;
    }

    @EasyXML.MapToAttribute
    public int getSortStatus() {
        return sortStatus;
    }

    // Any status other than 2 sets ascending to true; for example, 1 gives ascending and 2 gives
    // descending.
    public void setSortStatus(int sortStatus) {
        this.sortStatus = sortStatus;
        // status 2 means descending order
        setAscending(sortStatus != 2);
    }

    // A plain group has no levels, so these three methods always report no level sorting and no
    // visible level.
    public boolean setLevelSortingMap(String levelName, int sortingStatus) {
        return false;
    }

    public AdhocLevel getLastVisibleLevel() {
        return null;
    }

    public boolean containsLevelSorting() {
        return false;
    }

    public Map<String, Integer> setupSortingMap(Map<String, Integer> sortingMap) {
        // Mutates and returns the caller's map; an existing entry under the same group name is
        // replaced.
        sortingMap.put(getName(), getSortStatus());
        return sortingMap;
    }

    @EasyXML.MapToNone
    public int getDepth() {
        return depth;
    }

    public void setDepth(int depth) {
        this.depth = depth;
    }

    @Override
    public Object clone() {
        // Delegates to copyTo on a fresh group, so clone and copyTo always produce the same state.
        return copyTo(new AdhocGroup());
    }

    public AdhocGroup copyTo(AdhocGroup clone) {
        // getName is used, so a null name is stored in the copy as the field's name.
        clone.setName(getName());
        if (getFieldName() != null)
            clone.setFieldName(getFieldName());
        if (getField() != null)
            clone.setField((AdhocField) getField().clone());
        clone.setLabelOverride(getLabelOverride());
        clone.setType(getType());
        clone.setMask(getMask());
        clone.setCategorizerName(getCategorizerName());
        clone.setIncludeAll(isIncludeAll());
        // setSortStatus also derives ascending from the status, so an ascending value set
        // separately through setAscending is not carried over.
        clone.setSortStatus(getSortStatus());
        clone.setMaxMembers(maxMembers);
        clone.setDepth(getDepth());
        if (this.sources != null) {
            ImmutableSet.Builder<SourceDescriptor> sources = ImmutableSet.<SourceDescriptor>builder();
            // Each descriptor is rebuilt with SourceDescriptor.of, so the copy gets its own
            // descriptor objects.
            for (SourceDescriptor source : this.sources) {
                sources.add(SourceDescriptor.of(source));
            }
            clone.setSources(sources.build());
        }
        return clone;
    }

    @EasyXML.MapToAttribute
    @EasyXML.DefaultIntValue(Integer.MAX_VALUE)
    public int getMaxMembers() {
        return maxMembers;
    }

    public void setMaxMembers(int maxMembers) {
        this.maxMembers = maxMembers;
    }

    @EasyXML.MapToAttribute
    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }
}
