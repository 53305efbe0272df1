/*
 * Describes one crosstab grouping by field: its name, group type, field name and field type,
 * display label and label expression, plus a Categorizer. The categorizer is held in two forms.
 * One is the XML string, which is what gets marshalled. The other is a parsed object, cached on
 * first request. Parsing and writing go through one XStream instance shared by every group. A
 * group can be built from a column, a field or another group, and the copy path keeps the XML in
 * step with any parsed object.
 */
package com.brirenex.ji.adhoc;

import com.brirenex.commons.adhoc.AdhocField;
import com.brirenex.commons.datarator.AbstractDataSet;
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
import java.util.Objects;
import java.util.Set;

public class AdhocCrosstabGroup implements Serializable, FieldUser {
	/**
	 * Created lazily by getXStream and shared by every instance; being static, it is never
	 * serialized with a group.
	 */
	private static XStream xstream;
	private String name;
	private String type;
	private String label;
	private String labelExpression;
	private String fieldType;
	private String fieldName;
	private String categorizerXML;
	private Categorizer categorizer;	//Cached parsed form of categorizerXML
	private String uniqueName;
	private String fieldDisplayExpression;

	public AdhocCrosstabGroup(){
		
	}

	public AdhocCrosstabGroup(AdhocCrosstabGroup g) {
		copyFields(g);
	}

	/**
	 * Both name and fieldName take the column's name rather than its field name. The label uses
	 * the plain field display, while labelExpression honours any label override on the column.
	 */
	public AdhocCrosstabGroup(AdhocColumn col) {
		this.name = col.getName();
		this.fieldName = col.getName();
		this.fieldType = col.getType();
		this.label = col.getFieldDisplay();
		this.labelExpression = col.getLabelExpression(true);
	}

	public AdhocCrosstabGroup(AdhocField f){
		setName(f.getName());
		setFieldName(f.getName());
		setFieldType(f.getType());
		setLabel(f.getDisplay());
		setLabelExpression(f.getRawDisplay());
	}
	
	/**
	 * Returns the shared XStream object for Categorizer to string conversion, creating it on first use
	 */
	private static XStream getXStream(){
		if(xstream==null){
			XStream xs = new XStream(new JDomDriver());
			// Denies all types first, then allows null, primitives, strings and dimengine classes,
			// so fromXML rejects any other class. The formatter field is left out of the XML.
			xs.addPermission(NoTypePermission.NONE);
			xs.addPermission(NullPermission.NULL);
			xs.addPermission(PrimitiveTypePermission.PRIMITIVES);
			xs.allowTypeHierarchy(String.class);
			xs.allowTypesByWildcard(new String[] {"com.brirenex.commons.dimengine.*"});
			xs.omitField(Categorizer.class, "formatter");
			xs.useAttributeFor(boolean.class);
			xs.useAttributeFor(int.class);
			xstream = xs;
		}
		return xstream;
	}

	@EasyXML.MapToElement
	public String getCategorizerXML(){
		return this.categorizerXML;
	}
	
	public void setCategorizerXML(String categorizer){
		this.categorizerXML = categorizer;
	}
	
	/**
	 * Returns the cached object when present; otherwise it parses categorizerXML and keeps the
	 * result. With no XML it returns null and caches nothing.
	 */
	public Categorizer getCategorizer() {
		if(categorizer != null){
			return categorizer;
		}
		if (categorizerXML == null) {
			return null;
		}
		this.categorizer = (Categorizer) getXStream().fromXML(categorizerXML);
		return this.categorizer;
	}

	/**
	 * Serializes before assigning, so a categorizer that XStream cannot turn into XML leaves both
	 * fields as they were. On success the XML and the cached object are replaced together.
	 */
	public void setCategorizer(Categorizer categorizer) {
		String newCategorizerXML = getXStream().toXML(categorizer);
		if (newCategorizerXML == null) {
			throw new IllegalArgumentException("can't translate this categorizer to XML");
		}
		this.categorizerXML = newCategorizerXML;
		this.categorizer = categorizer;
	}
	
	@EasyXML.MapToAttribute
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	@EasyXML.MapToAttribute
	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	@EasyXML.MapToAttribute
	public String getFieldName() {
		return fieldName;
	}

	public void setFieldName(String fieldName) {
		this.fieldName = fieldName;
	}

	@EasyXML.MapToAttribute
	public String getFieldType() {
		return fieldType;
	}

	public void setFieldType(String fieldType) {
		this.fieldType = fieldType;
	}

	@EasyXML.MapToElement
	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}
	
	public String getLabelExpression(){
		return labelExpression;
	}

	public String getLabelExpressionForJRXML() {
		return AdhocUtils.getAsJRXMLTextFieldExpression(getLabelExpression(), false);
	}
	
	@EasyXML.MapToElement
	public void setLabelExpression(String labelExpr) {
		this.labelExpression = labelExpr;
	}

	@Override
	public boolean equals(Object o) {
		AdhocCrosstabGroup g = (AdhocCrosstabGroup) o;
		// Compares the categorizer by its XML text, not the parsed object, and compares type with
		// equalsWithNull.
		return categorizerXML.equals(g.categorizerXML) && name.equals(g.name)
				&& AbstractDataSet.equalsWithNull(type, g.type) && labelExpression.equals(g.labelExpression) && fieldName.equals(g.fieldName) && fieldType.equals(g.fieldType);
	}

	@Override
	public int hashCode() {
		// Hashes the same six fields that equals compares, so equal groups hash alike; label and
		// uniqueName affect neither.
		return Objects.hash(categorizerXML, name, type, labelExpression, fieldName, fieldType);
	}

	/**
	 * A source with a parsed categorizer is copied through setCategorizer, which re-serializes it
	 * and shares the same object. Otherwise only the XML string is taken, and parsing waits for
	 * the first getCategorizer call. uniqueName is not copied.
	 */
	public void copyFields(AdhocCrosstabGroup g) {
		this.name = g.name;
		this.type = g.type;
		if (g.categorizer != null) {
			this.setCategorizer(g.getCategorizer());
		} else {
			this.categorizerXML = g.categorizerXML;
		}
		this.label = g.label;
		this.labelExpression = g.labelExpression;
		this.fieldName = g.fieldName;
		this.fieldType = g.fieldType;
	}

	public String getUniqueName() {
		return uniqueName;
	}

	public void setUniqueName(String uniqueName) {
		this.uniqueName = uniqueName;
	}

	@Override
	public Set getFieldNamesUsed() {
		// Reports only the field name, which is null for a group made with the no-argument
		// constructor until setFieldName is called.
		return Collections.singleton(getFieldName());
	}

}
