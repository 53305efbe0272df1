package com.brirenex.commons.dimengine;

public class TimeCategorizer extends AbstractDateTimeCategorizer {
}
