package com.brirenex.commons.commonQuery;

public class BaseQueryField<T> implements CommonQueryField<T> {
}
