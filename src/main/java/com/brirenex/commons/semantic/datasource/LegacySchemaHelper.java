package com.brirenex.commons.semantic.datasource;

/**
 * Converts domain schemas between the client form and the stored (legacy) form.
 */
public interface LegacySchemaHelper {

	/**
	 * The weight of a join that names none.
	 */
	public static final Integer DEFAULT_WEIGHT = 1;
}
