package com.brirenex.commons.dimengine;

public class HourCategorizer extends AbstractDateTimeCategorizer {
}
