/*
 * Immutable value holding a JDBC URL, a Query and DownloadOptions, all three required. Instances
 * come only from the nested Builder, whether through of(), builder() or Jackson deserialization,
 * which the annotation routes through the Builder's @JsonSetter methods and then build(). Setters
 * reject null one field at a time, and the private constructor then checks that every field was
 * set, reporting all missing names at once. A Builder is single-use: once build() runs, any
 * further call on it fails. Equality and the cached hash code are computed over all three fields.
 */
package org.solsania.simplejdbc.api;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonSetter;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.palantir.logsafe.Preconditions;
import com.palantir.logsafe.SafeArg;
import com.palantir.logsafe.exceptions.SafeIllegalArgumentException;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import javax.annotation.Nonnull;

@JsonDeserialize(
        builder = DownloadRequest.Builder.class)
public final class DownloadRequest {
    private final String jdbcUrl;

    private final Query query;

    private final DownloadOptions downloadOptions;

    /**
     * Cache for hashCode(); zero means not yet computed, so a request whose hash really is zero
     * recomputes it on every call.
     */
    private int memoizedHashCode;

    private DownloadRequest(String jdbcUrl, Query query, DownloadOptions downloadOptions) {
        // Runs before assignment so an object with a null field is never created; a setter that
        // was never called leaves its field null and is caught here.
        validateFields(jdbcUrl, query, downloadOptions);
        this.jdbcUrl = jdbcUrl;
        this.query = query;
        this.downloadOptions = downloadOptions;
    }

    @JsonProperty("jdbcUrl")
    public String getJdbcUrl() {
        return this.jdbcUrl;
    }

    @JsonProperty("query")
    public Query getQuery() {
        return this.query;
    }

    @JsonProperty("downloadOptions")
    public DownloadOptions getDownloadOptions() {
        return this.downloadOptions;
    }

    @Override
    public boolean equals(Object other) {
        return this == other || (other instanceof DownloadRequest && equalTo((DownloadRequest) other));
    }

    private boolean equalTo(DownloadRequest other) {
        // No null checks are needed because the constructor guarantees all three fields are
        // non-null.
        return (
                this.jdbcUrl.equals(other.jdbcUrl) &&
                this.query.equals(other.query) &&
                this.downloadOptions.equals(other.downloadOptions));
    }

    @Override
    public int hashCode() {
        int result = this.memoizedHashCode;
        if (result == 0) {
            result = Objects.hash(this.jdbcUrl, this.query, this.downloadOptions);
            this.memoizedHashCode = result;
        }
        return result;
    }

    @Override
    public String toString() {
        return "DownloadRequest{" +
                "jdbcUrl: " + this.jdbcUrl +
                ", query: " + this.query +
                ", downloadOptions: " + this.downloadOptions +
                "}";
    }

    /**
     * Because the arguments pass through the setters, a null argument fails there with that
     * field's own message before validateFields runs.
     */
    public static DownloadRequest of(String jdbcUrl, Query query, DownloadOptions downloadOptions) {
        return builder()
                .jdbcUrl(jdbcUrl)
                .query(query)
                .downloadOptions(downloadOptions)
                .build();
    }

    private static void validateFields(String jdbcUrl, Query query, DownloadOptions downloadOptions) {
        // Stays null while every field is present, so the normal path allocates no list; e.g.
        // jdbcUrl and downloadOptions both null gives missingFields [jdbcUrl, downloadOptions].
        List<String> missingFields = null;
        missingFields = addFieldIfMissing(missingFields, jdbcUrl, "jdbcUrl");
        missingFields = addFieldIfMissing(missingFields, query, "query");
        missingFields = addFieldIfMissing(missingFields, downloadOptions, "downloadOptions");
        if (missingFields != null) {
            throw new SafeIllegalArgumentException(
                    "Some required fields have not been set",
                    SafeArg.of("missingFields", missingFields));
        }
    }

    /**
     * Returns prev unchanged when the value is present; otherwise appends fieldName, creating the
     * list on the first missing field.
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
     * Unknown JSON properties are dropped instead of failing deserialization.
     */
    @JsonIgnoreProperties(
            ignoreUnknown = true)
    public static final class Builder {
        private String jdbcUrl;

        private Query query;

        private DownloadOptions downloadOptions;

        /**
         * Set by build(); checkNotBuilt() then rejects every later setter, from() or build() call,
         * so one Builder yields at most one instance.
         */
        boolean _buildInvoked;

        private Builder() {}

        /**
         * Copies every field of other through the normal setters, so the null and already-built
         * checks still apply; other must be non-null.
         */
        public Builder from(DownloadRequest other) {
            checkNotBuilt();
            jdbcUrl(other.getJdbcUrl());
            query(other.getQuery());
            downloadOptions(other.getDownloadOptions());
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

        @JsonSetter("downloadOptions")
        public Builder downloadOptions(@Nonnull DownloadOptions downloadOptions) {
            checkNotBuilt();
            this.downloadOptions = Preconditions.checkNotNull(downloadOptions, "downloadOptions cannot be null");
            return this;
        }

        public DownloadRequest build() {
            checkNotBuilt();
            _buildInvoked = true;
            return new DownloadRequest(jdbcUrl, query, downloadOptions);
        }

        private void checkNotBuilt() {
            Preconditions.checkState(!_buildInvoked, "Build has already been called");
        }
    }
}
