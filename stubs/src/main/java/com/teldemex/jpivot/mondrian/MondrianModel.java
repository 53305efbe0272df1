/*
 * Stand-in for com.teldemex.jpivot.mondrian.MondrianModel,
 * the outside OLAP pivot-table library. Only the members that the parts call.
 */
package com.teldemex.jpivot.mondrian;

public class MondrianModel {
}
