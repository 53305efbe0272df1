/*
 * Extends AdhocField with a mapping type, row and column node levels, a format, a measure field
 * name and a raw field reference. Each of these is kept as a string property of the base field,
 * and the getters parse it back. getFieldsOfType filters any AdhocField list by the stored mapping
 * type name, so it also accepts fields that are not AdhocDDSField instances.
 */
package com.brirenex.ji.adhoc.strategy;

import com.brirenex.commons.adhoc.AdhocField;

import java.util.ArrayList;
import java.util.List;

public class AdhocDDSField extends AdhocField {

	public static final String PROP_ROW_NODE_LEVEL 		= "row_node_level";
	public static final String PROP_COLUMN_NODE_LEVEL	= "column_node_level";
	public static final String PROP_FORMAT 				= "format";
	public static final String PROP_MEASURE_FIELD_NAME 	= "measure_field_name";
	public static final String PROP_FIELD_REFERENCE		= "fieldReference";	// the raw DDS field id

	public static enum MappingType { ROW_LEVEL, COLUMN_LEVEL, MEASURE, ROW_DISCRIMINATOR, COLUMN_DISCRIMINATOR, ROW_RAW_VALUE, COLUMN_RAW_VALUE, ROW_MEASURE_ID, COLUMN_MEASURE_ID }
	
	/**
	 * Matches the enum name against the "udds_mapping" property; fields without that property are
	 * left out.
	 */
	public static List<AdhocField> getFieldsOfType(List<AdhocField> all, MappingType type){
		List<AdhocField> fields = new ArrayList<AdhocField>();
		for(AdhocField f : all){
			if(type.toString().equals(f.getProperty("udds_mapping"))) fields.add(f);
		}
		return fields;
	}
	
	/**
	 * Used for fields with no node position: both levels are stored as -1.
	 */
	public AdhocDDSField(MappingType type, String measureName, String measureType){
		this(type, -1, -1, measureName, measureType);
	}
	
	public AdhocDDSField(MappingType type, final int row, final int col, final String fieldName, final String fieldType) {
		super(fieldName, fieldType);
		setMappingType(type);
		setRowNodeLevel(row);
		setColumnNodeLevel(col);
	}

	public int getRowNodeLevel() {
		final String prop = getProperty(PROP_ROW_NODE_LEVEL);
		// A stored "3" reads as 3, and an absent property reads as -1, the same value the
		// three-argument constructor stores.
		return prop == null ? -1 : Integer.parseInt(prop);
	}

	public void setRowNodeLevel(int rowNodeLevel) {
		setProperty(PROP_ROW_NODE_LEVEL, String.valueOf(rowNodeLevel));
	}

	public int getColumnNodeLevel() {
		final String prop = getProperty(PROP_COLUMN_NODE_LEVEL);
		return prop == null ? -1 : Integer.parseInt(prop);
	}

	public void setColumnNodeLevel(int columnNodeLevel) {
		setProperty(PROP_COLUMN_NODE_LEVEL, String.valueOf(columnNodeLevel));
	}
	
	public MappingType getMappingType(){
		// The property must hold one of the enum names; valueOf throws otherwise, including when
		// the property is absent.
		return MappingType.valueOf(getProperty("udds_mapping"));
	}
	
	public void setMappingType(MappingType type){
		setProperty("udds_mapping", type.toString());
	}
	
	public void setFormat(String format){
		setProperty(PROP_FORMAT, format);
	}
	
	public String getFormat(){
		return getProperty(PROP_FORMAT);
	}
	
	public void setFieldReference(String name){
		setProperty(PROP_FIELD_REFERENCE, name);
	}
	
	public String getFieldReference(){
		return getProperty(PROP_FIELD_REFERENCE);
	}
	
	public void setMeasureFieldName(String name){
		setProperty(PROP_MEASURE_FIELD_NAME, name);
	}
	
	public String getMeasureFieldName(){
		return getProperty(PROP_MEASURE_FIELD_NAME);
	}
	
	/**
	 * The working data set form of the measure's first-level (time balance) expression.
	 */
	public void setFirstLevelExpression(String expression){
		setAggregateFirstLevelExpression(expression);
	}
	
}
