package com.brirenex.commons.commonQuery.detached;

public class SimpleFlatQuery {
}
