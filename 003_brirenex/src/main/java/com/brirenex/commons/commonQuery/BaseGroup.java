package com.brirenex.commons.commonQuery;

public class BaseGroup<T> implements CommonGroup<T> {
}
