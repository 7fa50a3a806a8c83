/*
 * A tagged union of seven column kinds, each carrying a SimpleColumnType, plus an unknown case for
 * tags with no matching wrapper. The outer class holds one private Base wrapper, and @JsonCreator
 * with @JsonValue make it read and write as that wrapper's JSON object, such as {"type": "string",
 * "string": {...}}. Jackson picks the wrapper from the "type" property. Callers branch on the kind
 * only through accept with a Visitor, which forwards to the one visit method matching the wrapper.
 * Equality and hashing delegate to the wrapper, so two values match only when both kind and
 * payload match.
 */
package org.solsania.simplejdbc.api;

import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonAnySetter;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonSetter;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.fasterxml.jackson.annotation.JsonValue;
import com.palantir.logsafe.Preconditions;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import javax.annotation.Nonnull;

public final class ColumnType {
    /**
     * Holds exactly one case. The factories below are the only public way to build one.
     */
    private final Base value;

    @JsonCreator
    private ColumnType(Base value) {
        this.value = value;
    }

    @JsonValue
    private Base getValue() {
        return this.value;
    }

    /**
     * Each factory wraps the payload in the wrapper for its kind. A null payload fails in that
     * wrapper's constructor, so no factory returns a ColumnType with null inside.
     */
    public static ColumnType string(SimpleColumnType value) {
        return new ColumnType(new StringWrapper(value));
    }

    public static ColumnType integer(SimpleColumnType value) {
        return new ColumnType(new IntegerWrapper(value));
    }

    public static ColumnType long_(SimpleColumnType value) {
        return new ColumnType(new LongWrapper(value));
    }

    public static ColumnType double_(SimpleColumnType value) {
        return new ColumnType(new DoubleWrapper(value));
    }

    public static ColumnType boolean_(SimpleColumnType value) {
        return new ColumnType(new BooleanWrapper(value));
    }

    public static ColumnType timestamp(SimpleColumnType value) {
        return new ColumnType(new TimestampWrapper(value));
    }

    public static ColumnType binary(SimpleColumnType value) {
        return new ColumnType(new BinaryWrapper(value));
    }

    /**
     * The wrapper, not a type test here, picks which visit method runs. A value built by
     * timestamp(x) reaches visitTimestamp(x).
     */
    public <T> T accept(Visitor<T> visitor) {
        return this.value.accept(visitor);
    }

    @Override
    public boolean equals(Object other) {
        return this == other
                || (other instanceof ColumnType && this.value.equals(((ColumnType) other).value));
    }

    @Override
    public int hashCode() {
        // Equals the wrapper's hash, which for the known kinds is just the payload's hash. So
        // string(x) and integer(x) share a hash, yet stay unequal because wrapper equality also
        // checks the class.
        return Objects.hashCode(this.value);
    }

    @Override
    public String toString() {
        return "ColumnType{" + "value: " + this.value + "}";
    }

    /**
     * Implementers must cover every case, including visitUnknown. That method receives only the
     * unrecognised tag, not its payload.
     */
    public interface Visitor<T> {
        T visitString(SimpleColumnType value);

        T visitInteger(SimpleColumnType value);

        T visitLong(SimpleColumnType value);

        T visitDouble(SimpleColumnType value);

        T visitBoolean(SimpleColumnType value);

        T visitTimestamp(SimpleColumnType value);

        T visitBinary(SimpleColumnType value);

        T visitUnknown(String unknownType);
    }

    @JsonTypeInfo(
            use = JsonTypeInfo.Id.NAME,
            include = JsonTypeInfo.As.EXISTING_PROPERTY,
            property = "type",
            visible = true,
            defaultImpl = UnknownWrapper.class)
    @JsonSubTypes({
        // A new kind needs an entry here, a wrapper, a factory and a Visitor method. Otherwise its
        // tag decodes as unknown.
        @JsonSubTypes.Type(StringWrapper.class),
        @JsonSubTypes.Type(IntegerWrapper.class),
        @JsonSubTypes.Type(LongWrapper.class),
        @JsonSubTypes.Type(DoubleWrapper.class),
        @JsonSubTypes.Type(BooleanWrapper.class),
        @JsonSubTypes.Type(TimestampWrapper.class),
        @JsonSubTypes.Type(BinaryWrapper.class)
    })
    @JsonIgnoreProperties(
            ignoreUnknown = true)
    private interface Base {
        <T> T accept(Visitor<T> visitor);
    }

    @JsonTypeName("string")
    private static final class StringWrapper implements Base {
        private final SimpleColumnType value;

