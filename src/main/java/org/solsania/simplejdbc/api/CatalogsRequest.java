/*
 * Carries the JDBC URL for a catalogs request as an immutable value whose one field, jdbcUrl, is
 * required. It is created via of or via the single-use Builder, which JSON deserialization also
 * uses. A null passed to the setter fails immediately, while a URL that was never set fails in the
 * constructor at build time. Equality, hash and toString depend only on jdbcUrl.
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

@JsonDeserialize(builder = CatalogsRequest.Builder.class)
public final class CatalogsRequest {
    private final String jdbcUrl;

    private CatalogsRequest(String jdbcUrl) {
        validateFields(jdbcUrl);
        this.jdbcUrl = jdbcUrl;
    }

    @JsonProperty("jdbcUrl")
    public String getJdbcUrl() {
        return jdbcUrl;
    }

    @Override
    public boolean equals(Object other) {
        return this == other
                || (other instanceof CatalogsRequest && this.equalTo((CatalogsRequest) other));
    }

    private boolean equalTo(CatalogsRequest other) {
        // jdbcUrl cannot be null here because validateFields rejects null in the constructor.
        return jdbcUrl.equals(other.jdbcUrl);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(jdbcUrl);
    }

    @Override
    public String toString() {
        return "CatalogsRequest{" + "jdbcUrl: " + jdbcUrl + "}";
    }

    public static CatalogsRequest of(String jdbcUrl) {
        return builder().jdbcUrl(jdbcUrl).build();
    }

    /**
     * If the builder never received a URL, build ends here with a SafeIllegalArgumentException
     * whose missingFields arg is [jdbcUrl].
     */
    private static void validateFields(String jdbcUrl) {
        List<String> missingFields = null;
        missingFields = addFieldIfMissing(missingFields, jdbcUrl, "jdbcUrl");
        if (missingFields != null) {
            throw new SafeIllegalArgumentException(
                    "Some required fields have not been set",
                    SafeArg.of("missingFields", missingFields));
        }
    }

    private static List<String> addFieldIfMissing(
            List<String> prev, Object fieldValue, String fieldName) {
        List<String> missingFields = prev;
        if (fieldValue == null) {
            if (missingFields == null) {
                missingFields = new ArrayList<>(1);
            }
            missingFields.add(fieldName);
        }
        return missingFields;
    }

    public static Builder builder() {
        return new Builder();
    }

    @JsonIgnoreProperties(
            ignoreUnknown = true
    )
    public static final class Builder {
        private String jdbcUrl;

        private Builder() {
        }

        /**
         * Copies the other request's URL into this builder so it can be changed before build; this
         * fails if this builder has already built.
         */
        public Builder from(CatalogsRequest other) {
            checkNotBuilt();
            jdbcUrl(other.getJdbcUrl());
            return this;
        }

        @JsonSetter("jdbcUrl")
        public Builder jdbcUrl(@Nonnull String jdbcUrl) {
            checkNotBuilt();
            this.jdbcUrl = Preconditions.checkNotNull(jdbcUrl, "jdbcUrl cannot be null");
            return this;
        }

        /**
         * Marks the builder as used before validation, so a failed build cannot be retried on the
         * same builder and a second call fails the state check instead.
         */
        public CatalogsRequest build() {
            checkNotBuilt();
            _buildInvoked = true;
            return new CatalogsRequest(jdbcUrl);
        }

        private void checkNotBuilt() {
            Preconditions.checkState(!_buildInvoked, "Build has already been called");
        }

        boolean _buildInvoked;
    }
}
