package com.brirenex.commons.dimengine.formatting;

public class IsoCategorizationFormatter {
}
