package com.brirenex.commons.datarator;

public class AggregateFactory {
}
