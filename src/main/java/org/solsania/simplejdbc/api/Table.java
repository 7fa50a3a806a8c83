/*
 * Immutable JSON-mapped value naming a table by its TableLocator and a type string, both required.
 * The nested Builder, which Jackson uses for deserialization and which ignores unknown JSON
 * properties, null-checks each setter. It is single-use and hands its fields to the private
 * constructor, which lists every still-unset field in one SafeIllegalArgumentException. Equality
 * compares locator and type, and the hash is cached after its first computation.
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

@JsonDeserialize(builder = Table.Builder.class)
public final class Table {
  private final TableLocator locator;

  private final String type;

  private int memoizedHashCode;

  private Table(@Nonnull TableLocator locator, @Nonnull String type) {
    // Reports all gaps at once; Table.builder().build() fails with missingFields [locator, type],
    // in that order.
    validateFields(locator, type);
    this.locator = locator;
    this.type = type;
  }

  @JsonProperty("locator")
  public TableLocator getLocator() {
    return locator;
  }

  @JsonProperty("type")
  public String getType() {
    return type;
  }

  @Override
  public boolean equals(Object other) {
    return this == other
        || (other instanceof Table
            && equalTo((Table) other));
  }

  private boolean equalTo(Table other) {
    // Uses TableLocator.equals, so two tables match only if catalog, schema and table name also
    // match, with an empty Optional differing from a present one.
    return locator.equals(other.locator)
        && type.equals(other.type);
  }

  @Override
  public int hashCode() {
    int result = memoizedHashCode;
    if (result == 0) {
      // Objects.hash also hashes the locator, whose own hash is cached, so this is cheap after the
      // first call on each.
      result = Objects.hash(locator, type);
      memoizedHashCode = result;
    }

    return result;
  }

  @Override
  public String toString() {
    return "Table{"
        + "locator: " + locator
        + ", type: " + type
        + "}";
  }

  public static Table of(TableLocator locator, String type) {
    return builder().locator(locator).type(type).build();
  }

  private static void validateFields(TableLocator locator, String type) {
    List<String> missingFields = null;
    missingFields = addFieldIfMissing(missingFields, locator, "locator");
    missingFields = addFieldIfMissing(missingFields, type, "type");
    if (missingFields != null) {
      throw new SafeIllegalArgumentException("Some required fields have not been set",
          SafeArg.of("missingFields", missingFields));
    }
  }

  private static List<String> addFieldIfMissing(List<String> prev,
      Object fieldValue, String fieldName) {
    List<String> result = prev;
    if (fieldValue == null) {
      // Capacity two fits the worst case, where both required fields are missing.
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
    private TableLocator locator;

    private String type;

    boolean _buildInvoked;

    private Builder() {}

    /**
     * Goes through the setters, so the copy is null-checked and rejected once this builder has
     * built.
     */
    public Builder from(Table other) {
      checkNotBuilt();
      locator(other.getLocator());
      type(other.getType());
      return this;
    }

    @JsonSetter("locator")
    public Builder locator(@Nonnull TableLocator locator) {
      checkNotBuilt();
      this.locator = Preconditions.checkNotNull(locator, "locator cannot be null");
      return this;
    }

    @JsonSetter("type")
    public Builder type(@Nonnull String type) {
      checkNotBuilt();
      this.type = Preconditions.checkNotNull(type, "type cannot be null");
      return this;
    }

    public Table build() {
      checkNotBuilt();
      // Set before the constructor validates, so a build() that throws for missing fields still
      // leaves the builder spent.
      _buildInvoked = true;
      return new Table(locator, type);
    }

    private void checkNotBuilt() {
      Preconditions.checkState(!_buildInvoked, "Build has already been called");
    }
  }
}
