package com.brirenex.commons.semantic.dsimpl;

import com.brirenex.commons.xml.EasyXML;

import java.util.List;

public class JdbcTableDataSet extends JdbcBaseDataSet {
	private String tableName;

    @EasyXML.MapToAttribute
	public String getTableName() {
		return tableName;
	}

	public void setTableName(String tableName) {
		this.tableName = tableName;
	}
	
	@Override
	public String getDataSetType() {
		return "jdbcTable";
	}
	
	/**
	 * With no explicit id, the table name serves as the id.
	 */
	public String getId(){
		String id = super.getId();
		if (id == null)
			return getTableName();
		else
			return id;
	}
	
	@Override
	protected void copyQueryInfo(AbstractSemanticLayerDataSet newds)
	{
		// newds must be a JdbcTableDataSet or this throws ClassCastException.
		JdbcTableDataSet newtds = (JdbcTableDataSet)newds;
		super.copyQueryInfo(newds);
		newtds.setTableName(getTableName());
	}

    public List<String> validate()
    {
        List<String> errors = super.validate();

        // Adds to the error list returned by the superclass checks.
        if(tableName == null){
            errors.add("JdbcTableDataSet requires tableName");
        }

        return errors;
    }

	/**
	 * The schema part of the table name, the text before its first dot; null for an unqualified
	 * table name.
	 */
	public String getSchemaAlias() {
		if (tableName == null)
			return null;
		int dot = tableName.indexOf('.');
		return dot < 0 ? null : tableName.substring(0, dot);
	}

	/**
	 * Qualifies the table name with the given schema; a null or empty schema leaves it unqualified.
	 */
	public void setSchemaAlias(String schemaAlias) {
		String table = getDatasourceTableName();
		setTableName(qualify(schemaAlias, table));
	}

	/**
	 * The table name as the data source knows it, without the schema part.
	 */
	public String getDatasourceTableName() {
		if (tableName == null)
			return null;
		int dot = tableName.indexOf('.');
		return dot < 0 ? tableName : tableName.substring(dot + 1);
	}

	/**
	 * Replaces the table part of the table name and keeps its schema part.
	 */
	public void setDatasourceTableName(String datasourceTableName) {
		setTableName(qualify(getSchemaAlias(), datasourceTableName));
	}

	private static String qualify(String schema, String table) {
		if (schema == null || schema.length() == 0)
			return table;
		return schema + "." + (table == null ? "" : table);
	}

	public String getDetailString() {
		return "JdbcTableDataSet:  " +
				"id='" + getId() + 
				"', tableName='" + getTableName() + "'";
	}

}
