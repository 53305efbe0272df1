/*
 * Expands the placeholder expressions that ParametersParser finds: a table maps each prefix ($P,
 * $Date, $Time) to a Grammar whose resolver turns the matched text, from prefix through closing
 * brace, into output. $P splits the text inside its braces into tokens, asks the caller's resolver
 * for the values of its variable token and repeats the token sequence once per value. $Date and
 * $Time format the current instant through a pattern converter.
 */
package com.brirenex.ji.remote.dashboard;

import java.time.Instant;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Optional;
import java.util.function.BiFunction;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class ParametersGrammar {
    /**
     * grammars is a field initializer, so it exists before this body runs even though it is
     * declared below; the insertion order here is the order ParametersParser builds its search
     * keys in.
     */
    public ParametersGrammar() {
        grammars.put("$P", new Grammar(this::resolveParameterPlaceholder, false));
        grammars.put("$Date", new Grammar(this::resolveDatePlaceholder, false));
        grammars.put("$Time", new Grammar(this::resolveTimePlaceholder, false));
        dateTimePatternConverter = new ParametersDateTimePatternConverter();
    }

    /**
     * The variable is the first token that neither starts nor ends with a quote, and every other
     * token is read as a quoted literal. Example: $P{name ? ", "} with values a, b, c builds "a,
     * ", "b, " and "c", joined as "a, b, c", because optional tokens are dropped for the last
     * value.
     */
    private String resolveParameterPlaceholder(String expression, BiFunction<String, Boolean, List<String>> valuesResolver, ParametersParserOptions options) {
        List<ParameterToken> parts = splitExpression(expression);
        String res = expression;
        if (parts.size() > 0) {
            Optional<ParameterToken> variablePart = parts.stream().filter(
                    part -> part.value.charAt(0) != '"' && part.value.charAt(part.value.length() - 1) != '"'
            ).findFirst();
            // Without a variable token one empty value is used, so the literals appear once. Null
            // options mean missing values are not tolerated, and an empty value list gives an
            // empty string.
            List<String> values = variablePart.isPresent() ? valuesResolver.apply(variablePart.get().value, options != null && options.tolerateMissing) :
                    Collections.singletonList("");
            List<String> collected = new ArrayList<>();
            for(ListIterator<String> iterator = values.listIterator(); iterator.hasNext();) {
                final String currentValue = iterator.next();
                final int index = iterator.previousIndex();
                collected.add(
                        parts.stream().<List<String>>reduce(
                                new ArrayList<>(),
                                (memo, part) -> {
                                    // optional parts are skipped for the last value
                                    if (!(part.optional && index == (values.size() - 1))) {
                                        memo.add(variablePart.isPresent() && part.value.equals(variablePart.get().value) ? currentValue :
                                                extractLiteralValueFromLiteralExpression(part.value)
                                        );
                                    }
                                    return memo;
                                },
                                (memo1, memo2) -> Stream.concat(memo1.stream(), memo2.stream()).collect(Collectors.toList())
                        ).stream().collect(Collectors.joining())
                );
            }
            res = collected.stream().collect(Collectors.joining());
        }
        return res;
    }

    // Splits the content between braces into tokens separated by ',' or '?'; tokens after '?' are optional
    private List<ParameterToken> splitExpression(String expression) {
        boolean inLiteral = false;
        boolean inExpression = false;
        boolean isOptional = false;
        List<ParameterToken> result = new ArrayList<>();
        int start = 0;
        for (int i = 0; i < expression.length(); i++) {
            char ch = expression.charAt(i);
            if (ch == '{') {
                inExpression = true;
                start = i + 1;
            }
            if (ch == '}') {
                inExpression = false;
                // Tokens are trimmed and blank ones are skipped, so every token has a first and
                // last character for the caller to read.
                if (start < i && !expression.substring(start, i).trim().isEmpty()) {
                    result.add(new ParameterToken(expression.substring(start, i).trim(), isOptional));
                }
            }
            if (inExpression) {
                if ((ch == ',' || ch == '?') && !inLiteral) {
                    if (start < i && !expression.substring(start, i).trim().isEmpty()) {
                        result.add(new ParameterToken(expression.substring(start, i).trim(), isOptional));
                    }
                    // Only the token right after a '?' is optional, because the next ',' clears
                    // the flag again.
                    isOptional = ch == '?';
                    start = i + 1;
                }
                // An escaped quote does not toggle literal mode, and its backslash stays in the
                // token. i is at least 1 here because a '{' came first.
                if (ch == '"' && expression.charAt(i - 1) != '\\') {
                    inLiteral = !inLiteral;
                }
            }
        }
        return result;
    }

    /**
     * ParameterToken holds expression token like properties
     */
    protected static class ParameterToken {
        protected final String value;
        protected final boolean optional;

        public ParameterToken(String value, boolean optional) {
            this.value = value;
            this.optional = optional;
        }
    }

    /**
     * Strips the first and last character, the quotes, and does no unescaping.
     */
    private String extractLiteralValueFromLiteralExpression(String value) {
        return value.substring(1, value.length() - 1);
    }

    /**
     * Uses the text between the first '{' and the last '}' as the pattern, or a default when that
     * text is empty. The values resolver and options are not read.
     */
    private String resolveDatePlaceholder(String expression, BiFunction<String, Boolean, List<String>> valuesResolver, ParametersParserOptions options) {
        String format = expression.substring(expression.indexOf('{') + 1, expression.lastIndexOf('}'));
        DateTimeFormatter formatter = dateTimePatternConverter.toFormat(format.isEmpty() ? "MMMM D, YYYY" : format);
        return formatter.format(Instant.now());
    }

    /**
     * Works the same as the date resolver, with a time-of-day default.
     */
    private String resolveTimePlaceholder(String expression, BiFunction<String, Boolean, List<String>> valuesResolver, ParametersParserOptions options) {
        String format = expression.substring(expression.indexOf('{') + 1, expression.lastIndexOf('}'));
        DateTimeFormatter formatter = dateTimePatternConverter.toFormat(format.isEmpty() ? "h:mm a" : format);
        return formatter.format(Instant.now());
    }

    /**
     * hasDefaultResolution lets ParametersParser match the prefix without braces, taking the bare
     * prefix as the whole expression.
     */
    protected static class Grammar {
        protected final GrammarResolver resolver;
        protected final boolean hasDefaultResolution;

        public Grammar(GrammarResolver resolver, boolean hasDefaultResolution) {
            this.resolver = resolver;
            this.hasDefaultResolution = hasDefaultResolution;
        }
    }

    @FunctionalInterface
    protected interface GrammarResolver {
        String resolve(String expression, BiFunction<String, Boolean, List<String>> valuesResolver, ParametersParserOptions options);
    }

    protected final Map<String, Grammar> grammars = new LinkedHashMap<>();
    private final ParametersDateTimePatternConverter dateTimePatternConverter;

}
