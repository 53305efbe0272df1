package com.brirenex.ji.adhoc;

/**
 * Represents an exception in an ad hoc report's state.
 */
public class AdhocException extends Exception {
	public AdhocException(String message){
		super(message);
	}
	/**
	 * With this form, getMessage returns null.
	 */
	public AdhocException(){
	}
}
