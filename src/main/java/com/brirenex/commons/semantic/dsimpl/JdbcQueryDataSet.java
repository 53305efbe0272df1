package com.brirenex.commons.semantic.dsimpl;

import com.brirenex.commons.xml.EasyXML;

import java.util.List;

/**
 * A data set defined by an SQL query of the data source; the SQL generator uses the query as a
 * derived table.
 */
public class JdbcQueryDataSet extends JdbcBaseDataSet {
	private String query;

    @EasyXML.MapToElement
	public String getQuery() {
		return query;
	}

	public void setQuery(String query) {
		this.query = query;
	}

	@Override
	public String getDataSetType() {
		return "jdbcQuery";
	}

	@Override
	protected void copyQueryInfo(AbstractSemanticLayerDataSet newds)
	{
		// newds must be a JdbcQueryDataSet or this throws ClassCastException.
		JdbcQueryDataSet newqds = (JdbcQueryDataSet)newds;
		super.copyQueryInfo(newds);
		newqds.setQuery(getQuery());
	}

    public List<String> validate()
    {
        List<String> errors = super.validate();

        if(query == null){
            errors.add("JdbcQueryDataSet requires query");
        }

        return errors;
    }

	public String getDetailString() {
		return "JdbcQueryDataSet:  " +
				"id='" + getId() +
				"', query='" + getQuery() + "'";
	}

}
