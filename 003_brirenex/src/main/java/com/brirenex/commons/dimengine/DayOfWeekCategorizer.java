package com.brirenex.commons.dimengine;

public class DayOfWeekCategorizer extends AbstractDateTimeCategorizer {
}
