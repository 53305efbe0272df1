/*
 * Turns expression text into a tree of operators, variables, literals, lists and ranges by
 * recursive descent, one method per grammar level, so deeper levels bind tighter. A single cursor,
 * pos, moves forward through text; accept skips whitespace and advances only on a match, and a few
 * rules save and restore pos to back out. Nodes come from the evaluator, which also supplies extra
 * name characters. Unknown function and variable names collect in the two undefined sets while
 * parsing, so those sets are complete only after parse returns.
 */
package com.brirenex.commons.dataset.expr;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;

/**
 * Recursive-descent parser of the expression text. Grammar, loosest first:
 * <pre>
 * expr    := and ('or' and)*
 * and     := not ('and' not)*
 * not     := 'not' not | compare
 * compare := sum (('==' | '=' | '!=' | '&lt;&gt;' | '&lt;' | '&lt;=' | '&gt;' | '&gt;=') sum | 'not'? 'in' inRhs)?
 * sum     := product (('+' | '-') product)*
 * product := unary (('*' | '/' | '%') unary)*
 * unary   := '-' unary | primary
 * primary := literal | '(' expr ')' | name '(' (expr (',' expr)*)? ')' | name ('.' name)*
 * inRhs   := '(' expr (',' expr)* ')' | '(' expr ':' expr ')' | name ('.' name)*
 * name    := identifier | '[' text ']' | '"' text '"'
 * literal := number | 'text' | true | false | null | d'yyyy-MM-dd' | t'HH:mm:ss[.SSS]' | ts'yyyy-MM-dd HH:mm:ss[.SSS]'
 * </pre>
 * Keywords are matched in any letter case.
 */
class ExpressionParser {
    static final int COMPARISON_PRECEDENCE = 4;
    static final int NOT_PRECEDENCE = 3;
    /**
     * Matched after lowercasing, so isKeyword("AND") is true.
     */
    private static final List<String> KEYWORDS = Arrays.asList("and", "or", "not", "in", "true", "false", "null");

    private final ExpressionEvaluator evaluator;
    private final String text;
    /**
     * Characters the evaluator allows in unquoted names besides letters, digits, _ and $; empty
     * when it gives none.
     */
    private final String extraNameChars;
    private int pos;
    /**
     * Insertion-ordered and without duplicates: a name used twice is listed once, in order of
     * first use.
     */
    final Set<String> undefinedVariables = new LinkedHashSet<String>();
    final Set<String> undefinedFunctions = new LinkedHashSet<String>();

    ExpressionParser(ExpressionEvaluator evaluator, String text) {
        this.evaluator = evaluator;
        this.text = text;
        String escaped = evaluator.getEscapedVariableChars();
        this.extraNameChars = escaped == null ? "" : escaped;
    }

    static boolean isKeyword(String name) {
        return KEYWORDS.contains(name.toLowerCase());
    }

    Expression parse() {
        Expression e = parseOr();
        skipSpace();
        if (pos < text.length()) {
            // The whole text must be consumed: "a b" parses a, then fails here with the leftover
            // "b".
            throw error(DomELParsingException.Type.EXTRA_CHARS, text.substring(pos));
        }
        return e;
    }

    private DomELParsingException error(DomELParsingException.Type type, Object... args) {
        return new DomELParsingException(type, args).setExpressionString(text);
    }

    private void skipSpace() {
        while (pos < text.length() && Character.isWhitespace(text.charAt(pos))) pos++;
    }

    /**
     * Consumes the symbol if it comes next; word symbols must not run on into a name.
     */
    private boolean accept(String symbol) {
        skipSpace();
        if (!text.regionMatches(true, pos, symbol, 0, symbol.length())) return false;
        int end = pos + symbol.length();
        // Keeps a keyword from matching the start of a name: in "index", accept("in") sees x
        // follows and fails. Symbols ending in a non-letter, such as "(" or "ts'", skip this
        // check.
        if (Character.isLetter(symbol.charAt(symbol.length() - 1)) && end < text.length() && isNameChar(text.charAt(end))) return false;
        pos = end;
        return true;
    }

    private void expect(String symbol) {
        if (!accept(symbol)) {
            // At the end of the text the symbol is reported missing; otherwise the character
            // actually found is named with its position.
            if (pos >= text.length()) throw error(DomELParsingException.Type.MISSING, symbol);
            throw error(DomELParsingException.Type.MISMATCH, "expected " + symbol + " at position " + pos + " but found " + text.charAt(pos));
        }
    }

