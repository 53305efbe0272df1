package com.brirenex.ji.adhoc;

/**
 * A simple exception to mark the condition when the report has no fields.
 */
public class AdhocNoFieldsException extends AdhocException {

}
