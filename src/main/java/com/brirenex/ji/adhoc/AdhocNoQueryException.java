package com.brirenex.ji.adhoc;

/**
 * A simple exception to mark the condition when the Adhoc report
 * does not have a query.
 */
public class AdhocNoQueryException extends AdhocException {
}