        @JsonCreator
        private StringWrapper(@JsonSetter("string") @Nonnull SimpleColumnType value) {
            // Jackson routes the "string" property here. A null payload fails this check, so the
            // wrapper never holds null.
            this.value = Preconditions.checkNotNull(value, "string cannot be null");
        }

        /**
         * index = 0 writes the tag before the payload. This getter, not Jackson's type handling,
         * is what emits the tag.
         */
        @JsonProperty(value = "type", index = 0)
        private String getType() {
            return "string";
        }

        @JsonProperty("string")
        private SimpleColumnType getValue() {
            return this.value;
        }

        @Override
        public <T> T accept(Visitor<T> visitor) {
            return visitor.visitString(this.value);
        }

        @Override
        public boolean equals(Object other) {
            // Requires the same wrapper class, so payload equality alone never makes two different
            // kinds equal.
            return this == other
                    || (other instanceof StringWrapper && this.value.equals(((StringWrapper) other).value));
        }

        @Override
        public int hashCode() {
            return Objects.hashCode(this.value);
        }

        @Override
        public String toString() {
            return "StringWrapper{" + "value: " + this.value + "}";
        }
    }

    /**
     * The integer kind, tagged "integer" as type name, getType result and payload key. accept
     * routes it to visitInteger.
     */
    @JsonTypeName("integer")
    private static final class IntegerWrapper implements Base {
        private final SimpleColumnType value;

        @JsonCreator
        private IntegerWrapper(@JsonSetter("integer") @Nonnull SimpleColumnType value) {
            this.value = Preconditions.checkNotNull(value, "integer cannot be null");
        }

        @JsonProperty(value = "type", index = 0)
        private String getType() {
            return "integer";
        }

        @JsonProperty("integer")
        private SimpleColumnType getValue() {
            return this.value;
        }

        @Override
        public <T> T accept(Visitor<T> visitor) {
            return visitor.visitInteger(this.value);
        }

        @Override
        public boolean equals(Object other) {
            return this == other
                    || (other instanceof IntegerWrapper && this.value.equals(((IntegerWrapper) other).value));
        }

        @Override
        public int hashCode() {
            return Objects.hashCode(this.value);
        }

        @Override
        public String toString() {
            return "IntegerWrapper{" + "value: " + this.value + "}";
        }
    }

    /**
     * The long kind, tagged "long" in all three places. accept routes it to visitLong.
     */
    @JsonTypeName("long")
    private static final class LongWrapper implements Base {
        private final SimpleColumnType value;

        @JsonCreator
        private LongWrapper(@JsonSetter("long") @Nonnull SimpleColumnType value) {
            this.value = Preconditions.checkNotNull(value, "long cannot be null");
        }

        @JsonProperty(value = "type", index = 0)
        private String getType() {
            return "long";
        }

        @JsonProperty("long")
        private SimpleColumnType getValue() {
            return this.value;
        }

        @Override
        public <T> T accept(Visitor<T> visitor) {
            return visitor.visitLong(this.value);
        }

        @Override
        public boolean equals(Object other) {
            return this == other
                    || (other instanceof LongWrapper && this.value.equals(((LongWrapper) other).value));
        }

        @Override
        public int hashCode() {
            return Objects.hashCode(this.value);
        }

        @Override
        public String toString() {
            return "LongWrapper{" + "value: " + this.value + "}";
        }
    }

    /**
     * The double kind, tagged "double" in all three places. accept routes it to visitDouble.
     */
    @JsonTypeName("double")
    private static final class DoubleWrapper implements Base {
        private final SimpleColumnType value;

        @JsonCreator
        private DoubleWrapper(@JsonSetter("double") @Nonnull SimpleColumnType value) {
            this.value = Preconditions.checkNotNull(value, "double cannot be null");
        }

        @JsonProperty(value = "type", index = 0)
        private String getType() {
            return "double";
        }

        @JsonProperty("double")
        private SimpleColumnType getValue() {
            return this.value;
        }

        @Override
        public <T> T accept(Visitor<T> visitor) {
            return visitor.visitDouble(this.value);
        }

        @Override
        public boolean equals(Object other) {
            return this == other
                    || (other instanceof DoubleWrapper && this.value.equals(((DoubleWrapper) other).value));
        }

        @Override
        public int hashCode() {
            return Objects.hashCode(this.value);
        }

        @Override
        public String toString() {
            return "DoubleWrapper{" + "value: " + this.value + "}";
        }
    }

    /**
     * The boolean kind, tagged "boolean" in all three places. accept routes it to visitBoolean.
     */
    @JsonTypeName("boolean")
    private static final class BooleanWrapper implements Base {
        private final SimpleColumnType value;

        @JsonCreator
        private BooleanWrapper(@JsonSetter("boolean") @Nonnull SimpleColumnType value) {
            this.value = Preconditions.checkNotNull(value, "boolean cannot be null");
        }

