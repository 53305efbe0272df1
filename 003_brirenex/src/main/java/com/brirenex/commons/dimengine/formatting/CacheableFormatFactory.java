package com.brirenex.commons.dimengine.formatting;

public class CacheableFormatFactory implements FormatFactory {
}
