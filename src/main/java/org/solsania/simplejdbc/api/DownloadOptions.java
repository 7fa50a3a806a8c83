/*
 * A tagged union of download settings, either csv or avro, plus an unknown case for other tags. A
 * private Base wrapper is read and written as the whole JSON object, such as {"type": "csv",
 * "csv": {...}}, and Jackson selects the wrapper from "type". Callers branch through accept, which
 * hands the payload to visitCsv or visitAvro, or only the tag to visitUnknown. Equality and
 * hashing go through the wrapper, so kind and payload must both match.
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

public final class DownloadOptions {
    /**
     * Exactly one wrapper, set once at construction.
     */
    private final Base value;

    @JsonCreator
    private DownloadOptions(Base value) {
        this.value = value;
    }

    @JsonValue
    private Base getValue() {
        return this.value;
    }

    /**
     * Null options fail in the wrapper's constructor, not in this factory.
     */
    public static DownloadOptions csv(CsvDownloadOptions value) {
        return new DownloadOptions(new CsvWrapper(value));
    }

    public static DownloadOptions avro(AvroDownloadOptions value) {
        return new DownloadOptions(new AvroWrapper(value));
    }

    /**
     * The wrapper chooses the visit method. Outside this class, accept is the only way to reach
     * the payload.
     */
    public <T> T accept(Visitor<T> visitor) {
        return this.value.accept(visitor);
    }

    @Override
    public boolean equals(Object other) {
        return this == other
                || (other instanceof DownloadOptions && this.value.equals(((DownloadOptions) other).value));
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(this.value);
    }

    @Override
    public String toString() {
        return "DownloadOptions{" + "value: " + this.value + "}";
    }

    /**
     * visitUnknown must be handled too. A tag other than csv or avro decodes without error and
     * lands there.
     */
    public interface Visitor<T> {
        T visitCsv(CsvDownloadOptions value);

        T visitAvro(AvroDownloadOptions value);

        T visitUnknown(String unknownType);
    }

    @JsonTypeInfo(
            use = JsonTypeInfo.Id.NAME,
            include = JsonTypeInfo.As.EXISTING_PROPERTY,
            property = "type",
            visible = true,
            defaultImpl = UnknownWrapper.class)
    @JsonSubTypes({
        @JsonSubTypes.Type(CsvWrapper.class),
        @JsonSubTypes.Type(AvroWrapper.class)
    })
    @JsonIgnoreProperties(
            ignoreUnknown = true)
    private interface Base {
        <T> T accept(Visitor<T> visitor);
    }

    @JsonTypeName("csv")
    private static final class CsvWrapper implements Base {
        private final CsvDownloadOptions value;

        @JsonCreator
        private CsvWrapper(@JsonSetter("csv") @Nonnull CsvDownloadOptions value) {
            // A JSON object tagged csv whose "csv" value is null fails this check.
            this.value = Preconditions.checkNotNull(value, "csv cannot be null");
        }

        @JsonProperty(value = "type", index = 0)
        private String getType() {
            return "csv";
        }

        @JsonProperty("csv")
        private CsvDownloadOptions getValue() {
            return this.value;
        }

        @Override
        public <T> T accept(Visitor<T> visitor) {
            return visitor.visitCsv(this.value);
        }

        @Override
        public boolean equals(Object other) {
            // Equal only to another CsvWrapper with an equal payload, never to an AvroWrapper.
            return this == other
                    || (other instanceof CsvWrapper && this.value.equals(((CsvWrapper) other).value));
        }

        @Override
        public int hashCode() {
            return Objects.hashCode(this.value);
        }

        @Override
        public String toString() {
            return "CsvWrapper{" + "value: " + this.value + "}";
        }
    }

    @JsonTypeName("avro")
    private static final class AvroWrapper implements Base {
        private final AvroDownloadOptions value;

        @JsonCreator
        private AvroWrapper(@JsonSetter("avro") @Nonnull AvroDownloadOptions value) {
            // A JSON object tagged avro whose "avro" value is null fails this check.
            this.value = Preconditions.checkNotNull(value, "avro cannot be null");
        }

        @JsonProperty(value = "type", index = 0)
        private String getType() {
            return "avro";
        }

        @JsonProperty("avro")
        private AvroDownloadOptions getValue() {
            return this.value;
        }

        @Override
        public <T> T accept(Visitor<T> visitor) {
            return visitor.visitAvro(this.value);
        }

        @Override
        public boolean equals(Object other) {
            return this == other
                    || (other instanceof AvroWrapper && this.value.equals(((AvroWrapper) other).value));
        }

        @Override
        public int hashCode() {
            return Objects.hashCode(this.value);
        }

        @Override
        public String toString() {
            return "AvroWrapper{" + "value: " + this.value + "}";
        }
    }

    /**
     * Keeps an unrecognised tag and all sibling properties, so they can be written back out.
     * Visitors see only the tag.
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
            // Called once for each property Jackson has no other place for. A repeated key keeps
            // the last value.
            this.value.put(key, val);
        }

        @Override
        public <T> T accept(Visitor<T> visitor) {
            return visitor.visitUnknown(this.type);
        }

        @Override
        public boolean equals(Object other) {
            // Compares the tag and the collected properties together.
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
