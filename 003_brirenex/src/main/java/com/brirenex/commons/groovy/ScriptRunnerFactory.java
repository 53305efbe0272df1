package com.brirenex.commons.groovy;

public interface ScriptRunnerFactory {
}
