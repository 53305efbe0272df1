/*
 * Computes one aggregate over a list of values. supportsFunction checks a name against the fixed
 * set in FUNCTIONS. compute dispatches on the lowercased name to counting, distinct counting,
 * min/max through AbstractDataSet.compareValues, or a BigDecimal sum that also serves averaging.
 */
package com.brirenex.commons.datarator;

import java.math.BigDecimal;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The aggregate functions the engine computes in memory, by name (case-insensitive): sum, count
 * (non-null values), countall (all rows), distinctcount / countdistinct, average, lowest / min,
 * highest / max.
 */
public class AggregateFactory {

    private static final Set<String> FUNCTIONS = new HashSet<String>();

    static {
        String[] names = {"sum", "count", "countall", "distinctcount", "countdistinct", "average", "avg",
                "lowest", "min", "highest", "max"};
        for (String n : names) FUNCTIONS.add(n);
    }

    public static boolean supportsFunction(String name) {
        // Names are stored lowercase, so the argument is lowercased before lookup, and a null name
        // is reported unsupported.
        return name != null && FUNCTIONS.contains(name.toLowerCase());
    }

    /**
     * Applies the function to the values (nulls are skipped except by countall).
     */
    public static Object compute(String function, List<Object> values) {
        String fn = function.toLowerCase();
        if ("countall".equals(fn)) {
            return values.size();
        }
        if ("count".equals(fn)) {
            int n = 0;
            for (Object v : values) if (v != null) n++;
            return n;
        }
        if ("distinctcount".equals(fn) || "countdistinct".equals(fn)) {
            Set<Object> distinct = new HashSet<Object>();
            for (Object v : values) if (v != null) distinct.add(v);
            return distinct.size();
        }
        if ("lowest".equals(fn) || "min".equals(fn) || "highest".equals(fn) || "max".equals(fn)) {
            boolean lowest = "lowest".equals(fn) || "min".equals(fn);
            Object best = null;
            for (Object v : values) {
                if (v == null) continue;
                // Replaces best only on a strict win (below for lowest, above for highest), so of
                // equal values the first seen is returned; all-null input gives null.
                if (best == null || (AbstractDataSet.compareValues(v, best) < 0) == lowest && AbstractDataSet.compareValues(v, best) != 0) {
                    best = v;
                }
            }
            return best;
        }
        BigDecimal sum = null;
        int n = 0;
        boolean integral = true;
        for (Object v : values) {
            // Non-numbers are skipped, so n counts numeric values only, and no numeric value at
            // all yields null, not zero.
            if (!(v instanceof Number)) continue;
            Number num = (Number) v;
            // The sum is returned as a long only when every numeric value was Integer, Long, Short
            // or Byte.
            integral &= num instanceof Integer || num instanceof Long || num instanceof Short || num instanceof Byte;
            BigDecimal d = num instanceof BigDecimal ? (BigDecimal) num : new BigDecimal(num.toString());
            sum = sum == null ? d : sum.add(d);
            n++;
        }
        if (sum == null) return null;
        if ("sum".equals(fn)) {
            return integral ? (Object) sum.longValue() : sum;
        }
        // Any other name reaching here is averaged to 10 places, half up, trailing zeros stripped;
        // e.g. 1 and 2 give 1.5000000000, returned as 1.5.
        return sum.divide(BigDecimal.valueOf(n), 10, BigDecimal.ROUND_HALF_UP).stripTrailingZeros();
    }
}
