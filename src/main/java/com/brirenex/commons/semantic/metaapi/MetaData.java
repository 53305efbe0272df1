/*
 * Root view of metadata: root level, relations, properties, and entity lookup by id, exact or
 * ignoring case.
 */
package com.brirenex.commons.semantic.metaapi;

import java.util.List;
import java.util.Map;

public interface MetaData {

    public MetaLevel getRootLevel();

    public List getRelations();

    public Map getProperties();

    public MetaEntity getEntityById(String id);

    public MetaEntity getEntityByIdIgnoreCase(String id);
}