    private boolean isNameChar(char c) {
        return Character.isLetterOrDigit(c) || c == '_' || c == '$' || extraNameChars.indexOf(c) >= 0;
    }

    private Operator operator(String name, Expression... operands) {
        return evaluator.getOperator(name, operands);
    }

    private Expression parseOr() {
        return parseLogical("or");
    }

    private Expression parseLogical(String name) {
        // Or takes and-chains as operands and and takes not-terms, which makes and bind tighter
        // than or.
        Expression first = name.equals("or") ? parseLogical("and") : parseNot();
        if (!accept(name)) return first;
        // A chain builds one operator holding all operands: "a or b or c" gives one or with three
        // operands, not nested pairs.
        Operator op = operator(name, first);
        do {
            op.addOperand(name.equals("or") ? parseLogical("and") : parseNot());
        } while (accept(name));
        return op;
    }

    private Expression parseNot() {
        int start = pos;
        if (accept("not")) {
            Expression e = parseNot();
            // Not is a flag on the node, so "not not x" flips it twice and leaves x as it was.
            // Only operators and variables carry the flag; "not 5" fails, quoting the text from
            // the not onward.
            if (e instanceof Operator) {
                ((Operator) e).setNot(!((Operator) e).isNot());
            } else if (e instanceof Variable) {
                ((Variable) e).setNot(!((Variable) e).isNot());
            } else {
                throw error(DomELParsingException.Type.INVALID_NOT_EXPRESSION, text.substring(start, pos));
            }
            return e;
        }
        return parseComparison();
    }

    private Expression parseComparison() {
        Expression lhs = parseSum();
        // Two-character symbols come before their one-character prefixes: with "<" first, "a <= b"
        // would take "<" and then fail on "= b". "=" is last so "==" is never split.
        String[][] ops = {{"==", "equals"}, {"!=", "notEqual"}, {"<>", "notEqual"}, {"<=", "lessOrEqual"},
                {">=", "greaterOrEqual"}, {"<", "less"}, {">", "greater"}, {"=", "equals"}};
        for (String[] op : ops) {
            // One comparison per level: in "a < b < c" the "< c" is left unread, and parse then
            // fails on it.
            if (accept(op[0])) return operator(op[1], lhs, parseSum());
        }
        int save = pos;
        boolean not = accept("not");
        if (accept("in")) {
            Operator in = operator("in", lhs, parseInRhs());
            in.setNot(not);
            return in;
        }
        // Backs out of a not that no in follows, leaving it for the callers to reject.
        pos = save;
        return lhs;
    }

    private Expression parseInRhs() {
        skipSpace();
        // Without parentheses the right side is a single primary, as in "x in y".
        if (!accept("(")) return parsePrimary();
        ExpressionList list = evaluator.getList();
        if (accept(")")) return list;
        Expression first = parseOr();
        // A colon after the first item makes a range: "x in (1 : 10)".
        if (accept(":")) {
            Range range = evaluator.getExpressionFactory().getRange(first, parseOr());
            expect(")");
            return range;
        }
        list.addMember(first);
        while (accept(",")) list.addMember(parseOr());
        expect(")");
        // A lone variable in parentheses, "x in (y)", is returned bare; a lone literal such as (5)
        // stays a one-member list.
        if (list.getMembers().size() == 1 && first instanceof Variable) return first;
        return list;
    }

    private Expression parseSum() {
        Expression e = parseProduct();
        while (true) {
            // Left-associative: "a - b - c" builds subtract(subtract(a, b), c).
            if (accept("+")) e = operator("add", e, parseProduct());
            else if (accept("-")) e = operator("subtract", e, parseProduct());
            else return e;
        }
    }

    private Expression parseProduct() {
        Expression e = parseUnary();
        while (true) {
            if (accept("*")) e = operator("multiply", e, parseUnary());
            else if (accept("/")) e = operator("divide", e, parseUnary());
            else if (accept("%")) e = operator("percentRatio", e, parseUnary());
            else return e;
        }
    }

    private Expression parseUnary() {
        if (accept("-")) {
            Expression e = parseUnary();
            // A minus before a number literal folds into a negative literal, so "-5" gives literal
            // -5. Integer, Long and BigDecimal are the number types readNumber produces.
            if (e instanceof Literal && e.getValue() instanceof Number) {
                Object v = e.getValue();
                // 2147483648 is read as a Long, so -2147483648 stays a Long.
                return evaluator.getLiteral(v instanceof BigDecimal ? ((BigDecimal) v).negate()
                        : v instanceof Long ? (Object) (-(Long) v) : (Object) (-(Integer) v));
            }
            // Anything else becomes 0 minus the operand: "-x" gives subtract(0, x).
            return operator("subtract", evaluator.getLiteral(0), e);
        }
        return parsePrimary();
    }

