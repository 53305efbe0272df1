/*
 * Makes successive one-letter labels: getFirst gives "A", and getNext gives the character after
 * the label's first one.
 */
package com.brirenex.ji.adhoc.util;

public class ComplexFilterLetter {
    public static String getNext (String letter) {
        Character letterChar = letter.charAt(0);
        // Only the first character counts, and it steps by char code, so "Z" gives "[" and an
        // empty label throws.
        letterChar++;
        return letterChar.toString();
    }

    public static String getFirst() {
        return "A";
    }
}
