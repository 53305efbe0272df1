package com.brirenex.commons.commonQuery;

public interface CommonQueryField<T> {
}
