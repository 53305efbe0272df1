package com.brirenex.commons.dimengine.formatting;

public interface FormatFactory {
}
