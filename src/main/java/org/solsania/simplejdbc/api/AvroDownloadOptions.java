/*
 * Holds the one required compression setting for Avro downloads, built either through of or
 * through a single-use Builder that JSON deserialization also uses. The builder rejects a null
 * setter argument at once. A compression that was never set is caught later, by the constructor's
 * validateFields when build runs. Equality, hashing and text form all come from the compression
 * value alone.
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

@JsonDeserialize(builder = AvroDownloadOptions.Builder.class)
public final class AvroDownloadOptions {
    private final AvroCompression compression;

    private AvroDownloadOptions(AvroCompression compression) {
        validateFields(compression);
        this.compression = compression;
    }

    @JsonProperty("compression")
    public AvroCompression getCompression() {
        return compression;
    }

    @Override
    public boolean equals(Object other) {
        return this == other
                || (other instanceof AvroDownloadOptions
                && this.equalTo((AvroDownloadOptions) other));
    }

    private boolean equalTo(AvroDownloadOptions other) {
        return compression.equals(other.compression);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(compression);
    }

    @Override
    public String toString() {
        return "AvroDownloadOptions{" + "compression: " + compression + "}";
    }

    public static AvroDownloadOptions of(AvroCompression compression) {
        return builder().compression(compression).build();
    }

    /**
     * Collects the names of absent fields and then throws once, listing all of them; here
     * compression is the only candidate, so building from an empty builder fails with
     * missingFields [compression].
     */
    private static void validateFields(AvroCompression compression) {
        List<String> missingFields = null;
        missingFields = addFieldIfMissing(missingFields, compression, "compression");
        if (missingFields != null) {
            throw new SafeIllegalArgumentException(
                    "Some required fields have not been set",
                    SafeArg.of("missingFields", missingFields));
        }
    }

    /**
     * Allocates the list lazily, so a null return means nothing is missing and the path where
     * every field is present creates no list.
     */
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

    /**
     * ignoreUnknown lets JSON that carries extra properties still deserialize, with those
     * properties dropped.
     */
    @JsonIgnoreProperties(
            ignoreUnknown = true
    )
    public static final class Builder {
        private AvroCompression compression;

        private Builder() {
        }

        public Builder from(AvroDownloadOptions other) {
            checkNotBuilt();
            compression(other.getCompression());
            return this;
        }

        @JsonSetter("compression")
        public Builder compression(@Nonnull AvroCompression compression) {
            checkNotBuilt();
            this.compression = Preconditions.checkNotNull(compression, "compression cannot be null");
            return this;
        }

        /**
         * The flag is set before construction, so even a build that throws for a missing field
         * leaves this builder unusable; a retry needs a fresh builder.
         */
        public AvroDownloadOptions build() {
            checkNotBuilt();
            _buildInvoked = true;
            return new AvroDownloadOptions(compression);
        }

        private void checkNotBuilt() {
            Preconditions.checkState(!_buildInvoked, "Build has already been called");
        }

        boolean _buildInvoked;
    }
}
