/*
 * Immutable request pairing a JDBC URL and a Query with an optional row limit. Construction goes
 * through the single-use nested Builder, used by of() and by Jackson; jdbcUrl and query must be
 * supplied, while limit starts as OptionalInt.empty() in the Builder. Setters reject null, the
 * constructor reports any field still null, and a second build() or any change after building
 * fails. Equality and the cached hash cover all three fields, including the OptionalInt.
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
import java.util.OptionalInt;

import javax.annotation.Nonnull;

@JsonDeserialize(
        builder = PreviewRequest.Builder.class)
public final class PreviewRequest {
    private final String jdbcUrl;

    private final Query query;

    /**
     * Empty when the caller gave no limit; limit(int) stores whatever int it is given.
     */
    private final OptionalInt limit;

    /**
     * Holds the computed hash, with zero meaning not yet computed, so a hash that really is zero
     * is recalculated on each call.
     */
    private int memoizedHashCode;

    private PreviewRequest(String jdbcUrl, Query query, OptionalInt limit) {
        validateFields(jdbcUrl, query, limit);
        this.jdbcUrl = jdbcUrl;
        this.query = query;
        this.limit = limit;
    }

    @JsonProperty("jdbcUrl")
    public String getJdbcUrl() {
        return this.jdbcUrl;
    }

    @JsonProperty("query")
    public Query getQuery() {
        return this.query;
    }

    @JsonProperty("limit")
    public OptionalInt getLimit() {
        return this.limit;
    }

    @Override
    public boolean equals(Object other) {
        return this == other || (other instanceof PreviewRequest && equalTo((PreviewRequest) other));
    }

    private boolean equalTo(PreviewRequest other) {
        // All three fields are non-null after construction, so equals is called on them directly;
        // OptionalInt.empty() differs from any OptionalInt.of(n).
        return (
                this.jdbcUrl.equals(other.jdbcUrl) &&
                this.query.equals(other.query) &&
                this.limit.equals(other.limit));
    }

    @Override
    public int hashCode() {
        int result = this.memoizedHashCode;
        if (result == 0) {
            result = Objects.hash(this.jdbcUrl, this.query, this.limit);
            this.memoizedHashCode = result;
        }
        return result;
    }

    @Override
    public String toString() {
        return "PreviewRequest{" +
                "jdbcUrl: " + this.jdbcUrl +
                ", query: " + this.query +
                ", limit: " + this.limit +
                "}";
    }

    /**
     * Takes the OptionalInt form, so callers without a limit pass OptionalInt.empty(); a null
     * argument fails in its setter.
     */
    public static PreviewRequest of(String jdbcUrl, Query query, OptionalInt limit) {
        return builder()
                .jdbcUrl(jdbcUrl)
                .query(query)
                .limit(limit)
                .build();
    }

    private static void validateFields(String jdbcUrl, Query query, OptionalInt limit) {
        // Since the Builder starts limit as empty and its setters reject null, in practice only
        // jdbcUrl and query can end up listed here.
        List<String> missingFields = null;
        missingFields = addFieldIfMissing(missingFields, jdbcUrl, "jdbcUrl");
        missingFields = addFieldIfMissing(missingFields, query, "query");
        missingFields = addFieldIfMissing(missingFields, limit, "limit");
        if (missingFields != null) {
            throw new SafeIllegalArgumentException(
                    "Some required fields have not been set",
                    SafeArg.of("missingFields", missingFields));
        }
    }

    /**
     * Appends fieldName when the value is null, allocating the list on the first miss; e.g. both
     * jdbcUrl and query unset yields [jdbcUrl, query].
     */
    private static List<String> addFieldIfMissing(List<String> prev, Object fieldValue, String fieldName) {
        List<String> missingFields = prev;
        if (fieldValue == null) {
            if (missingFields == null) {
                missingFields = new ArrayList<>(3);
            }
            missingFields.add(fieldName);
        }
        return missingFields;
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Unknown JSON properties are ignored instead of causing a failure.
     */
    @JsonIgnoreProperties(
            ignoreUnknown = true)
    public static final class Builder {
        private String jdbcUrl;

        private Query query;

        /**
         * Starts empty so a request built or deserialized without a limit still passes the
         * constructor check.
         */
        private OptionalInt limit = OptionalInt.empty();

        /**
         * Set by build(); checkNotBuilt() then rejects every later setter, from() or build() call.
         */
        boolean _buildInvoked;

        private Builder() {}

        public Builder from(PreviewRequest other) {
            checkNotBuilt();
            jdbcUrl(other.getJdbcUrl());
            query(other.getQuery());
            limit(other.getLimit());
            return this;
        }

        @JsonSetter("jdbcUrl")
        public Builder jdbcUrl(@Nonnull String jdbcUrl) {
            checkNotBuilt();
            this.jdbcUrl = Preconditions.checkNotNull(jdbcUrl, "jdbcUrl cannot be null");
            return this;
        }

        @JsonSetter("query")
        public Builder query(@Nonnull Query query) {
            checkNotBuilt();
            this.query = Preconditions.checkNotNull(query, "query cannot be null");
            return this;
        }

        /**
         * Nulls.SKIP makes a JSON null for limit leave the current value, so the limit stays empty
         * instead of failing the null check.
         */
        @JsonSetter(
                value = "limit",
                nulls = Nulls.SKIP)
        public Builder limit(@Nonnull OptionalInt limit) {
            checkNotBuilt();
            this.limit = Preconditions.checkNotNull(limit, "limit cannot be null");
            return this;
        }

        /**
         * Convenience overload wrapping a plain int, e.g. limit(100) stores OptionalInt.of(100).
         */
        public Builder limit(int limit) {
            checkNotBuilt();
            this.limit = OptionalInt.of(limit);
            return this;
        }

        public PreviewRequest build() {
            checkNotBuilt();
            _buildInvoked = true;
            return new PreviewRequest(jdbcUrl, query, limit);
        }

        private void checkNotBuilt() {
            Preconditions.checkState(!_buildInvoked, "Build has already been called");
        }
    }
}
