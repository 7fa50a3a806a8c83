/*
 * Immutable SQL statement: the SQL text plus an optional list of parameter values. It is built
 * only through the single-use nested Builder, used by of() and Jackson; sql is required, while
 * parameterValues starts as Optional.empty() and can be set either as an Optional or as a bare
 * list. Setters reject null, the constructor reports unset fields, and any call after build()
 * fails. Equality and the cached hash cover both fields.
 */
package org.solsania.simplejdbc.api;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonSetter;
import com.fasterxml.jackson.annotation.Nulls;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.palantir.logsafe.Preconditions;
import com.palantir.logsafe.SafeArg;
import com.palantir.logsafe.exceptions.SafeIllegalArgumentException;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Function;

import javax.annotation.Nonnull;

@JsonDeserialize(
        builder = Statement.Builder.class)
public final class Statement {
    private final String sql;

    /**
     * Empty means no parameter list was given, which is a different value from a present empty
     * list.
     */
    private final Optional<List<ParameterValue>> parameterValues;

    /**
     * Zero marks the hash as not yet computed; a hash that really is zero is recomputed each time.
     */
    private int memoizedHashCode;

    private Statement(String sql, Optional<List<ParameterValue>> parameterValues) {
        validateFields(sql, parameterValues);
        this.sql = sql;
        this.parameterValues = parameterValues;
    }

    @JsonProperty("sql")
    public String getSql() {
        return this.sql;
    }

    @JsonProperty("parameterValues")
    public Optional<List<ParameterValue>> getParameterValues() {
        return this.parameterValues;
    }

    @Override
    public boolean equals(Object other) {
        return this == other || (other instanceof Statement && equalTo((Statement) other));
    }

    private boolean equalTo(Statement other) {
        // Both fields are non-null after construction, so this compares directly; e.g.
        // Optional.empty() against Optional.of(List.of()) makes two statements unequal even with
        // the same sql.
        return this.sql.equals(other.sql) && this.parameterValues.equals(other.parameterValues);
    }

    @Override
    public int hashCode() {
        int result = this.memoizedHashCode;
        if (result == 0) {
            result = Objects.hash(this.sql, this.parameterValues);
            this.memoizedHashCode = result;
        }
        return result;
    }

    @Override
    public String toString() {
        return "Statement{" + "sql: " + this.sql + ", parameterValues: " + this.parameterValues + "}";
    }

    /**
     * Always stores a present Optional; a null list throws from Optional.of before reaching the
     * setter's named check.
     */
    public static Statement of(String sql, List<ParameterValue> parameterValues) {
        return builder().sql(sql).parameterValues(Optional.of(parameterValues)).build();
    }

    private static void validateFields(String sql, Optional<List<ParameterValue>> parameterValues) {
        // parameterValues starts as empty and its setters reject null, so only sql can end up
        // listed here.
        List<String> missingFields = null;
        missingFields = addFieldIfMissing(missingFields, sql, "sql");
        missingFields = addFieldIfMissing(missingFields, parameterValues, "parameterValues");
        if (missingFields != null) {
            throw new SafeIllegalArgumentException(
                    "Some required fields have not been set", SafeArg.of("missingFields", missingFields));
        }
    }

    /**
     * Appends fieldName on a null value, creating the list on the first miss, and returns prev as
     * is otherwise.
     */
    private static List<String> addFieldIfMissing(List<String> prev, Object fieldValue, String fieldName) {
        List<String> missingFields = prev;
        if (fieldValue == null) {
            if (missingFields == null) {
                missingFields = new ArrayList<>(2);
            }
            missingFields.add(fieldName);
        }
        return missingFields;
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Unknown JSON properties are skipped rather than failing deserialization.
     */
    @JsonIgnoreProperties(
            ignoreUnknown = true)
    public static final class Builder {
        private String sql;

        /**
         * Default so that a statement without parameters still passes the constructor check.
         */
        private Optional<List<ParameterValue>> parameterValues = Optional.empty();

        /**
         * Set by build(); checkNotBuilt() then rejects every later call on this Builder.
         */
        boolean _buildInvoked;

        private Builder() {}

        public Builder from(Statement other) {
            checkNotBuilt();
            sql(other.getSql());
            parameterValues(other.getParameterValues());
            return this;
        }

        @JsonSetter("sql")
        public Builder sql(@Nonnull String sql) {
            checkNotBuilt();
            this.sql = Preconditions.checkNotNull(sql, "sql cannot be null");
            return this;
        }

        /**
         * A JSON null is skipped, keeping the current value, which is empty unless set before.
         */
        @JsonSetter(
                value = "parameterValues",
                nulls = Nulls.SKIP)
        public Builder parameterValues(@Nonnull Optional<? extends List<ParameterValue>> parameterValues) {
            checkNotBuilt();
            // map(Function.identity()) turns the wildcard Optional into
            // Optional<List<ParameterValue>> without a cast; an empty Optional stays empty.
            this.parameterValues = Preconditions
                    .checkNotNull(parameterValues, "parameterValues cannot be null")
                    .map(Function.identity());
            return this;
        }

        /**
         * Wraps a bare list, e.g. parameterValues(List.of(v)) stores Optional.of([v]).
         */
        public Builder parameterValues(@Nonnull List<ParameterValue> parameterValues) {
            checkNotBuilt();
            this.parameterValues = Optional.of(
                    Preconditions.checkNotNull(parameterValues, "parameterValues cannot be null"));
            return this;
        }

        public Statement build() {
            checkNotBuilt();
            _buildInvoked = true;
            return new Statement(sql, parameterValues);
        }

        private void checkNotBuilt() {
            Preconditions.checkState(!_buildInvoked, "Build has already been called");
        }
    }
}
