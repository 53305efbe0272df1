package com.brirenex.commons.util;

import java.lang.reflect.Constructor;
import java.util.Collection;

public class CloneUtils {

    /**
     * Adds to target a copy of each element of source, made by the copy constructor of clazz
     * (a public constructor taking one clazz argument). Null elements stay null.
     */
    public static <T> void cloneCollection(Collection<? extends T> source, Collection<T> target, Class<T> clazz) {
        if (source == null) {
            return;
        }
        try {
            Constructor<T> copyConstructor = clazz.getConstructor(clazz);
            for (T item : source) {
                target.add(item == null ? null : copyConstructor.newInstance(item));
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("cannot copy instances of " + clazz.getName(), e);
        }
    }
}
