/*
 * Immutable request for listing tables through a JDBC URL, with an optional catalog, schema
 * pattern, table pattern and list of types. The only constructor is private and is called only
 * from the nested Builder, which callers use directly and Jackson uses to deserialize JSON. The
 * constructor runs validateFields first, which gathers every null field name into one list and
 * throws a single SafeIllegalArgumentException naming all of them. Equality compares all five
 * fields, and the hash code is computed once and cached.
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

@JsonDeserialize(builder = TablesRequest.Builder.class)
public final class TablesRequest {
  private final String jdbcUrl;
  private final Optional<String> catalog;
  private final Optional<String> schemaPattern;
  private final Optional<String> tablePattern;
  private final Optional<List<String>> types;

  /**
   * Zero means "not computed yet". If the real hash is 0, it is recomputed on every call; the
   * fields never change, so the result is the same. Threads that race here each store that same
   * value.
   */
  private int memoizedHashCode;

  private TablesRequest(
    String jdbcUrl,
    Optional<String> catalog,
    Optional<String> schemaPattern,
    Optional<String> tablePattern,
    Optional<List<String>> types
  ) {
    // Validation runs before any field is assigned, so no instance ever exists with a null field.
    TablesRequest.validateFields(jdbcUrl, catalog, schemaPattern, tablePattern, types);

    this.jdbcUrl = jdbcUrl;
    this.catalog = catalog;
    this.schemaPattern = schemaPattern;
    this.tablePattern = tablePattern;
    this.types = types;
  }

  @JsonProperty("jdbcUrl")
  public String getJdbcUrl() {
    return jdbcUrl;
  }

  @JsonProperty("catalog")
  public Optional<String> getCatalog() {
    return catalog;
  }

  @JsonProperty("schemaPattern")
  public Optional<String> getSchemaPattern() {
    return schemaPattern;
  }

  @JsonProperty("tablePattern")
  public Optional<String> getTablePattern() {
    return tablePattern;
  }

  @JsonProperty("types")
  public Optional<List<String>> getTypes() {
    return types;
  }

  @Override
  public boolean equals(Object another) {
    // The reference check short-circuits. instanceof is false for null, so equals(null) returns
    // false without calling equalTo.
    return this == another
        || (another instanceof TablesRequest && equalTo((TablesRequest) another));
  }

  private boolean equalTo(TablesRequest another) {
    // Optional.equals compares the wrapped values, so two empty Optionals are equal. The types
    // lists are compared element by element through List.equals.
    return jdbcUrl.equals(another.jdbcUrl)
        && catalog.equals(another.catalog)
        && schemaPattern.equals(another.schemaPattern)
        && tablePattern.equals(another.tablePattern)
        && types.equals(another.types);
  }

  @Override
  public int hashCode() {
    int h = memoizedHashCode;
    if (h == 0) {
      h = Objects.hash(jdbcUrl, catalog, schemaPattern, tablePattern, types);
      memoizedHashCode = h;
    }
    return h;
  }

  @Override
  public String toString() {
    // Each Optional prints as Optional[value] or Optional.empty, so an absent filter still appears
    // in the output.
    return "TablesRequest{"
        + "jdbcUrl: " + jdbcUrl
        + ", catalog: " + catalog
        + ", schemaPattern: " + schemaPattern
        + ", tablePattern: " + tablePattern
        + ", types: " + types
        + "}";
  }

  private static void validateFields(
      String jdbcUrl,
      Optional<String> catalog,
      Optional<String> schemaPattern,
      Optional<String> tablePattern,
      Optional<List<String>> types) {
    // The list stays null until the first missing field is found, so a valid request allocates
    // nothing. For example, a null jdbcUrl with the other fields set gives ["jdbcUrl"].
    List<String> missingFields = null;
    missingFields = addFieldIfMissing(missingFields, jdbcUrl, "jdbcUrl");
    missingFields = addFieldIfMissing(missingFields, catalog, "catalog");
    missingFields = addFieldIfMissing(missingFields, schemaPattern, "schemaPattern");
    missingFields = addFieldIfMissing(missingFields, tablePattern, "tablePattern");
    missingFields = addFieldIfMissing(missingFields, types, "types");
    // Every field is checked before throwing, so one exception reports all missing names together.
    if (missingFields != null) {
      throw new SafeIllegalArgumentException("Some required fields have not been set",
            SafeArg.of("missingFields", missingFields));
    }
  }

  /**
   * Returns prev unchanged when fieldValue is non-null. The capacity of 5 matches the number of
   * checked fields.
   */
  private static List<String> addFieldIfMissing(List<String> prev, Object fieldValue, String fieldName) {
    List<String> missingFields = prev;
    if (fieldValue == null) {
      if (missingFields == null) {
        missingFields = new ArrayList<>(5);
      }
      missingFields.add(fieldName);
    }
    return missingFields;
  }

  public static Builder builder() {
    return new Builder();
  }

  @JsonIgnoreProperties(ignoreUnknown = true)
  public static final class Builder {
    /**
     * jdbcUrl has no default, so calling build without setting it fails in validateFields. The
     * Optional fields start empty, so through the builder they never count as missing.
     */
    private String jdbcUrl;
    private Optional<String> catalog = Optional.empty();
    private Optional<String> schemaPattern = Optional.empty();
    private Optional<String> tablePattern = Optional.empty();
    private Optional<List<String>> types = Optional.empty();

    /**
     * Makes the builder single-use: once this is set, every setter and build fail in
     * checkNotBuilt.
     */
    boolean _buildInvoked;

    private Builder() {}

    /**
     * The instance already passed validation, so each setter's null check passes. All five fields
     * are overwritten.
     */
    public Builder from(TablesRequest instance) {
      checkNotBuilt();
      jdbcUrl(instance.getJdbcUrl());
      catalog(instance.getCatalog());
      schemaPattern(instance.getSchemaPattern());
      tablePattern(instance.getTablePattern());
      types(instance.getTypes());
      return this;
    }

    @JsonSetter("jdbcUrl")
    public Builder jdbcUrl(@Nonnull String jdbcUrl) {
      checkNotBuilt();
      this.jdbcUrl = Preconditions.checkNotNull(jdbcUrl, "jdbcUrl cannot be null");
      return this;
    }

    /**
     * Nulls.SKIP makes a JSON null skip this setter, so the field keeps its empty default instead
     * of reaching the null check.
     */
    @JsonSetter(nulls=Nulls.SKIP, value="catalog")
    public Builder catalog(@Nonnull Optional<String> catalog) {
      checkNotBuilt();
      this.catalog = Preconditions.checkNotNull(catalog, "catalog cannot be null");
      return this;
    }

    /**
     * Wraps the value in Optional.of. A null String is rejected, not turned into an empty
     * Optional.
     */
    public Builder catalog(@Nonnull String catalog) {
      checkNotBuilt();
      this.catalog = Optional.of(Preconditions.checkNotNull(catalog, "catalog cannot be null"));
      return this;
    }

    @JsonSetter(nulls=Nulls.SKIP, value="schemaPattern")
    public Builder schemaPattern(@Nonnull Optional<String> schemaPattern) {
      checkNotBuilt();
      this.schemaPattern = Preconditions.checkNotNull(schemaPattern, "schemaPattern cannot be null");
      return this;
    }

    public Builder schemaPattern(@Nonnull String schemaPattern) {
      checkNotBuilt();
      this.schemaPattern = Optional.of(Preconditions.checkNotNull(schemaPattern, "schemaPattern cannot be null"));
      return this;
    }

    @JsonSetter(nulls=Nulls.SKIP, value="tablePattern")
    public Builder tablePattern(@Nonnull Optional<String> tablePattern) {
      checkNotBuilt();
      this.tablePattern = Preconditions.checkNotNull(tablePattern, "tablePattern cannot be null");
      return this;
    }

    public Builder tablePattern(@Nonnull String tablePattern) {
      checkNotBuilt();
      this.tablePattern = Optional.of(Preconditions.checkNotNull(tablePattern, "tablePattern cannot be null"));
      return this;
    }

    @JsonSetter(nulls=Nulls.SKIP, value="types")
    public Builder types(@Nonnull Optional<? extends List<String>> types) {
      checkNotBuilt();
      // Mapping through identity turns Optional<? extends List<String>> into
      // Optional<List<String>> without a cast. An empty input stays empty.
      this.types = Preconditions.checkNotNull(types, "types cannot be null").map(Function.identity());
      return this;
    }

    public Builder types(@Nonnull List<String> types) {
      checkNotBuilt();
      this.types = Optional.of(Preconditions.checkNotNull(types, "types cannot be null"));
      return this;
    }

    public TablesRequest build() {
      checkNotBuilt();
      // The flag is set before the constructor runs. If validation throws, the builder still
      // cannot be reused, and a second build fails with "Build has already been called".
      _buildInvoked = true;
      return new TablesRequest(jdbcUrl, catalog, schemaPattern, tablePattern, types);
    }

    private void checkNotBuilt() {
      Preconditions.checkState(!_buildInvoked, "Build has already been called");
    }
  }
}
