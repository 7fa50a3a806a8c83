/*
 * Immutable JSON-mapped result holding a row count as a SafeLong and a column count as an int,
 * built only through the nested Builder. Because columnCount is a primitive whose default 0 cannot
 * signal absence, the builder keeps a separate initialized flag, and build() rejects a response
 * whose columnCount was never set. A missing rowCount is instead caught as null by the private
 * constructor. Equality, the cached hash and toString cover both fields.
 */
package org.solsania.simplejdbc.api;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonSetter;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.palantir.conjure.java.lib.SafeLong;
import com.palantir.logsafe.Preconditions;
import com.palantir.logsafe.SafeArg;
import com.palantir.logsafe.exceptions.SafeIllegalArgumentException;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import javax.annotation.Nonnull;

@JsonDeserialize(builder = StatsResponse.Builder.class)
public final class StatsResponse {
  private final SafeLong rowCount;

  private final int columnCount;

  /**
   * Zero means not yet computed; a true hash of zero is simply recomputed each call, which is
   * harmless because both fields are final.
   */
  private int memoizedHashCode;

  private StatsResponse(@Nonnull SafeLong rowCount, int columnCount) {
    // Only rowCount can be null here; the int is checked for being set by the builder before this
    // constructor runs.
    validateFields(rowCount);
    this.rowCount = rowCount;
    this.columnCount = columnCount;
  }

  @JsonProperty("rowCount")
  public SafeLong getRowCount() {
    return rowCount;
  }

  @JsonProperty("columnCount")
  public int getColumnCount() {
    return columnCount;
  }

  @Override
  public boolean equals(Object other) {
    return this == other
        || (other instanceof StatsResponse
            && equalTo((StatsResponse) other));
  }

  private boolean equalTo(StatsResponse other) {
    return rowCount.equals(other.rowCount)
        && columnCount == other.columnCount;
  }

  @Override
  public int hashCode() {
    int result = memoizedHashCode;
    if (result == 0) {
      result = Objects.hash(rowCount, columnCount);
      memoizedHashCode = result;
    }

    return result;
  }

  @Override
  public String toString() {
    return "StatsResponse{"
        + "rowCount: " + rowCount
        + ", columnCount: " + columnCount
        + "}";
  }

  /**
   * Both values go through the builder, so a null rowCount fails in its setter before the
   * constructor is reached.
   */
  public static StatsResponse of(SafeLong rowCount, int columnCount) {
    return builder().rowCount(rowCount).columnCount(columnCount).build();
  }

  private static void validateFields(SafeLong rowCount) {
    List<String> missingFields = null;
    missingFields = addFieldIfMissing(missingFields, rowCount, "rowCount");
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
        result = new ArrayList<>(1);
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
    private SafeLong rowCount;

    private int columnCount;
    /**
     * Tells an explicit columnCount of 0 apart from one never set; JSON that lacks columnCount
     * leaves this false, so build() throws.
     */
    private boolean _columnCountInitialized = false;

    boolean _buildInvoked;

    private Builder() {}

    public Builder from(StatsResponse other) {
      checkNotBuilt();
      rowCount(other.getRowCount());
      columnCount(other.getColumnCount());
      return this;
    }

    @JsonSetter("rowCount")
    public Builder rowCount(@Nonnull SafeLong rowCount) {
      checkNotBuilt();
      this.rowCount = Preconditions.checkNotNull(rowCount, "rowCount cannot be null");
      return this;
    }

    @JsonSetter("columnCount")
    public Builder columnCount(int columnCount) {
      checkNotBuilt();
      this.columnCount = columnCount;
      this._columnCountInitialized = true;
      return this;
    }

    private void validatePrimitiveFieldsHaveBeenInitialized() {
      List<String> missingFields = null;
      // Resolves to the Builder's own boolean version, since Java looks for this method name in
      // the innermost enclosing class first; the outer Object version would treat a boxed false as
      // present, because it only tests for null.
      missingFields = addFieldIfMissing(missingFields, _columnCountInitialized, "columnCount");
      if (missingFields != null) {
        throw new SafeIllegalArgumentException(
            "Some required fields have not been set", SafeArg.of("missingFields", missingFields));
      }
    }

    private static List<String> addFieldIfMissing(List<String> prev,
        boolean fieldInitialized, String fieldName) {
      List<String> missingFields = prev;
      if (!fieldInitialized) {
        if (missingFields == null) {
          missingFields = new ArrayList<>(1);
        }
        missingFields.add(fieldName);
      }
      return missingFields;
    }

    public StatsResponse build() {
      checkNotBuilt();
      // The flag is set before validation, so a build() that throws for a missing columnCount
      // still uses up the builder, and a retry fails the state check.
      _buildInvoked = true;
      validatePrimitiveFieldsHaveBeenInitialized();
      // The constructor then checks rowCount, so a builder with neither field set reports
      // columnCount first and never reaches the rowCount check.
      return new StatsResponse(rowCount, columnCount);
    }

    private void checkNotBuilt() {
      Preconditions.checkState(!_buildInvoked, "Build has already been called");
    }
  }
}
