/*
 * A presentation-object grant list for item grants that adds no members of its own.
 */
package com.brirenex.commons.semantic;

public interface ItemAccessGrantList extends PresentationObjectAccessGrantList
{
}
