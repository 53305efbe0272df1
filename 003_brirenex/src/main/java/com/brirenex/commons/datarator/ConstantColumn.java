package com.brirenex.commons.datarator;

public class ConstantColumn extends BaseColumnAdapter {
}
