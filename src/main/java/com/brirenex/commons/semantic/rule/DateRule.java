package com.brirenex.commons.semantic.rule;

/**
 * Dashboard Rule for Date Field/Value representations.
 * Represents the Date/time template/fields within the dashboard.
 * 
 */
public class DateRule extends PresentationRule{


}
