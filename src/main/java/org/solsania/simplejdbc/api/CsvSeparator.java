/*
 * Models the CSV separator as three known constants, COMMA, PIPE and TAB, plus an UNKNOWN case
 * that keeps any other upper-cased name, so unrecognised values survive a JSON read and write.
 * valueOf parses and toString serializes. get or accept let callers branch on the kind.
 */
package org.solsania.simplejdbc.api;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;
import com.google.errorprone.annotations.Immutable;
import com.palantir.logsafe.Preconditions;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import javax.annotation.Nonnull;

@Immutable
public final class CsvSeparator {
    public static final CsvSeparator COMMA = new CsvSeparator(Value.COMMA, "COMMA");

    public static final CsvSeparator PIPE = new CsvSeparator(Value.PIPE, "PIPE");

    public static final CsvSeparator TAB = new CsvSeparator(Value.TAB, "TAB");

    private static final List<CsvSeparator> values =
            Collections.unmodifiableList(Arrays.asList(COMMA, PIPE, TAB));

    private final Value value;
    private final String string;

    private CsvSeparator(Value value, String string) {
        this.value = value;
        this.string = string;
    }

    public Value get() {
        return value;
    }

    @JsonValue
    @Override
    public String toString() {
        return string;
    }

    @Override
    public boolean equals(Object other) {
        // Two separators are equal when their upper-cased names match, whatever their Value;
        // valueOf("pipe") returns the PIPE constant itself.
        return this == other
                || (other instanceof CsvSeparator
                && this.string.equals(((CsvSeparator) other).string));
    }

    @Override
    public int hashCode() {
        return string.hashCode();
    }

    @JsonCreator(mode = JsonCreator.Mode.DELEGATING)
    public static CsvSeparator valueOf(@Nonnull String value) {
        Preconditions.checkNotNull(value, "value cannot be null");
        // Upper-casing is locale-independent, which makes matching case-insensitive; an input like
        // "semicolon" yields a new UNKNOWN instance named "SEMICOLON", and accept then calls
        // visitUnknown("SEMICOLON").
        String upperCasedValue = value.toUpperCase(Locale.ROOT);
        switch (upperCasedValue) {
            case "COMMA":
                return COMMA;

            case "PIPE":
                return PIPE;

            case "TAB":
                return TAB;

            default:
                return new CsvSeparator(Value.UNKNOWN, upperCasedValue);
        }
    }

    /**
     * A visitor must handle every known kind plus unknown; the default branch routes any Value
     * without its own case to visitUnknown.
     */
    public <T> T accept(Visitor<T> visitor) {
        switch (value) {
            case COMMA:
                return visitor.visitComma();

            case PIPE:
                return visitor.visitPipe();

            case TAB:
                return visitor.visitTab();

            case UNKNOWN:
            default:
                return visitor.visitUnknown(string);
        }
    }

    /**
     * Returns only COMMA, PIPE and TAB, in that order.
     */
    public static List<CsvSeparator> values() {
        return values;
    }

    public enum Value {
        COMMA,


        PIPE,


        TAB,


        UNKNOWN
    }

    public interface Visitor<T> {
        T visitComma();

        T visitPipe();

        T visitTab();

        T visitUnknown(String unknownType);
    }
}
