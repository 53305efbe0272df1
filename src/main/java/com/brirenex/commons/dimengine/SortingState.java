/*
 * An empty class with no fields or methods, so it carries no state.
 */
package com.brirenex.commons.dimengine;

public class SortingState {
}
