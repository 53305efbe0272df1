package com.brirenex.commons.dimengine;

public abstract class AbstractDateTimeCategorizer implements Categorizer {
}
