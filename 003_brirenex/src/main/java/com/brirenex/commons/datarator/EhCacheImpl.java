package com.brirenex.commons.datarator;

public class EhCacheImpl implements DataSetCache {
}
