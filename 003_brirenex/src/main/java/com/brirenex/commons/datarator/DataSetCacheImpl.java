package com.brirenex.commons.datarator;

public class DataSetCacheImpl implements DataSetCache {
}
