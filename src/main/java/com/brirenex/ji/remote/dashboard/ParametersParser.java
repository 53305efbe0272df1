/*
 * Substitutes placeholders by finding the earliest grammar prefix at or after an offset, passing
 * the matched expression to that grammar's resolver and recursing on the rest. Literal text and
 * resolved values alternate in a list that substitute joins. The search keys come from
 * ParametersGrammar, with '{' appended where braces are required.
 */
package com.brirenex.ji.remote.dashboard;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiFunction;
import java.util.stream.Collectors;

public class ParametersParser {
    private static final ParametersParser INSTANCE = new ParametersParser();

    public static ParametersParser instance() {
        return INSTANCE;
    }

    private ParametersGrammar parametersGrammar = new ParametersGrammar();
    private List<String> grammarKeys;

    /**
     * substitute given parametrizedString with data got from valuesResolver
     */
    public String substitute(String parametrizedString, BiFunction<String, Boolean, List<String>> valuesResolver, ParametersParserOptions options) {
        return splitToParts(parametrizedString, 0, new ArrayList<>(), valuesResolver, options)
                .stream()
                .collect(Collectors.joining());
    }

    /**
     * Example: "a $P{x} b" adds "a ", then the resolution of "$P{x}", then recurses from index 7
     * and adds " b". Each expression found adds one level of recursion.
     */
    private List<String> splitToParts(String urlPattern, int offset, List<String> parts, BiFunction<String, Boolean, List<String>> fn, ParametersParserOptions options) {
        Expression expression = getNextExpression(urlPattern, offset);
        if (expression != null) {
            parts.add(urlPattern.substring(offset, expression.begin));
            parts.add(parametersGrammar.grammars.get(expression.type).resolver.resolve(urlPattern.substring(expression.begin, expression.end), fn, options));
            splitToParts(urlPattern, expression.end, parts, fn, options);
        } else {
            parts.add(urlPattern.substring(offset));
        }

        return parts;
    }

    private Expression getNextExpression(String urlPattern, int offset) {
        ParametersParser.Expression expr = grammarKeys.stream().reduce(
                null,
                (memo, key) -> {
                    int index = urlPattern.indexOf(key, offset);
                    // The strict comparison keeps the earliest match; at equal positions, the key
                    // that comes first in grammar order wins.
                    if ( index >= 0 && (memo == null || memo.begin > index)) {
                        memo = new ParametersParser.Expression(key.charAt(key.length() - 1) == '{'? key.substring(0, key.length() - 1) : key, index);
                    }
                    return memo;
                },
                (memo1, memo2) -> memo1 == null ? memo2 : memo1
        );
        if(expr != null) {
            if (parametersGrammar.grammars.get(expr.type).hasDefaultResolution && urlPattern.charAt(expr.begin + expr.type.length()) != '{') {
                expr.end = expr.type.length() + expr.begin;
            } else {
                // When braces are required, the first '}' after the prefix closes the expression,
                // even one inside a quoted literal, and end is set one past it.
                int index = urlPattern.indexOf('}', expr.begin);
                expr.end = 1 + (index < 0 ? urlPattern.length() : index);
            }
        }
        return expr;
    }

    public ParametersParser() {
        // Grammars without default resolution are searched as the prefix plus '{', so with the
        // current table the keys are $P{, $Date{ and $Time{.
        this.grammarKeys = parametersGrammar.grammars.entrySet().stream().map(entry -> entry.getValue().hasDefaultResolution ? entry.getKey() : entry.getKey() + "{" ).collect(Collectors.toList());
    }

    protected static class Expression {
        protected String type;
        protected int begin;
        protected int end;

        public Expression(String type, int begin) {
            this.type = type;
            this.begin = begin;
        }
    }
}
