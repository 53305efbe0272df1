package com.brirenex.commons.commonQuery;

public class SimpleAggregatedQueryField implements CommonQueryField<String> {
}