        @JsonProperty(value = "type", index = 0)
        private String getType() {
            return "boolean";
        }

        @JsonProperty("boolean")
        private SimpleColumnType getValue() {
            return this.value;
        }

        @Override
        public <T> T accept(Visitor<T> visitor) {
            return visitor.visitBoolean(this.value);
        }

        @Override
        public boolean equals(Object other) {
            return this == other
                    || (other instanceof BooleanWrapper && this.value.equals(((BooleanWrapper) other).value));
        }

        @Override
        public int hashCode() {
            return Objects.hashCode(this.value);
        }

        @Override
        public String toString() {
            return "BooleanWrapper{" + "value: " + this.value + "}";
        }
    }

    /**
     * The timestamp kind, tagged "timestamp" in all three places. accept routes it to
     * visitTimestamp.
     */
    @JsonTypeName("timestamp")
    private static final class TimestampWrapper implements Base {
        private final SimpleColumnType value;

        @JsonCreator
        private TimestampWrapper(@JsonSetter("timestamp") @Nonnull SimpleColumnType value) {
            this.value = Preconditions.checkNotNull(value, "timestamp cannot be null");
        }

        @JsonProperty(value = "type", index = 0)
        private String getType() {
            return "timestamp";
        }

        @JsonProperty("timestamp")
        private SimpleColumnType getValue() {
            return this.value;
        }

        @Override
        public <T> T accept(Visitor<T> visitor) {
            return visitor.visitTimestamp(this.value);
        }

        @Override
        public boolean equals(Object other) {
            return this == other
                    || (other instanceof TimestampWrapper && this.value.equals(((TimestampWrapper) other).value));
        }

        @Override
        public int hashCode() {
            return Objects.hashCode(this.value);
        }

        @Override
        public String toString() {
            return "TimestampWrapper{" + "value: " + this.value + "}";
        }
    }

    /**
     * The binary kind, tagged "binary" in all three places. accept routes it to visitBinary.
     */
    @JsonTypeName("binary")
    private static final class BinaryWrapper implements Base {
        private final SimpleColumnType value;

        @JsonCreator
        private BinaryWrapper(@JsonSetter("binary") @Nonnull SimpleColumnType value) {
            this.value = Preconditions.checkNotNull(value, "binary cannot be null");
        }

        @JsonProperty(value = "type", index = 0)
        private String getType() {
            return "binary";
        }

        @JsonProperty("binary")
        private SimpleColumnType getValue() {
            return this.value;
        }

        @Override
        public <T> T accept(Visitor<T> visitor) {
            return visitor.visitBinary(this.value);
        }

        @Override
        public boolean equals(Object other) {
            return this == other
                    || (other instanceof BinaryWrapper && this.value.equals(((BinaryWrapper) other).value));
        }

        @Override
        public int hashCode() {
            return Objects.hashCode(this.value);
        }

        @Override
        public String toString() {
            return "BinaryWrapper{" + "value: " + this.value + "}";
        }
    }

    /**
     * The fallback for any tag with no matching wrapper. It keeps the raw tag and the other
     * properties, so such a value can be decoded, handed to visitUnknown and written back with its
     * properties kept.
     */
    private static final class UnknownWrapper implements Base {
        private final String type;

        private final Map<String, Object> value = new HashMap<>();

        @JsonCreator
        private UnknownWrapper(@JsonSetter("type") @Nonnull String type) {
            // The tag arrives through the visible "type" property. A null tag fails here.
            this.type = Preconditions.checkNotNull(type, "type cannot be null");
        }

        @JsonProperty(value = "type", index = 0)
        private String getType() {
            return this.type;
        }

        @JsonAnyGetter
        private Map<String, Object> getValue() {
            return this.value;
        }

        @JsonAnySetter
        private void put(String key, Object val) {
            this.value.put(key, val);
        }

        @Override
        public <T> T accept(Visitor<T> visitor) {
            // Only the tag reaches the visitor. The collected properties serve equality, toString
            // and output.
            return visitor.visitUnknown(this.type);
        }

        @Override
        public boolean equals(Object other) {
            // Unlike the known wrappers, equality also compares the collected properties. Two
            // unknown values with the same tag but different properties are not equal.
            return this == other
                    || (other instanceof UnknownWrapper
                    && this.type.equals(((UnknownWrapper) other).type)
                    && this.value.equals(((UnknownWrapper) other).value));
        }

        @Override
        public int hashCode() {
            return Objects.hash(this.type, this.value);
        }

        @Override
        public String toString() {
            return "UnknownWrapper{" + "type: " + this.type + ", value: " + this.value + "}";
        }
    }
}
