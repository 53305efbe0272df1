/*
 * Holds one grouping of an ad hoc report: the field it groups by, its name, data type, format
 * mask, label override, sort direction, categorizer name and a cap on members. Annotated getters
 * and setters map it to and from XML through EasyXML, and a shared, lazily built XStream instance
 * reads legacy categorizer XML, of which only the categorizer's name is kept. Name and label
 * getters fall back to the attached field when their own values are unset. Equality and hashing
 * use name, type, field name, categorizer name and maxMembers only, and copyTo passes state into
 * another group, including subclass instances.
 */
package com.brirenex.ji.adhoc;

import com.brirenex.commons.adhoc.AdhocField;
import com.brirenex.commons.adhoc.AdhocLevel;
import com.brirenex.commons.datarator.AbstractDataSet;
import com.brirenex.commons.dataset.expr.TypeUtil;
import com.brirenex.commons.dimengine.Categorizer;
import com.brirenex.commons.formula.FieldUser;
import com.brirenex.commons.xml.EasyXML;
import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.io.xml.JDomDriver;
import com.thoughtworks.xstream.security.NoTypePermission;
import com.thoughtworks.xstream.security.NullPermission;
import com.thoughtworks.xstream.security.PrimitiveTypePermission;

import java.io.Serializable;
import java.util.Collections;
import java.util.Map;
import java.util.Set;

@EasyXML.Unused(
        {
                "fieldDisplay",
                "fieldDisplayExpression",
                "showTableGrandTotalOnly"
        })
public class AdhocGroup implements Serializable, FieldUser {
	// Source of the display text and the fallback name; setField dereferences it, so it must be
	// non-null when set.
	private AdhocField field;
	private String name;
	private String lookupColumnName;
	private String type;
	private boolean ascending = true;
	private String labelOverride;
	private String mask;
	private String categorizerName;
	private boolean includeAll = true;
	// Only the value 2 has a meaning in this class: it makes the group descending, and every other
	// value makes it ascending.
	private int sortStatus;
	// Kept apart from field so a field name can exist without an attached AdhocField; setField
	// overwrites it with the field's name.
	private String fieldName;
	private String uniqueName;
	// Integer.MAX_VALUE stands for no cap and matches the XML default declared on the getter.
	private int maxMembers = Integer.MAX_VALUE;

	// Built once on first use and then shared by every instance.
	private static XStream xstream;

	public AdhocGroup() {
	}


	// Uses the field's own name as the group name, so f must be non-null.
	public AdhocGroup(final AdhocField f) {
		this(f, f.getName());
	}

	public AdhocGroup(final AdhocField f, final String name) {
		setField(f);
		setName(name);
		setType(f.getType());
		setMask(f.getMask());
	}

	@EasyXML.MapToAttribute
	public String getName() {
		// A stored name wins; otherwise the attached field's name is returned, and null only when
		// both are missing.
		return (name == null && field != null) ? field.getName() : name;
	}


	public void setName(final String name) {
		this.name = name;
	}

	public AdhocField getField() {
		return field;
	}

	public void setField(final AdhocField field) {
		this.field = field;
		this.fieldName = field.getName();
	}

	public String getLookupColumnName() {
		// Falls back to the stored name, not to getName(), so it is null when neither value was
		// set, even if a field is attached.
		return (lookupColumnName == null) ? name : lookupColumnName;
	}


	public void setLookupColumnName(final String lookupColumnName) {
		this.lookupColumnName = lookupColumnName;
	}

	@EasyXML.MapToAttribute
	@EasyXML.DefaultValue("true")
	public boolean isAscending() {
		return ascending;
	}


	public void setAscending(final boolean ascending) {
		this.ascending = ascending;
	}

	public String getLabel() {
		// The override "_null" yields an empty label. For example, override null gives the field's
		// display, "_null" gives "", and "Region" gives "Region".
		if (labelOverride == null) return getFieldDisplay();
		return labelOverride.equals("_null") ? "" : labelOverride;
	}

	/**
	 * Return the label expression for the query
	 */
	public String getLabelExpression(boolean acceptOverrides) {
		// Returns the override unchanged, including "_null", when overrides are accepted;
		// otherwise it reads the field's raw display, which needs a non-null field.
		if (acceptOverrides && labelOverride != null) {
			return labelOverride;
		}
		return getFieldDisplayExpression();
	}

	/**
	 * Return the label expression to be used inside the generated JRXML.
	 */
	public String getLabelExpressionForJRXML(boolean acceptOverrides) {
		// The flag passed is true only when the override is "_null" or blank.
		return AdhocUtils.getAsJRXMLTextFieldExpression(getLabelExpression(acceptOverrides), !hasLabel());
	}


	@EasyXML.MapToAttribute
	public String getLabelOverride() {
		return labelOverride;
	}


	public void setLabelOverride(final String label) {
		labelOverride = label;
	}

	public boolean hasLabel() {
		// With no override the group counts as labelled; "_null", "", or whitespace only counts as
		// unlabelled.
		return labelOverride == null ? true : (!labelOverride.equals("_null") && !labelOverride.trim().equals(""));
	}

	public boolean isNumeric() {
		return TypeUtil.isNumeric(getType());
	}

	public boolean isDate() {
		return TypeUtil.isDateType(getType()) || TypeUtil.isTimestampType(getType()) || TypeUtil.isTimeType(getType());
	}

	@EasyXML.MapToAttribute
	public String getType() {
		return type;
	}


	public void setType(final String type) {
		this.type = type;
	}

	@EasyXML.MapToAttribute
	public String getMask() {
		return mask;
	}


	public void setMask(final String mask) {
		this.mask = mask;
	}


