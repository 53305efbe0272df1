package com.brirenex.commons.dimengine;

public class DayCategorizer extends AbstractDateTimeCategorizer {
}
