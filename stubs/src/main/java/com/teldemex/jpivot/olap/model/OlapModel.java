/*
 * Stand-in for com.teldemex.jpivot.olap.model.OlapModel,
 * the outside OLAP pivot-table library. Only the members that the parts call.
 */
package com.teldemex.jpivot.olap.model;

public interface OlapModel {
}
