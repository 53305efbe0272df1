package com.brirenex.commons.dimengine;

public enum CategorizerByTypeEnum {
}
