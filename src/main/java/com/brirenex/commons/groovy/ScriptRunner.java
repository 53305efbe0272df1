package com.brirenex.commons.groovy;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import groovy.lang.Binding;
import groovy.lang.GroovyShell;
import groovy.lang.Script;

import org.codehaus.groovy.runtime.InvokerHelper;

/**
 * Runs Groovy scripts (SQL function templates, security principal expressions). Each script text
 * is compiled once; every run gets its own binding, made of the binders' current values and the
 * given variables.
 */
public class ScriptRunner {

    private final List<ScriptRunnerFactory.Binder> binders;
    private final GroovyShell shell = new GroovyShell(ScriptRunner.class.getClassLoader());
    private final Map<String, Class<? extends Script>> compiled = new ConcurrentHashMap<String, Class<? extends Script>>();

    public ScriptRunner() {
        this(Collections.<ScriptRunnerFactory.Binder>emptyList());
    }

    public ScriptRunner(List<ScriptRunnerFactory.Binder> binders) {
        this.binders = binders == null ? Collections.<ScriptRunnerFactory.Binder>emptyList()
                : new ArrayList<ScriptRunnerFactory.Binder>(binders);
    }

    public Object evaluate(String script) {
        return evaluate(script, null);
    }

    /**
     * The value of the script's last statement (or of its return).
     */
    public Object evaluate(String script, Map<String, ?> variables) {
        Binding binding = new Binding();
        for (ScriptRunnerFactory.Binder binder : binders) {
            binding.setVariable(binder.getName(), binder.getValue());
        }
        if (variables != null) {
            for (Map.Entry<String, ?> variable : variables.entrySet()) {
                binding.setVariable(variable.getKey(), variable.getValue());
            }
        }
        Script compiledScript = InvokerHelper.createScript(compile(script), binding);
        return compiledScript.run();
    }

    private Class<? extends Script> compile(String script) {
        Class<? extends Script> scriptClass = compiled.get(script);
        if (scriptClass == null) {
            synchronized (shell) {
                scriptClass = shell.parse(script).getClass();
            }
            compiled.put(script, scriptClass);
        }
        return scriptClass;
    }
}
