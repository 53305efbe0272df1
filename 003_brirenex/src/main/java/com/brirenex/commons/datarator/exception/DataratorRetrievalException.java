package com.brirenex.commons.datarator.exception;

public class DataratorRetrievalException extends RuntimeException {
}
