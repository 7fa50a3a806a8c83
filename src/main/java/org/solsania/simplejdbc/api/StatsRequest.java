/*
 * Immutable value pairing a JDBC URL with a Query, read from and written to JSON through Jackson.
 * Deserialization goes through the nested Builder, whose setters reject null. Its build() passes
 * the collected fields to the private constructor, which checks them again and reports every unset
 * field in one exception. A builder yields one instance; any later call on it fails its state
 * check. Equality and the lazily cached hash cover both fields.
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

@JsonDeserialize(builder = StatsRequest.Builder.class)
public final class StatsRequest {
  private final String jdbcUrl;

  private final Query query;

  /**
   * Zero means not yet computed, so a hash that really is zero is recomputed on each call; this
   * stays correct because both fields are final and every thread computes the same value.
   */
  private int memoizedHashCode;

  private StatsRequest(@Nonnull String jdbcUrl, @Nonnull Query query) {
    // Builder setters reject null, but build() can run before a setter was ever called, so this
    // catches fields left unset; builder().jdbcUrl(u).build() fails with missingFields [query].
    validateFields(jdbcUrl, query);
    this.jdbcUrl = jdbcUrl;
    this.query = query;
  }

  @JsonProperty("jdbcUrl")
  public String getJdbcUrl() {
    return jdbcUrl;
  }

  @JsonProperty("query")
  public Query getQuery() {
    return query;
  }

  @Override
  public boolean equals(Object other) {
    return this == other
        || (other instanceof StatsRequest
            && equalTo((StatsRequest) other));
  }

  private boolean equalTo(StatsRequest other) {
    return jdbcUrl.equals(other.jdbcUrl)
        && query.equals(other.query);
  }

  @Override
  public int hashCode() {
    int result = memoizedHashCode;
    if (result == 0) {
      result = Objects.hash(jdbcUrl, query);
      memoizedHashCode = result;
    }

    return result;
  }

  @Override
  public String toString() {
    return "StatsRequest{"
        + "jdbcUrl: " + jdbcUrl
        + ", query: " + query
        + "}";
  }

  public static StatsRequest of(String jdbcUrl, Query query) {
    return builder().jdbcUrl(jdbcUrl).query(query).build();
  }

  private static void validateFields(String jdbcUrl, Query query) {
    // Starts null so the usual all-present case allocates nothing; addFieldIfMissing creates the
    // list only on the first missing field.
    List<String> missingFields = null;
    missingFields = addFieldIfMissing(missingFields, jdbcUrl, "jdbcUrl");
    missingFields = addFieldIfMissing(missingFields, query, "query");
    if (missingFields != null) {
      throw new SafeIllegalArgumentException("Some required fields have not been set",
          SafeArg.of("missingFields", missingFields));
    }
  }

  private static List<String> addFieldIfMissing(List<String> prev,
      Object fieldValue, String fieldName) {
    List<String> result = prev;
    if (fieldValue == null) {
      if (result == null) {
        result = new ArrayList<>(2);
      }
      result.add(fieldName);
    }
    return result;
  }

  public static Builder builder() {
    return new Builder();
  }

  @JsonIgnoreProperties(ignoreUnknown = true)
  public static final class Builder {
    private String jdbcUrl;

    private Query query;

    /**
     * Set by build(); from(), every setter and build() itself then fail checkNotBuilt, so one
     * builder cannot produce two instances or change after building.
     */
    boolean _buildInvoked;

    private Builder() {}

    /**
     * Copies through the public setters, so the same null and state checks apply; other itself
     * must be non-null.
     */
    public Builder from(StatsRequest other) {
      checkNotBuilt();
      jdbcUrl(other.getJdbcUrl());
      query(other.getQuery());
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

    public StatsRequest build() {
      checkNotBuilt();
      _buildInvoked = true;
      return new StatsRequest(jdbcUrl, query);
    }

    private void checkNotBuilt() {
      Preconditions.checkState(!_buildInvoked, "Build has already been called");
    }
  }
}
