package com.brirenex.commons.datarator.jr;

public interface WrappedJRQueryExecuterFactory {
}