	public Set getFieldNamesUsed() {
		// Prefers the stored field name and falls back to getName(), so the set holds exactly one
		// entry, possibly null.
		final String fieldName = getFieldName() == null ? getName() : getFieldName();
		return Collections.singleton(fieldName);
	}


	public String getFieldDisplayExpression() {
		return field.getRawDisplay();
	}

	public String getFieldDisplay() {
		return field.getDisplay();
	}


	// Denies every type first, then allows only null, primitives, String and its subtypes, and
	// classes in the dimengine package. It skips the Categorizer formatter field and writes
	// booleans and ints as attributes.
	private static XStream getXStream() {
        if ( xstream == null ) {
            XStream xs = new XStream(new JDomDriver());
            xs.addPermission(NoTypePermission.NONE);
	        xs.addPermission(NullPermission.NULL);
			xs.addPermission(PrimitiveTypePermission.PRIMITIVES);
			xs.allowTypeHierarchy(String.class);

			xs.allowTypesByWildcard(new String[] {
					"com.brirenex.commons.dimengine.*"
			});

            xs.omitField(Categorizer.class, "formatter");
            xs.useAttributeFor( boolean.class );
            xs.useAttributeFor( int.class );

            xstream = xs;
        }
        return xstream;
    }


	@EasyXML.MapToElement
	public String getCategorizerXML() {
		// Always null, so the categorizer is exposed only through its name; the XML form is
		// accepted on input by the setter.
		return null;
	}

	public void setCategorizerXML(final String categorizerXML) {
		if (categorizerXML != null) {
			// Parses the whole categorizer but keeps only its name; a null argument leaves the
			// current name untouched.
			final Categorizer categorizer = (Categorizer) getXStream().fromXML(categorizerXML);
			this.categorizerName = categorizer.getName();
		}
	}

	public void setCategorizerName(final String categorizerName) {
		this.categorizerName = categorizerName;
	}


	@EasyXML.MapToAttribute
	public String getCategorizerName() {
		return categorizerName;
	}


	public void setIncludeAll(final boolean includeAll) {
		this.includeAll = includeAll;
	}


	@EasyXML.MapToAttribute
	public boolean isIncludeAll() {
		return includeAll;
	}


	public boolean equals(final Object o) {
		if (!(o instanceof AdhocGroup)) return false;
		final AdhocGroup g = (AdhocGroup) o;
		// Requires name and field to be non-null on both groups. Categorizer name and type compare
		// null-safely, fields compare by name only, and max members must match.
		return maxMembers == g.maxMembers &&
				AbstractDataSet.equalsWithNull(categorizerName, g.categorizerName) &&
				name.equals(g.name) &&
				AbstractDataSet.equalsWithNull(type, g.type) &&
				field.getName().equals(g.field.getName());
	}


	// Uses the same members as equals, with field compared by its name, and null members adding 0,
	// so equal groups hash alike.
	public int hashCode() {
		int result;
		result = (name != null ? name.hashCode() : 0);
		result = 31 * result + (type != null ? type.hashCode() : 0);
		result = 31 * result + (field != null ? field.getName().hashCode() : 0);
		result = 31 * result + (categorizerName != null ? categorizerName.hashCode() : 0);
		result = 31 * result + maxMembers;
		return result;
	}


	@EasyXML.MapToAttribute
	public String getUniqueName() {
		return uniqueName;
	}


	public void setUniqueName(final String uniqueName) {
		this.uniqueName = uniqueName;
	}

	@EasyXML.MapToAttribute
    public int getSortStatus() {
        return sortStatus;
    }

    // Sets ascending as a side effect, while a later setAscending does not change sortStatus. For
    // example, setSortStatus(2) makes isAscending() false, and setSortStatus(1) makes it true.
    public void setSortStatus(final int sortStatus) {
    	this.sortStatus = sortStatus;
        // sort status 2 means descending
        setAscending(sortStatus != 2);
    }


	// This class keeps no per-level sorting, so it reports false and ignores the arguments.
	public boolean setLevelSortingMap(final String levelName, final int sortingStatus) {
    	return false;
    }

	public AdhocLevel getLastVisibleLevel() {
    	return null;
    }


	public boolean containsLevelSorting() {
    	return false;
    }


    // Mutates and returns the caller's map; an entry already stored under the same group name is
    // overwritten.
    public Map<String, Integer> setupSortingMap(final Map<String, Integer> sortingMap) {
        // Add to the current sorting map the group name regardless if the group is assigned a sort status.
        sortingMap.put(getName(), getSortStatus());
        return sortingMap;
    }


    public Object clone() {
        // Builds a plain AdhocGroup, so a subclass keeps its own type only by overriding this
        // method.
        return copyTo(new AdhocGroup());
    }


    public AdhocGroup copyTo(final AdhocGroup clone) {
        // Copies getName(), so a name inherited from the field becomes an explicit name on the
        // copy.
        clone.setName(getName());
        // setFieldName runs before setField, so when a field is present its name replaces the
        // copied fieldName.
        if (getFieldName()!=null) {
            clone.setFieldName(getFieldName());
        }
        if (getField()!=null) {
            // The field is cloned, so the copy does not share the AdhocField instance.
            clone.setField((AdhocField) getField().clone());
        }
        clone.setLabelOverride(getLabelOverride());
        clone.setType(getType());
        clone.setMask(getMask());
        clone.setCategorizerName(getCategorizerName());
        clone.setIncludeAll(isIncludeAll());
        // Sort direction is not copied directly; the copy rederives ascending from the sort
        // status.
        clone.setSortStatus(getSortStatus());
        clone.setMaxMembers(maxMembers);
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
