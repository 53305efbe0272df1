package com.brirenex.commons.dimengine.formatting;

public class IsoFormatFactory implements FormatFactory {
}
