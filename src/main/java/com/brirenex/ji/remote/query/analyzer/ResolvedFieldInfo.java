/*
 * Holds an optional field and the ids of the fields it depends on, for ordering fields by
 * dependency. Subclasses supply the id. addDependency records another field's id, and
 * isDependentOn matches against those ids.
 */
package com.brirenex.ji.remote.query.analyzer;

import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public abstract class ResolvedFieldInfo<T> {
    /**
     * Leaves the dependency list null, which hasDependencies, addDependency and isDependentOn all
     * accept.
     */
    protected ResolvedFieldInfo() {}

    public ResolvedFieldInfo(T field) {
        this.field = Optional.fromNullable(field);
        // This list is growable, like the copy below, so addDependency can add to it on
        // instances built by the public constructors.
        dependencies = new ArrayList<String>();
    }

    public ResolvedFieldInfo(T field, List<String> dependencies) {
        this(field);

        // ImmutableList.copyOf rejects a null list or null elements, so every stored id is
        // non-null.
        this.dependencies = new ArrayList<String>(ImmutableList.copyOf(dependencies));
    }

    private List<String> dependencies;

    public Optional<T> field() {
        return field;
    }

    private Optional<T> field;

    abstract String getId();

    public boolean hasDependencies() {
        return dependencies != null && dependencies.size() > 0;
    }

    public void addDependency(ResolvedFieldInfo fieldInfo) {
        if (dependencies == null) {
            dependencies = new ArrayList<String>(3);
        }

        // A field with an absent value is skipped and leaves the list unchanged.
        if (fieldInfo.field().isPresent()) {
            dependencies.add(fieldInfo.getId());
        }
    }

    public boolean isDependentOn(ResolvedFieldInfo fieldInfo) {
        if (dependencies != null) {
            for (String dependency : dependencies) {
                // Matching is by id string, so distinct objects with equal ids count as the same
                // dependency.
                if (dependency.equals(fieldInfo.getId())) {
                    return true;
                }
            }
        }

        return false;
    }

    @Override
    public String toString() {
        return getId() + ": " + dependencies;
    }
}
