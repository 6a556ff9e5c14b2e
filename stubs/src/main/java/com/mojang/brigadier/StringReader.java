// Stand-in for brigadier: a cursor over command input with readers for words and numbers.
package com.mojang.brigadier;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.DynamicCommandExceptionType;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import java.util.function.Function;

public class StringReader {
    /**
     * Brigadier takes these error types from CommandSyntaxException.BUILT_IN_EXCEPTIONS, while
     * this stub declares its own, with the same message texts.
     */
    public static final SimpleCommandExceptionType EXPECTED_INT =
            new SimpleCommandExceptionType(new LiteralMessage("Expected integer"));
    public static final DynamicCommandExceptionType INVALID_INT =
            new DynamicCommandExceptionType(v -> new LiteralMessage("Invalid integer '" + v + "'"));
    public static final SimpleCommandExceptionType EXPECTED_DOUBLE =
            new SimpleCommandExceptionType(new LiteralMessage("Expected double"));
    public static final DynamicCommandExceptionType INVALID_DOUBLE =
            new DynamicCommandExceptionType(v -> new LiteralMessage("Invalid double '" + v + "'"));

    private final String string;
    private int cursor;

    public StringReader(String string) {
        this.string = string;
    }

    public StringReader(StringReader other) {
        this.string = other.string;
        this.cursor = other.cursor;
    }

    public String getString() {
        return string;
    }

    public int getCursor() {
        return cursor;
    }

    public void setCursor(int cursor) {
        this.cursor = cursor;
    }

    public boolean canRead(int length) {
        return cursor + length <= string.length();
    }

    public boolean canRead() {
        return canRead(1);
    }

    public char peek() {
        return string.charAt(cursor);
    }

    public char read() {
        return string.charAt(cursor++);
    }

    public void skip() {
        cursor++;
    }

    public static boolean isAllowedInUnquotedString(char c) {
        return c >= '0' && c <= '9' || c >= 'A' && c <= 'Z' || c >= 'a' && c <= 'z'
                || c == '_' || c == '-' || c == '.' || c == '+';
    }

    private static boolean isNumberChar(char c) {
        return c >= '0' && c <= '9' || c == '.' || c == '-';
    }

    public String readUnquotedString() {
        int start = cursor;
        while (canRead() && isAllowedInUnquotedString(peek())) skip();
        return string.substring(start, cursor);
    }

    private String readNumber() {
        int start = cursor;
        while (canRead() && isNumberChar(peek())) skip();
        return string.substring(start, cursor);
    }

    public int readInt() throws CommandSyntaxException {
        return readNumber(Integer::parseInt, EXPECTED_INT, INVALID_INT);
    }

    public double readDouble() throws CommandSyntaxException {
        return readNumber(Double::parseDouble, EXPECTED_DOUBLE, INVALID_DOUBLE);
    }

    /** Reads a number with parse; the cursor goes back to its start when the text is not one. */
    private <N> N readNumber(Function<String, N> parse, SimpleCommandExceptionType expected,
            DynamicCommandExceptionType invalid) throws CommandSyntaxException {
        int start = cursor;
        String number = readNumber();
        if (number.isEmpty()) throw expected.createWithContext(this);
        try {
            return parse.apply(number);
        } catch (NumberFormatException e) {
            cursor = start;
            throw invalid.createWithContext(this, number);
        }
    }
}
