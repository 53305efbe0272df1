/*
 * Describes a schema resource that names a database field, carries an object type and exposes a
 * raw property map.
 */
package com.brirenex.commons.semantic;

import com.brirenex.commons.dataset.expr.ObjectType;

import java.util.Map;

public interface FieldResource extends ResourceObject {
	public String getFieldDBName();
	public void setFieldDBName(String fieldDBName);
	public ObjectType getObjectType();
	public void setObjectType(ObjectType objectType);
	public Map getProperties();	
}
