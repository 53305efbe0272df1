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

	public String getDetailString() {
		return "JdbcTableDataSet:  " +
				"id='" + getId() + 
				"', tableName='" + getTableName() + "'";
	}

}
