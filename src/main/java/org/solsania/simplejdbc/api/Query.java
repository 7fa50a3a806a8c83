/*
 * A tagged union describing what to query: a Statement, a TableLocator, or an unknown case for
 * other tags. One private Base wrapper is read and written as the whole JSON object, such as
 * {"type": "table", "table": {...}}, with Jackson picking the wrapper from "type". Callers branch
 * through accept, which passes the payload to visitStatement or visitTable, or only the tag to
 * visitUnknown. Equality and hashing go through the wrapper.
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

public final class Query {
    private final Base value;

    @JsonCreator
    private Query(Base value) {
        this.value = value;
    }

    @JsonValue
    private Base getValue() {
        return this.value;
    }

    /**
     * Null payloads fail in the wrapper's constructor, not in these factories.
     */
    public static Query statement(Statement value) {
        return new Query(new StatementWrapper(value));
    }

    public static Query table(TableLocator value) {
        return new Query(new TableWrapper(value));
    }

    /**
     * The wrapper, not the caller, picks the visit method. No public getter exposes the payload
     * directly.
     */
    public <T> T accept(Visitor<T> visitor) {
        return this.value.accept(visitor);
    }

    @Override
    public boolean equals(Object other) {
        return this == other
                || (other instanceof Query && this.value.equals(((Query) other).value));
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(this.value);
    }

    @Override
    public String toString() {
        return "Query{" + "value: " + this.value + "}";
    }

    /**
     * Implementations must handle visitUnknown, since any tag besides statement and table decodes
     * into it.
     */
    public interface Visitor<T> {
        T visitStatement(Statement value);

        T visitTable(TableLocator value);

        T visitUnknown(String unknownType);
    }

    @JsonTypeInfo(
            use = JsonTypeInfo.Id.NAME,
            include = JsonTypeInfo.As.EXISTING_PROPERTY,
            property = "type",
            visible = true,
            defaultImpl = UnknownWrapper.class)
    @JsonSubTypes({
        @JsonSubTypes.Type(StatementWrapper.class),
        @JsonSubTypes.Type(TableWrapper.class)
    })
    @JsonIgnoreProperties(
            ignoreUnknown = true)
    private interface Base {
        <T> T accept(Visitor<T> visitor);
    }

    @JsonTypeName("statement")
    private static final class StatementWrapper implements Base {
        private final Statement value;

        @JsonCreator
        private StatementWrapper(@JsonSetter("statement") @Nonnull Statement value) {
            // A JSON object tagged statement whose "statement" value is null fails here.
            this.value = Preconditions.checkNotNull(value, "statement cannot be null");
        }

        @JsonProperty(value = "type", index = 0)
        private String getType() {
            return "statement";
        }

        @JsonProperty("statement")
        private Statement getValue() {
            return this.value;
        }

        @Override
        public <T> T accept(Visitor<T> visitor) {
            return visitor.visitStatement(this.value);
        }

        @Override
        public boolean equals(Object other) {
            return this == other
                    || (other instanceof StatementWrapper && this.value.equals(((StatementWrapper) other).value));
        }

        @Override
        public int hashCode() {
            return Objects.hashCode(this.value);
        }

        @Override
        public String toString() {
            return "StatementWrapper{" + "value: " + this.value + "}";
        }
    }

    @JsonTypeName("table")
    private static final class TableWrapper implements Base {
        private final TableLocator value;

        @JsonCreator
        private TableWrapper(@JsonSetter("table") @Nonnull TableLocator value) {
            // A JSON object tagged table whose "table" value is null fails here.
            this.value = Preconditions.checkNotNull(value, "table cannot be null");
        }

        @JsonProperty(value = "type", index = 0)
        private String getType() {
            return "table";
        }

        @JsonProperty("table")
        private TableLocator getValue() {
            return this.value;
        }

        @Override
        public <T> T accept(Visitor<T> visitor) {
            return visitor.visitTable(this.value);
        }

        @Override
        public boolean equals(Object other) {
            // Only another TableWrapper with an equal locator matches, never a StatementWrapper.
            return this == other
                    || (other instanceof TableWrapper && this.value.equals(((TableWrapper) other).value));
        }

        @Override
        public int hashCode() {
            return Objects.hashCode(this.value);
        }

        @Override
        public String toString() {
            return "TableWrapper{" + "value: " + this.value + "}";
        }
    }

    /**
     * Keeps an unrecognised tag and its sibling properties so they survive decoding and re-output.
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
            // Collects each property Jackson can't map elsewhere. A repeated key keeps the last
            // value.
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