    private Expression parsePrimary() {
        skipSpace();
        if (pos >= text.length()) throw error(DomELParsingException.Type.MISSING, "expression");
        char c = text.charAt(pos);
        if (c == '(') {
            pos++;
            Expression e = parseOr();
            expect(")");
            // Only operators record the parentheses; other nodes come back unchanged.
            if (e instanceof Operator) ((Operator) e).setParen(true);
            return e;
        }
        if (c == '\'') return evaluator.getString(readQuoted('\''));
        // A leading dot starts a number only when a digit follows, so ".5" is a number.
        if (Character.isDigit(c) || (c == '.' && pos + 1 < text.length() && Character.isDigit(text.charAt(pos + 1)))) {
            return readNumber();
        }
        int start = pos;
        // The quote in each prefix keeps plain names such as d or ts from matching here.
        if (accept("ts'")) return dateLiteral("ts", start);
        if (accept("d'")) return dateLiteral("d", start);
        if (accept("t'")) return dateLiteral("t", start);
        // The word check in accept stops "trueValue" from reading as true followed by Value.
        if (accept("true")) return evaluator.getBoolean(true);
        if (accept("false")) return evaluator.getBoolean(false);
        if (accept("null")) return evaluator.getLiteral(null);
        return parseNameOrCall();
    }

    private Expression dateLiteral(String prefix, int start) {
        // accept consumed the opening quote; stepping back puts pos on it, where readQuoted
        // expects it.
        pos--;
        String value = readQuoted('\'');
        try {
            if (prefix.equals("d")) return evaluator.getDate(DateLiteral.parse(value));
            if (prefix.equals("t")) return evaluator.getTime(TimeLiteral.parse(value, null));
            return evaluator.getTimestamp(TimestampLiteral.parse(value, (TimeZone) null));
        } catch (IllegalArgumentException e) {
            DomELParsingException.Type type = prefix.equals("d") ? DomELParsingException.Type.INVALID_DATE
                    : prefix.equals("t") ? DomELParsingException.Type.INVALID_TIME : DomELParsingException.Type.INVALID_TIMESTAMP;
            throw error(type, value, e.getMessage());
        }
    }

    private Expression readNumber() {
        int start = pos;
        while (pos < text.length() && (Character.isDigit(text.charAt(pos)) || text.charAt(pos) == '.')) pos++;
        if (pos < text.length() && (text.charAt(pos) == 'e' || text.charAt(pos) == 'E')) {
            pos++;
            if (pos < text.length() && (text.charAt(pos) == '+' || text.charAt(pos) == '-')) pos++;
            while (pos < text.length() && Character.isDigit(text.charAt(pos))) pos++;
        }
        String n = text.substring(start, pos);
        try {
            // Plain digits give an Integer within int range and a Long beyond it: 12 gives
            // Integer, 3000000000 gives Long. A dot or exponent gives BigDecimal, as in 1.5e3.
            if (n.indexOf('.') < 0 && n.indexOf('e') < 0 && n.indexOf('E') < 0) {
                long l = Long.parseLong(n);
                return evaluator.getLiteral(l >= Integer.MIN_VALUE && l <= Integer.MAX_VALUE ? (Object) (int) l : (Object) l);
            }
            return evaluator.getDecimal(new BigDecimal(n));
        } catch (NumberFormatException e) {
            throw error(DomELParsingException.Type.INVALID_CHARACTER, n, start);
        }
    }

    /**
     * Reads text up to the closing quote. A doubled quote stands for one; a backslash before the
     * quote or another backslash escapes it.
     */
    private String readQuoted(char close) {
        int start = pos;
        pos++;
        StringBuilder sb = new StringBuilder();
        while (pos < text.length()) {
            char c = text.charAt(pos);
            // A backslash escapes only the closing quote or a backslash: 'a\'b' reads a'b.
            if (c == '\\' && pos + 1 < text.length() && (text.charAt(pos + 1) == close || text.charAt(pos + 1) == '\\')) {
                c = text.charAt(++pos);
            } else if (c == close) {
                // 'it''s' reads it's: the first quote of the pair is skipped and the second
                // appended.
                if (pos + 1 < text.length() && text.charAt(pos + 1) == close) pos++;
                else break;
            }
            sb.append(c);
            pos++;
        }
        if (pos >= text.length()) {
            // An unclosed quote puts pos back on the opening quote before failing.
            pos = start;
            throw error(DomELParsingException.Type.MISSING, String.valueOf(close));
        }
        pos++;
        return sb.toString();
    }

