/*
 * Bundles CSV download settings: whether a header row is written and which CsvSeparator to use,
 * both of them required. Construction goes through of or the single-use Builder, which also serves
 * JSON deserialization. Because includeHeader is a primitive, its default false cannot be told
 * apart from an explicit false. The builder therefore tracks a separate initialized flag and
 * checks it at build, before the constructor checks that separator is non-null. The hash code is
 * computed once and cached.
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

@JsonDeserialize(builder = CsvDownloadOptions.Builder.class)
public final class CsvDownloadOptions {
    private final boolean includeHeader;

    private final CsvSeparator separator;

    /**
     * Cached hash, where 0 means not yet computed; a real hash of 0 is recomputed on each call.
     */
    private int memoizedHashCode;

    private CsvDownloadOptions(boolean includeHeader, CsvSeparator separator) {
        validateFields(separator);
        this.includeHeader = includeHeader;
        this.separator = separator;
    }

    @JsonProperty("includeHeader")
    public boolean getIncludeHeader() {
        return includeHeader;
    }

    @JsonProperty("separator")
    public CsvSeparator getSeparator() {
        return separator;
    }

    @Override
    public boolean equals(Object other) {
        return this == other
                || (other instanceof CsvDownloadOptions
                && this.equalTo((CsvDownloadOptions) other));
    }

    private boolean equalTo(CsvDownloadOptions other) {
        // separator is non-null after construction, so calling equals on it cannot throw.
        return includeHeader == other.includeHeader
                && separator.equals(other.separator);
    }

    @Override
    public int hashCode() {
        int result = memoizedHashCode;
        if (result == 0) {
            result = Objects.hash(includeHeader, separator);
            memoizedHashCode = result;
        }
        return result;
    }

    @Override
    public String toString() {
        return "CsvDownloadOptions{"
                + "includeHeader: " + includeHeader
                + ", " + "separator: " + separator
                + "}";
    }

    public static CsvDownloadOptions of(boolean includeHeader, CsvSeparator separator) {
        return builder().includeHeader(includeHeader).separator(separator).build();
    }

    private static void validateFields(CsvSeparator separator) {
        List<String> missingFields = null;
        missingFields = addFieldIfMissing(missingFields, separator, "separator");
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
        private boolean includeHeader;

        private CsvSeparator separator;

        /**
         * Needed because includeHeader alone cannot show whether a caller set it;
         * includeHeader(false) sets this flag to true, so an explicit false passes build.
         */
        private boolean _includeHeaderInitialized = false;

        private Builder() {
        }

        /**
         * Copies both fields, which also marks includeHeader as initialized.
         */
        public Builder from(CsvDownloadOptions other) {
            checkNotBuilt();
            includeHeader(other.getIncludeHeader());
            separator(other.getSeparator());
            return this;
        }

        @JsonSetter("includeHeader")
        public Builder includeHeader(boolean includeHeader) {
            checkNotBuilt();
            this.includeHeader = includeHeader;
            _includeHeaderInitialized = true;
            return this;
        }

        @JsonSetter("separator")
        public Builder separator(@Nonnull CsvSeparator separator) {
            checkNotBuilt();
            this.separator = Preconditions.checkNotNull(separator, "separator cannot be null");
            return this;
        }

        /**
         * This check runs first and the constructor's separator check second, so an empty builder
         * reports only missingFields [includeHeader]; an unset separator is reported only once
         * includeHeader has been set.
         */
        private void validatePrimitiveFieldsHaveBeenInitialized() {
            List<String> missingFields = null;
            missingFields = addFieldIfMissing(missingFields, _includeHeaderInitialized, "includeHeader");
            if (missingFields != null) {
                throw new SafeIllegalArgumentException(
                        "Some required fields have not been set",
                        SafeArg.of("missingFields", missingFields));
            }
        }

        /**
         * A boolean overload of the outer helper; inside Builder, the call with a boolean argument
         * resolves here and treats false as missing.
         */
        private static List<String> addFieldIfMissing(
                List<String> prev, boolean initialized, String fieldName) {
            List<String> missingFields = prev;
            if (!initialized) {
                if (missingFields == null) {
                    missingFields = new ArrayList<>(1);
                }
                missingFields.add(fieldName);
            }
            return missingFields;
        }

        /**
         * _buildInvoked is set before validation, so a build that fails on a missing field still
         * consumes the builder.
         */
        public CsvDownloadOptions build() {
            checkNotBuilt();
            _buildInvoked = true;
            validatePrimitiveFieldsHaveBeenInitialized();
            return new CsvDownloadOptions(includeHeader, separator);
        }

        private void checkNotBuilt() {
            Preconditions.checkState(!_buildInvoked, "Build has already been called");
        }

        boolean _buildInvoked;
    }
}
