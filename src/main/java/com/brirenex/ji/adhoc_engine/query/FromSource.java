/*
 * Names the data source a query reads from and holds the calculated fields defined on it, binding
 * those fields to the owning query through AppQueryAwareHelper whenever the list is replaced.
 * accept feeds each calculated field to a visitor, which is how BaseQuery's traversal reaches
 * them.
 */
package com.brirenex.ji.adhoc_engine.query;

import com.brirenex.ji.adhoc_engine.CalculatedField;
import com.brirenex.ji.adhoc_engine.query.ast.QueryVisitor;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class FromSource implements AppQueryAware, Serializable{

    private AppQuery query;
    private String dataSource;
    private List<CalculatedField> calculatedFields;
    
    public FromSource(String dataSource, AppQuery query) {
        this(dataSource, new ArrayList<CalculatedField>(), query);
    }

    public FromSource(String dataSource, List<CalculatedField> calculatedFields, AppQuery query) {
        // The query is set first so that setCalculatedFields binds the fields to it rather than to
        // null.
        setQuery(query);
        setDataSource(dataSource);
        setCalculatedFields(calculatedFields);
    }

    public String getDataSource() {
        return dataSource;
    }

    public void setDataSource(String dataSource) {
        this.dataSource = dataSource;
    }


    public List<CalculatedField> getCalculatedFields() {
        return calculatedFields;
    }

    public void setCalculatedFields(List<CalculatedField> calculatedFields) {
        this.calculatedFields = calculatedFields;
        // Binding uses the query held at this moment; a later setQuery does not rebind the fields
        // already stored.
        AppQueryAwareHelper.setQuery(this.calculatedFields, query);
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("FromSource{");
        sb.append("calculatedFields=").append(calculatedFields);
        sb.append(", dataSource='").append(dataSource).append('\'');
        sb.append('}');
        return sb.toString();
    }

    public void accept(QueryVisitor visitor) {
        if (calculatedFields != null && !calculatedFields.isEmpty()) {
            for (CalculatedField cf : calculatedFields) {
                visitor.visit(cf);
            }
        }
    }

	@Override
	public AppQuery getQuery() {
		return query;
	} 
	

	public void setQuery(AppQuery query) {
		this.query = query;
	}
}
