package com.brirenex.commons.semantic.tree;

/**
 * Some clients will only want to browse a sub-set of the entities available in the meta data.
 * This interface allows clients to filter out all entities that the 
 * filtering class deems unnecessary.
 * 
 *
 * 
 */
public interface NodeFilter<T> {

	/**
	 * Returns true when the entity should be left out of the tree.
	 */
	public boolean isFiltered(T entity);
}
