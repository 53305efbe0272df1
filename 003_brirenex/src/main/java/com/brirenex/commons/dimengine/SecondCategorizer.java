package com.brirenex.commons.dimengine;

public class SecondCategorizer extends AbstractDateTimeCategorizer {
}
