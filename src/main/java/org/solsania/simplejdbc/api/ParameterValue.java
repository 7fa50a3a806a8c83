/*
 * A tagged union for a parameter value that is either a string or an int, plus an unknown case for
 * other tags. The JSON looks like {"type": "integer", "integer": 5}; Jackson reads the wrapper
 * from "type", and the wrapper's own getters write it. Callers read the value only through accept,
 * which calls visitString, visitInteger with a primitive int, or visitUnknown with the raw tag.
 * Equality and hashing go through the wrapper.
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

public final class ParameterValue {
    private final Base value;

    @JsonCreator
    private ParameterValue(Base value) {
        this.value = value;
    }

    @JsonValue
    private Base getValue() {
        return this.value;
    }

    /**
     * A null string fails in StringWrapper's constructor.
     */
    public static ParameterValue string(String value) {
        return new ParameterValue(new StringWrapper(value));
    }

    /**
     * The int is boxed on the way in, so this factory can never trip the wrapper's null check.
     */
    public static ParameterValue integer(int value) {
        return new ParameterValue(new IntegerWrapper(value));
    }

    public <T> T accept(Visitor<T> visitor) {
        return this.value.accept(visitor);
    }

    @Override
    public boolean equals(Object other) {
        return this == other
                || (other instanceof ParameterValue && this.value.equals(((ParameterValue) other).value));
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(this.value);
    }

    @Override
    public String toString() {
        return "ParameterValue{" + "value: " + this.value + "}";
    }

    /**
     * visitInteger gets an unboxed int, never null. visitUnknown gets only the tag.
     */
    public interface Visitor<T> {
        T visitString(String value);

        T visitInteger(int value);

        T visitUnknown(String unknownType);
    }

    @JsonTypeInfo(
            use = JsonTypeInfo.Id.NAME,
            include = JsonTypeInfo.As.EXISTING_PROPERTY,
            property = "type",
            visible = true,
            defaultImpl = UnknownWrapper.class)
    @JsonSubTypes({
        @JsonSubTypes.Type(StringWrapper.class),
        @JsonSubTypes.Type(IntegerWrapper.class)
    })
    @JsonIgnoreProperties(
            ignoreUnknown = true)
    private interface Base {
        <T> T accept(Visitor<T> visitor);
    }

    @JsonTypeName("string")
    private static final class StringWrapper implements Base {
        private final String value;

        @JsonCreator
        private StringWrapper(@JsonSetter("string") @Nonnull String value) {
            // A JSON object tagged string whose "string" value is null fails here.
            this.value = Preconditions.checkNotNull(value, "string cannot be null");
        }

        @JsonProperty(value = "type", index = 0)
        private String getType() {
            return "string";
        }

        @JsonProperty("string")
        private String getValue() {
            return this.value;
        }

        @Override
        public <T> T accept(Visitor<T> visitor) {
            return visitor.visitString(this.value);
        }

        @Override
        public boolean equals(Object other) {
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

    @JsonTypeName("integer")
    private static final class IntegerWrapper implements Base {
        private final int value;

        /**
         * Takes a boxed Integer so that a JSON null reaches the null check. Once it passes, the
         * value is unboxed into the int field.
         */
        @JsonCreator
        private IntegerWrapper(@JsonSetter("integer") @Nonnull Integer value) {
            this.value = Preconditions.checkNotNull(value, "integer cannot be null");
        }

        @JsonProperty(value = "type", index = 0)
        private String getType() {
            return "integer";
        }

        @JsonProperty("integer")
        private int getValue() {
            return this.value;
        }

        @Override
        public <T> T accept(Visitor<T> visitor) {
            return visitor.visitInteger(this.value);
        }

        @Override
        public boolean equals(Object other) {
            // A primitive comparison: integer(7) equals integer(7) and nothing of another kind.
            return this == other
                    || (other instanceof IntegerWrapper && this.value == ((IntegerWrapper) other).value);
        }

        @Override
        public int hashCode() {
            // Boxes the int, whose hash is the value itself, so integer(7) hashes to 7.
            return Objects.hashCode(this.value);
        }

        @Override
        public String toString() {
            return "IntegerWrapper{" + "value: " + this.value + "}";
        }
    }

    /**
     * Keeps an unrecognised tag plus every other property for re-output. Visitors receive only the
     * tag.
     */
    private static final class UnknownWrapper implements Base {
        private final String type;

        private final Map<String, Object> value = new HashMap<>();

        @JsonCreator
        private UnknownWrapper(@JsonSetter("type") @Nonnull String type) {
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
            return visitor.visitUnknown(this.type);
        }

        @Override
        public boolean equals(Object other) {
            // Equality needs both the same tag and the same collected properties.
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
