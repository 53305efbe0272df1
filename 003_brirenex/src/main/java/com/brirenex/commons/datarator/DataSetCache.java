package com.brirenex.commons.datarator;

public interface DataSetCache {
}
