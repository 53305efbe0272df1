package com.brirenex.commons.commonQuery;

public interface CommonGroup<T> {
}
