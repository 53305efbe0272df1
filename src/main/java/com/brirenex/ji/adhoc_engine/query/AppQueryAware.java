package com.brirenex.ji.adhoc_engine.query;

import java.util.Map;

/**
 * An element of a query that knows the query it belongs to.
 */
public interface AppQueryAware {
    AppQuery getQuery();

    void setQuery(AppQuery query);

    /**
     * Hands a query to elements of any shape: a single element, or the elements of an Iterable, an
     * array or the values of a Map, nested to any depth. Anything that is not query aware, and
     * null, is skipped.
     */
    class AppQueryAwareHelper {
        private AppQueryAwareHelper() {
        }

        public static void setQuery(Object target, AppQuery query) {
            if (target instanceof AppQueryAware) {
                ((AppQueryAware) target).setQuery(query);
            } else if (target instanceof Iterable) {
                for (Object element : (Iterable<?>) target) {
                    setQuery(element, query);
                }
            } else if (target instanceof Map) {
                setQuery(((Map<?, ?>) target).values(), query);
            } else if (target instanceof Object[]) {
                for (Object element : (Object[]) target) {
                    setQuery(element, query);
                }
            }
        }
    }
}
