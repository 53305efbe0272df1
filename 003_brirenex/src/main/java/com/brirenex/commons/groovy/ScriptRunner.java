package com.brirenex.commons.groovy;

public class ScriptRunner {
}
