/*
 * Converts a momentjs date or time pattern into a java.time DateTimeFormatter. Each instance
 * builds a token table and one regular expression that matches either a bracketed literal or any
 * known token. toFormat scans the pattern with it, turning tokens into pattern letters and
 * everything else into literal text, then binds the formatter to the current locale and time zone.
 */
package com.brirenex.ji.remote.dashboard;

import com.brirenex.jasperserver.api.common.util.TimeZoneContextHolder;

import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeFormatterBuilder;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.springframework.context.i18n.LocaleContextHolder;

/**
 * Pattern converter for Input Controls Date and Datetime formats.
 * Converts momentjs (http://momentjs.com/docs/#/parsing/string-format/) pattern to DateTimeFormatter pattern.
 *
 */
public class ParametersDateTimePatternConverter {

    /**
     * Ordinal tokens such as Do map to plain numbers, so the output carries no ordinal suffix.
     */
    private final Map<String, String> tokenMapping = new HashMap<>();
    private Pattern tokenPattern;

    {
        tokenMapping.put("M", "M");
        tokenMapping.put("Mo", "M");
        tokenMapping.put("MM", "MM");
        tokenMapping.put("MMM", "MMM");
        tokenMapping.put("MMMM", "MMMM");

        tokenMapping.put("Q", "Q");
        tokenMapping.put("Qo", "Q");

        tokenMapping.put("D", "d");
        tokenMapping.put("Do", "d");
        tokenMapping.put("DD", "dd");

        tokenMapping.put("DDD", "D");
        tokenMapping.put("DDDo", "D");
        tokenMapping.put("DDDD", "DDD");

        tokenMapping.put("d", "e");
        tokenMapping.put("do", "e");

        tokenMapping.put("dd", "eee");
        tokenMapping.put("ddd", "eee");
        tokenMapping.put("dddd", "eeee");

        tokenMapping.put("e", "e");
        tokenMapping.put("E", "e");

        tokenMapping.put("w", "w");
        tokenMapping.put("wo", "w");
        tokenMapping.put("ww", "ww");

        tokenMapping.put("W", "w");
        tokenMapping.put("Wo", "w");
        tokenMapping.put("WW", "ww");

        tokenMapping.put("YY", "yy");
        tokenMapping.put("YYYY", "yyyy");
        tokenMapping.put("YYYYYY", "yyyy");
        tokenMapping.put("Y", "yyyy");

        tokenMapping.put("y", "y");

        tokenMapping.put("N", "G");
        tokenMapping.put("NN", "GG");
        tokenMapping.put("NNN", "GGG");
        tokenMapping.put("NNNN", "GGGG");
        tokenMapping.put("NNNNN", "GGGGG");

        tokenMapping.put("gg", "YY");
        tokenMapping.put("gggg", "YYYY");
        tokenMapping.put("GG", "YY");
        tokenMapping.put("GGGG", "YYYY");

        tokenMapping.put("A", "a");
        tokenMapping.put("a", "a");

        tokenMapping.put("H", "H");
        tokenMapping.put("HH", "HH");

        tokenMapping.put("h", "h");
        tokenMapping.put("hh", "hh");

        tokenMapping.put("k", "k");
        tokenMapping.put("kk", "kk");

        tokenMapping.put("m", "m");
        tokenMapping.put("mm", "mm");

        tokenMapping.put("s", "s");
        tokenMapping.put("ss", "ss");

        tokenMapping.put("S", "S");
        tokenMapping.put("SS", "SS");
        tokenMapping.put("SSS", "SSS");
        tokenMapping.put("SSSS", "SSSS");
        tokenMapping.put("SSSSS", "SSSSS");
        tokenMapping.put("SSSSSS", "SSSSSS");
        tokenMapping.put("SSSSSSS", "SSSSSSS");
        tokenMapping.put("SSSSSSSS", "SSSSSSSS");
        tokenMapping.put("SSSSSSSSS", "SSSSSSSSS");

        tokenMapping.put("z", "z");
        tokenMapping.put("zz", "z");
        tokenMapping.put("Z", "ZZZZZ");
        tokenMapping.put("ZZ", "Z");
        // X maps to an empty pattern, so appendPattern adds nothing for it.
        tokenMapping.put("X", "");

        // These localized tokens expand to fixed patterns, so their field order does not change
        // with the locale; only text such as month names follows it.
        tokenMapping.put("LT", "h:mm a");
        tokenMapping.put("LTS", "h:mm:ss a");
        tokenMapping.put("L", "MM/dd/yyyy");        // NOTE it's L
        tokenMapping.put("l", "M/d/yyyy");

        tokenMapping.put("LL", "MMMM d, yyyy");
        tokenMapping.put("ll", "MMM d, yyyy");

        tokenMapping.put("LLL", "MMMM d, yyyy h:mm a");
        tokenMapping.put("lll", "MMM d, yyyy h:mm a");

        tokenMapping.put("LLLL", "EEEE, MMMM d, yyyy h:mm a");
        tokenMapping.put("llll", "EEE, MMM d, yyyy h:mm a");

        // create pattern to search for all tokens (literal texts in square brackets included)
        String tokenPatternString = tokenMapping.keySet().stream()
                .sorted((s1, s2) -> -s1.compareTo(s2))
                .collect(Collectors.joining("|", "\\[([^\\]]*)\\]|", ""));
        // Keys are sorted in reverse order so that each token comes before the shorter tokens it
        // starts with, e.g. MMMM before MMM, MM and M. Regex alternation takes the first
        // alternative that matches, so the longest token wins. Keys are joined unquoted, so each
        // one is read as a regular expression.
        tokenPattern = Pattern.compile(tokenPatternString);
    }

    /**
     * Parses pattern string and returns a new instance of <code>DateTimeFormatter</code> according to pattern
     * using converter rules from <code>tokenMapping</code>.
     * @param pattern momentjs format pattern
     * @return a new formatter for this pattern
     */
    public DateTimeFormatter toFormat(String pattern) {
        DateTimeFormatterBuilder builder = new DateTimeFormatterBuilder();

        // Example: YYYY-MM-DD [at] HH:mm gives yyyy, literal -, MM, literal -, dd, a space,
        // literal at, a space, HH, a colon and mm.
        Matcher tokenMatcher = tokenPattern.matcher(pattern);
        int currentPos = 0;
        while (tokenMatcher.find()) {
            int start = tokenMatcher.start();
            if (start > currentPos) {
                // Text between matches goes in through appendLiteral, so its letters are not read
                // as pattern letters; the T in YYYY-MM-DDTHH stays a literal T.
                builder.appendLiteral(pattern.substring(currentPos, start));
            }
            currentPos = tokenMatcher.end();

            // Group 1 is set only by the bracket alternative. A null means a token matched, and
            // every token match is a key, so the lookup never yields null.
            String literalText = tokenMatcher.group(1);
            if (literalText == null) {
                String token = tokenMatcher.group();
                builder.appendPattern(tokenMapping.get(token));
            } else {
                builder.appendLiteral(literalText);
            }
        }
        if (currentPos < pattern.length()) {
           builder.appendLiteral(pattern.substring(currentPos));
        }

        // The locale comes from Spring's thread-bound LocaleContextHolder and the zone from
        // TimeZoneContextHolder, both read when toFormat is called.
        return builder.toFormatter(LocaleContextHolder.getLocale())
                .withZone(TimeZoneContextHolder.getTimeZone().toZoneId());
    }

}
