/*
 * Declares one shared string constant for the domain designer package.
 */
package com.brirenex.ji.semantic.domaindesigner;

public interface DomainDesignerConstants {
	String NULL_DATA_SET = "nullDataSet";

}
