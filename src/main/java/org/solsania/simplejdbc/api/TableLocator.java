/*
 * Immutable JSON-mapped address of a table: an optional catalog, an optional schema and a required
 * table name. The nested Builder starts catalog and schema as Optional.empty(), so omitting them
 * yields empty Optionals rather than nulls; in practice only table can be reported missing.
 * build() is single-use, and the private constructor throws a list of unset fields. Equality and
 * the cached hash treat an empty Optional and a present one as different, so two locators with the
 * same table, one with a schema and one without, are not equal.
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

import javax.annotation.Nonnull;

@JsonDeserialize(builder = TableLocator.Builder.class)
public final class TableLocator {
  private final Optional<String> catalog;

  private final Optional<String> schema;

  private final String table;

  /**
   * Zero marks the hash as not yet computed; a real zero hash is just recomputed, which is
   * harmless since every field is final.
   */
  private int memoizedHashCode;

  private TableLocator(
      @Nonnull Optional<String> catalog, @Nonnull Optional<String> schema, @Nonnull String table) {
    validateFields(catalog, schema, table);
    this.catalog = catalog;
    this.schema = schema;
    this.table = table;
  }

  @JsonProperty("catalog")
  public Optional<String> getCatalog() {
    return catalog;
  }

  @JsonProperty("schema")
  public Optional<String> getSchema() {
    return schema;
  }

  @JsonProperty("table")
  public String getTable() {
    return table;
  }

  @Override
  public boolean equals(Object other) {
    return this == other
        || (other instanceof TableLocator
            && equalTo((TableLocator) other));
  }

  private boolean equalTo(TableLocator other) {
    return catalog.equals(other.catalog)
        && schema.equals(other.schema)
        && table.equals(other.table);
  }

  @Override
  public int hashCode() {
    int result = memoizedHashCode;
    if (result == 0) {
      result = Objects.hash(catalog, schema, table);
      memoizedHashCode = result;
    }

    return result;
  }

  @Override
  public String toString() {
    return "TableLocator{"
        + "catalog: " + catalog
        + ", schema: " + schema
        + ", table: " + table
        + "}";
  }

  public static TableLocator of(String catalog, String schema, String table) {
    // Optional.of rejects null, so this factory throws when catalog or schema is null; a locator
    // with absent parts needs the builder, leaving those setters uncalled or passing
    // Optional.empty().
    return builder().table(table).catalog(Optional.of(catalog)).schema(Optional.of(schema)).build();
  }
  
  private static void validateFields(Optional<String> catalog, Optional<String> schema, String table) {
    List<String> missingFields = null;
    // For builder-made instances these two checks always pass, since the builder defaults both to
    // Optional.empty() and its setters reject null; only table can be unset.
    missingFields = addFieldIfMissing(missingFields, catalog, "catalog");
    missingFields = addFieldIfMissing(missingFields, schema, "schema");
    missingFields = addFieldIfMissing(missingFields, table, "table");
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
        // Capacity three covers the worst case, where all three fields are missing.
        result = new ArrayList<>(3);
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
    /**
     * Empty by default, so JSON without a catalog, or with catalog null (skipped by Nulls.SKIP),
     * leaves it absent rather than null.
     */
    private Optional<String> catalog = Optional.empty();

    private Optional<String> schema = Optional.empty();

    private String table;

    boolean _buildInvoked;

    private Builder() {}

    public Builder from(TableLocator other) {
      checkNotBuilt();
      catalog(other.getCatalog());
      schema(other.getSchema());
      table(other.getTable());
      return this;
    }

    /**
     * Nulls.SKIP makes Jackson skip this setter for a JSON null, keeping the empty default instead
     * of failing the null check.
     */
    @JsonSetter(value = "catalog", nulls = Nulls.SKIP)
    public Builder catalog(@Nonnull Optional<String> catalog) {
      checkNotBuilt();
      this.catalog = Preconditions.checkNotNull(catalog, "catalog cannot be null");
      return this;
    }

    /**
     * Convenience overload for a plain string; it wraps the non-null value with Optional.of, so it
     * cannot express absence.
     */
    public Builder catalog(@Nonnull String catalog) {
      checkNotBuilt();
      this.catalog = Optional.of(Preconditions.checkNotNull(catalog, "catalog cannot be null"));
      return this;
    }

    @JsonSetter(value = "schema", nulls = Nulls.SKIP)
    public Builder schema(@Nonnull Optional<String> schema) {
      checkNotBuilt();
      this.schema = Preconditions.checkNotNull(schema, "schema cannot be null");
      return this;
    }

    public Builder schema(@Nonnull String schema) {
      checkNotBuilt();
      this.schema = Optional.of(Preconditions.checkNotNull(schema, "schema cannot be null"));
      return this;
    }

    /**
     * Unlike catalog and schema, there is no Nulls.SKIP here, so a JSON null for table reaches
     * checkNotNull and deserialization fails.
     */
    @JsonSetter("table")
    public Builder table(@Nonnull String table) {
      checkNotBuilt();
      this.table = Preconditions.checkNotNull(table, "table cannot be null");
      return this;
    }

    /**
     * builder().schema("s").build() throws with missingFields [table], while
     * builder().table("t").build() succeeds with empty catalog and schema.
     */
    public TableLocator build() {
      checkNotBuilt();
      _buildInvoked = true;
      // The flag is already set, so if the constructor throws for a missing table, this builder
      // cannot be retried.
      return new TableLocator(catalog, schema, table);
    }

    private void checkNotBuilt() {
      Preconditions.checkState(!_buildInvoked, "Build has already been called");
    }
  }
}
