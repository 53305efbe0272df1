package com.brirenex.commons.dimengine.formatting.formatters;

public class TimeFormatter {
}
