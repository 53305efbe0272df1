package com.brirenex.commons.dimengine.formatting;

public class CategorizationFormatFactory {
}
