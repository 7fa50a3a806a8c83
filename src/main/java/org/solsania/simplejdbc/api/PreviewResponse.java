/*
 * Immutable preview result: a list of Column descriptions and a list of rows, each row a list of
 * raw values. The nested single-use Builder accumulates both lists, which start empty, and build()
 * hands them to the constructor, which wraps them as unmodifiable lists. The Iterable setters
 * replace the contents, the addAll methods append several elements, and the single-element
 * overloads append one. Jackson deserializes through the same Builder, skipping JSON nulls and
 * unknown properties. Equality and the cached hash compare both lists by content.
 */
package org.solsania.simplejdbc.api;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonSetter;
import com.fasterxml.jackson.annotation.Nulls;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.palantir.conjure.java.lib.internal.ConjureCollections;
import com.palantir.logsafe.Preconditions;
import com.palantir.logsafe.SafeArg;
import com.palantir.logsafe.exceptions.SafeIllegalArgumentException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import javax.annotation.Nonnull;

@JsonDeserialize(
        builder = PreviewResponse.Builder.class)
public final class PreviewResponse {
    private final List<Column> columns;

    /**
     * Each inner list is one row; only the outer list is wrapped as unmodifiable, while the row
     * lists are stored as given.
     */
    private final List<List<Object>> rows;

    private int memoizedHashCode;

    private PreviewResponse(List<Column> columns, List<List<Object>> rows) {
        validateFields(columns, rows);
        // Wraps the Builder's list rather than copying it; since every Builder mutator calls
        // checkNotBuilt(), that list cannot be changed through the Builder after build().
        this.columns = Collections.unmodifiableList(columns);
        this.rows = Collections.unmodifiableList(rows);
    }

    @JsonProperty("columns")
    public List<Column> getColumns() {
        return this.columns;
    }

    @JsonProperty("rows")
    public List<List<Object>> getRows() {
        return this.rows;
    }

    @Override
    public boolean equals(Object other) {
        return this == other || (other instanceof PreviewResponse && equalTo((PreviewResponse) other));
    }

    private boolean equalTo(PreviewResponse other) {
        // Compares list contents element by element, so order matters: the same rows in a
        // different order are unequal.
        return this.columns.equals(other.columns) && this.rows.equals(other.rows);
    }

    @Override
    public int hashCode() {
        int result = this.memoizedHashCode;
        if (result == 0) {
            result = Objects.hash(this.columns, this.rows);
            this.memoizedHashCode = result;
        }
        return result;
    }

    @Override
    public String toString() {
        return "PreviewResponse{" + "columns: " + this.columns + ", rows: " + this.rows + "}";
    }

    public static PreviewResponse of(List<Column> columns, List<List<Object>> rows) {
        return builder().columns(columns).rows(rows).build();
    }

    /**
     * The Builder's lists are created with the Builder and never reassigned, so both arguments
     * arriving from build() are non-null.
     */
    private static void validateFields(List<Column> columns, List<List<Object>> rows) {
        List<String> missingFields = null;
        missingFields = addFieldIfMissing(missingFields, columns, "columns");
        missingFields = addFieldIfMissing(missingFields, rows, "rows");
        if (missingFields != null) {
            throw new SafeIllegalArgumentException(
                    "Some required fields have not been set", SafeArg.of("missingFields", missingFields));
        }
    }

    /**
     * Returns prev untouched for a present value, otherwise appends fieldName to a list created on
     * the first miss.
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

    @JsonIgnoreProperties(
            ignoreUnknown = true)
    public static final class Builder {
        /**
         * Starts empty so a response with no columns still builds; e.g. columns(a) then columns(b)
         * gives [a, b], and a later columns(List.of(c)) leaves [c].
         */
        private List<Column> columns = new ArrayList<>();

        private List<List<Object>> rows = new ArrayList<>();

        /**
         * Set by build(); afterwards every setter, from() and build() fail the state check.
         */
        boolean _buildInvoked;

        private Builder() {}

        public Builder from(PreviewResponse other) {
            checkNotBuilt();
            columns(other.getColumns());
            rows(other.getRows());
            return this;
        }

        /**
         * Nulls.SKIP leaves the list unchanged when JSON has a null columns value; clearing first
         * makes this a replacement, unlike addAllColumns.
         */
        @JsonSetter(
                value = "columns",
                nulls = Nulls.SKIP)
        public Builder columns(@Nonnull Iterable<Column> columns) {
            checkNotBuilt();
            this.columns.clear();
            ConjureCollections.addAll(
                    this.columns, Preconditions.checkNotNull(columns, "columns cannot be null"));
            return this;
        }

        public Builder addAllColumns(@Nonnull Iterable<Column> columns) {
            checkNotBuilt();
            ConjureCollections.addAll(
                    this.columns, Preconditions.checkNotNull(columns, "columns cannot be null"));
            return this;
        }

        /**
         * Appends one column to whatever has already been collected.
         */
        public Builder columns(Column columns) {
            checkNotBuilt();
            this.columns.add(columns);
            return this;
        }

        /**
         * Same replace-on-set behaviour as columns: the list is cleared, then filled from the
         * Iterable, and a JSON null leaves it alone.
         */
        @JsonSetter(
                value = "rows",
                nulls = Nulls.SKIP)
        public Builder rows(@Nonnull Iterable<? extends List<Object>> rows) {
            checkNotBuilt();
            this.rows.clear();
            ConjureCollections.addAll(
                    this.rows, Preconditions.checkNotNull(rows, "rows cannot be null"));
            return this;
        }

        public Builder addAllRows(@Nonnull Iterable<? extends List<Object>> rows) {
            checkNotBuilt();
            ConjureCollections.addAll(
                    this.rows, Preconditions.checkNotNull(rows, "rows cannot be null"));
            return this;
        }

        /**
         * Appends a single row list, stored by reference.
         */
        public Builder rows(List<Object> rows) {
            checkNotBuilt();
            this.rows.add(rows);
            return this;
        }

        public PreviewResponse build() {
            checkNotBuilt();
            _buildInvoked = true;
            return new PreviewResponse(columns, rows);
        }

        private void checkNotBuilt() {
            Preconditions.checkState(!_buildInvoked, "Build has already been called");
        }
    }
}
