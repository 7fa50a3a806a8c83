/*
 * Represents an Avro compression choice as a closed set of known constants plus an open UNKNOWN
 * case, so strings outside the set still parse and round-trip. JSON is read through valueOf and
 * written through toString. Callers branch on the result either with get() and the Value enum or
 * with accept and a Visitor.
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
public final class AvroCompression {
    public static final AvroCompression SNAPPY = new AvroCompression(Value.SNAPPY, "SNAPPY");

    public static final AvroCompression BZIP2 = new AvroCompression(Value.BZIP2, "BZIP2");

    private static final List<AvroCompression> values =
            Collections.unmodifiableList(Arrays.asList(SNAPPY, BZIP2));

    private final Value value;
    private final String string;

    private AvroCompression(Value value, String string) {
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
        // Equality and hashing use only the upper-cased string, so valueOf("bzip2") equals BZIP2,
        // and two separately built unknowns such as "LZ4" are also equal.
        return this == other
                || (other instanceof AvroCompression
                && this.string.equals(((AvroCompression) other).string));
    }

    @Override
    public int hashCode() {
        return string.hashCode();
    }

    @JsonCreator(mode = JsonCreator.Mode.DELEGATING)
    public static AvroCompression valueOf(@Nonnull String value) {
        Preconditions.checkNotNull(value, "value cannot be null");
        // Locale.ROOT keeps upper-casing independent of the JVM default locale, which makes
        // matching case-insensitive; an unknown input like "lz4" becomes a new instance holding
        // UNKNOWN and "LZ4".
        String upperCasedValue = value.toUpperCase(Locale.ROOT);
        switch (upperCasedValue) {
            case "SNAPPY":
                return SNAPPY;

            case "BZIP2":
                return BZIP2;

            default:
                return new AvroCompression(Value.UNKNOWN, upperCasedValue);
        }
    }

    public <T> T accept(Visitor<T> visitor) {
        switch (value) {
            case SNAPPY:
                return visitor.visitSnappy();

            case BZIP2:
                return visitor.visitBzip2();

            case UNKNOWN:
            default:
                return visitor.visitUnknown(string);
        }
    }

    /**
     * Lists only the known constants SNAPPY and BZIP2; instances created for unknown strings are
     * never included.
     */
    public static List<AvroCompression> values() {
        return values;
    }

    public enum Value {
        SNAPPY,


        BZIP2,


        UNKNOWN
    }

    public interface Visitor<T> {
        T visitSnappy();

        T visitBzip2();

        T visitUnknown(String unknownType);
    }
}
