/*
 * Names the three kinds of query: tabular, multidimensional, and multidimensional OLAP.
 */
package com.brirenex.ji.adhoc.query;

public enum QueryType {
    TABULAR,
    MULTIDIMENSIONAL,
    MULTIDIMENSIONAL_OLAP

}
