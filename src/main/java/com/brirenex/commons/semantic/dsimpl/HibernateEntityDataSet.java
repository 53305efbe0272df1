/*
 * Data set for one Hibernate entity, queried in HQL. The metadata constructor adds one column per
 * entity property, typed by the class name that the property's Hibernate type returns. The query
 * is built lazily as " from <entity>", and the id falls back to the entity name.
 */
package com.brirenex.commons.semantic.dsimpl;

import org.hibernate.metadata.ClassMetadata;
import org.hibernate.type.Type;

public class HibernateEntityDataSet extends JRQueryDataSet{
    private String entityName;
    private String query;
    
    public HibernateEntityDataSet(){
        super();
        setQueryLanguage("hql");
    }
    
    public HibernateEntityDataSet(ClassMetadata meta){
        this();
        String[] propNames = meta.getPropertyNames();
        Type[] propTypes   = meta.getPropertyTypes();
        for (int i = 0 ; i < propNames.length; i++)
            addColumnInfo(propNames[i], propTypes[i].getReturnedClass().getName());
    }

    
    public String getEntityName() {
        return entityName;
    }

    public void setEntityName(String tableName) {
        this.entityName = tableName;
    }

    public String getQuery() {
        // Built on the first call and cached, so entityName has to be set before getQuery is first
        // called.
        if (query == null){
            StringBuffer qb = new StringBuffer();
            qb.append(" from " + entityName);
            query = qb.toString();
        }
        return query;
    }
    
    public void setQuery(String query) {
        
    }

    public String getId(){
        String id = super.getId();
        if ( id == null)
            return getEntityName();
        else
            return id;
    }
}