    private String[] readName() {
        skipSpace();
        if (pos >= text.length()) throw error(DomELParsingException.Type.MISSING, "name");
        char c = text.charAt(pos);
        if (c == '[') {
            // A bracketed name ends at the first ], with no escape, so it cannot contain ].
            int end = text.indexOf(']', pos);
            if (end < 0) throw error(DomELParsingException.Type.MISSING, "]");
            String name = text.substring(pos + 1, end);
            pos = end + 1;
            // Returns the name together with the name of its quote-type constant.
            return new String[]{name, Variable.QuoteType.BRACKETS.name()};
        }
        if (c == '"') return new String[]{readQuoted('"'), Variable.QuoteType.DOUBLE_QUOTES.name()};
        int start = pos;
        while (pos < text.length() && isNameChar(text.charAt(pos))) pos++;
        if (pos == start) throw error(DomELParsingException.Type.INVALID_CHARACTER, String.valueOf(c), pos);
        return new String[]{text.substring(start, pos), Variable.QuoteType.NONE.name()};
    }

    private Expression parseNameOrCall() {
        String[] first = readName();
        // Only unquoted names can be calls; [f](x) reads as a variable, and the "(x)" left over
        // fails.
        if (first[1].equals("NONE") && accept("(")) {
            // An unknown function is recorded but still built, so parsing goes on.
            if (evaluator.getExpressionFactory().getOperatorDefinition(first[0]) == null) undefinedFunctions.add(first[0]);
            Operator f = operator(first[0]);
            if (!accept(")")) {
                do {
                    f.addOperand(parseOr());
                } while (accept(","));
                expect(")");
            }
            return f;
        }
        StringBuilder fullName = new StringBuilder(first[0]);
        List<String[]> parts = new java.util.ArrayList<String[]>();
        parts.add(first);
        // Dots join parts only when written tight: "a.b" is one name, while "a. b" and "a .b" stop
        // before the dot, since no space is skipped here.
        while (pos < text.length() && text.charAt(pos) == '.' && !(pos + 1 < text.length() && Character.isWhitespace(text.charAt(pos + 1)))) {
            pos++;
            String[] part = readName();
            parts.add(part);
            fullName.append('.').append(part[0]);
        }
        return variable(fullName.toString(), parts);
    }

    /**
     * A variable registered under the whole dotted name wins; otherwise the first name is looked
     * up and the rest are its properties. Names nobody defines become plain variables.
     */
    private Expression variable(String fullName, List<String[]> parts) {
        // Only a dotted name is looked up whole, so "a.b" may be registered as a variable of its
        // own.
        Variable v = parts.size() > 1 ? evaluator.getExistingVariable(fullName) : null;
        if (v != null) return v;
        String[] first = parts.get(0);
        v = evaluator.getVariable(first[0]);
        if (v == null) {
            undefinedVariables.add(fullName);
            v = new Variable(first[0]);
            v.setEvaluator(evaluator);
        }
        Variable.QuoteType q = Variable.QuoteType.valueOf(first[1]);
        // When a quoted name's quote type differs from that of the top-level variable returned,
        // the new type is set on a clone, not on the returned object.
        if (q != Variable.QuoteType.NONE && v.getQuoteType() != q && v.getParent() == null) {
            v = (Variable) v.clone();
            v.setQuoteType(q);
        }
        for (int i = 1; i < parts.size(); i++) {
            Expression p = v.getProperty(parts.get(i)[0]);
            Variable child;
            // A property that is a variable is reused and given the evaluator if it has none;
            // otherwise a new child with parent v is made.
            if (p instanceof Variable) {
                child = (Variable) p;
                if (child.getEvaluator() == null) child.setEvaluator(evaluator);
            } else {
                child = new Variable(parts.get(i)[0]);
                child.setEvaluator(evaluator);
                child.setParent(v);
            }
            Variable.QuoteType cq = Variable.QuoteType.valueOf(parts.get(i)[1]);
            // Unquoted parts keep the child's existing quote type.
            if (cq != Variable.QuoteType.NONE) child.setQuoteType(cq);
            v = child;
        }
        return v;
    }
}
