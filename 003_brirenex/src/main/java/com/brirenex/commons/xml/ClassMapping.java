package com.brirenex.commons.xml;

public class ClassMapping {
}
