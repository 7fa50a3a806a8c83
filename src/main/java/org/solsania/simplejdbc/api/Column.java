/*
 * An immutable pair of a column name and its ColumnType. Columns are built only through the nested
 * Builder, which Jackson also uses for deserialization through @JsonDeserialize. The setters
 * reject null at once. build() then checks that both fields were set, reports every missing one
 * together, and locks the builder so that each builder makes at most one Column.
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
        builder = Column.Builder.class)
public final class Column {
    private final String name;

    private final ColumnType type;

    /**
     * Caches the result of hashCode, where 0 means not yet computed. A hash that really is 0 is
     * therefore recomputed on every call.
     */
    private int memoizedHashCode;

    /**
     * Both of() and Jackson end in this constructor, so a Column never holds a null field.
     */
    private Column(String name, ColumnType type) {
        validateFields(name, type);
        this.name = name;
        this.type = type;
    }

    @JsonProperty("name")
    public String getName() {
        return this.name;
    }

    @JsonProperty("type")
    public ColumnType getType() {
        return this.type;
    }

    @Override
    public boolean equals(Object other) {
        return this == other || (other instanceof Column && equalTo((Column) other));
    }

    private boolean equalTo(Column other) {
        return (this.name.equals(other.name) && this.type.equals(other.type));
    }

    @Override
    public int hashCode() {
        int result = this.memoizedHashCode;
        if (result == 0) {
            result = Objects.hash(this.name, this.type);
            this.memoizedHashCode = result;
        }
        return result;
    }

    @Override
    public String toString() {
        return "Column{" + "name: " + this.name + ", type: " + this.type + "}";
    }

    public static Column of(String name, ColumnType type) {
        return builder().name(name).type(type).build();
    }

    /**
     * Collects every null field before throwing. A builder with neither field set reports
     * missingFields [name, type] in one exception instead of stopping at the first.
     */
    private static void validateFields(String name, ColumnType type) {
        List<String> missingFields = null;
        missingFields = addFieldIfMissing(missingFields, name, "name");
        missingFields = addFieldIfMissing(missingFields, type, "type");
        if (missingFields != null) {
            throw new SafeIllegalArgumentException(
                    "Some required fields have not been set", SafeArg.of("missingFields", missingFields));
        }
    }

    /**
     * The list is created on the first null field, sized for the two fields. When nothing is
     * missing it stays null, which tells the caller that validation passed.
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
        private String name;

        private ColumnType type;

        /**
         * Set by build(). After that, every setter, from() and build() itself fail the checkState,
         * so a builder can't be reused or changed once its Column exists.
         */
        boolean _buildInvoked;

        private Builder() {}

        /**
         * Copies both fields through the public setters, so the same not-built and non-null checks
         * apply. The fields can still be overwritten before build().
         */
        public Builder from(Column other) {
            checkNotBuilt();
            name(other.getName());
            type(other.getType());
            return this;
        }

        @JsonSetter("name")
        public Builder name(@Nonnull String name) {
            checkNotBuilt();
            // Rejecting null here means validateFields only ever sees a field that was never set.
            this.name = Preconditions.checkNotNull(name, "name cannot be null");
            return this;
        }

        @JsonSetter("type")
        public Builder type(@Nonnull ColumnType type) {
            checkNotBuilt();
            this.type = Preconditions.checkNotNull(type, "type cannot be null");
            return this;
        }

        public Column build() {
            checkNotBuilt();
            _buildInvoked = true;
            return new Column(name, type);
        }

        private void checkNotBuilt() {
            Preconditions.checkState(!_buildInvoked, "Build has already been called");
        }
    }
}
