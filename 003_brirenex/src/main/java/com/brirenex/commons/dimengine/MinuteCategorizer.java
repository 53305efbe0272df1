package com.brirenex.commons.dimengine;

public class MinuteCategorizer extends AbstractDateTimeCategorizer {
}
