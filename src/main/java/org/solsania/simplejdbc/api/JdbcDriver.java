/*
 * Immutable value pairing a driver path with a driver class name, both required and non-null. It
 * is built only through the nested single-use Builder, which of() and Jackson deserialization both
 * use; setters reject null, and the constructor lists every field never set in one
 * SafeIllegalArgumentException. Equality compares both strings, and the hash code is cached after
 * its first computation.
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
        builder = JdbcDriver.Builder.class)
public final class JdbcDriver {
    private final String path;

    private final String className;

    /**
     * Zero marks the hash as not yet computed; a true hash of zero is simply recomputed on each
     * call.
     */
    private int memoizedHashCode;

    private JdbcDriver(String path, String className) {
        // Catches fields the Builder never set; e.g. calling only path() before build() fails with
        // missingFields [className].
        validateFields(path, className);
        this.path = path;
        this.className = className;
    }

    @JsonProperty("path")
    public String getPath() {
        return this.path;
    }

    @JsonProperty("className")
    public String getClassName() {
        return this.className;
    }

    @Override
    public boolean equals(Object other) {
        return this == other || (other instanceof JdbcDriver && equalTo((JdbcDriver) other));
    }

    private boolean equalTo(JdbcDriver other) {
        // Both fields are non-null by construction, so calling equals on them cannot throw.
        return (this.path.equals(other.path) && this.className.equals(other.className));
    }

    @Override
    public int hashCode() {
        int result = this.memoizedHashCode;
        if (result == 0) {
            result = Objects.hash(this.path, this.className);
            this.memoizedHashCode = result;
        }
        return result;
    }

    @Override
    public String toString() {
        return "JdbcDriver{" + "path: " + this.path + ", className: " + this.className + "}";
    }

    /**
     * A null argument fails in the matching setter, naming that field, before the constructor
     * check is reached.
     */
    public static JdbcDriver of(String path, String className) {
        return builder().path(path).className(className).build();
    }

    private static void validateFields(String path, String className) {
        // Remains null unless a field is missing, so a complete driver allocates nothing here.
        List<String> missingFields = null;
        missingFields = addFieldIfMissing(missingFields, path, "path");
        missingFields = addFieldIfMissing(missingFields, className, "className");
        if (missingFields != null) {
            throw new SafeIllegalArgumentException(
                    "Some required fields have not been set", SafeArg.of("missingFields", missingFields));
        }
    }

    /**
     * Adds fieldName to the list, creating it with room for both fields on the first miss, and
     * otherwise hands prev back unchanged.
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

    /**
     * Jackson skips properties it does not know rather than failing.
     */
    @JsonIgnoreProperties(
            ignoreUnknown = true)
    public static final class Builder {
        private String path;

        private String className;

        /**
         * Once build() sets this, every later call on the Builder fails its state check.
         */
        boolean _buildInvoked;

        private Builder() {}

        /**
         * Replays other's fields through path() and className(), so the usual null and built
         * checks apply.
         */
        public Builder from(JdbcDriver other) {
            checkNotBuilt();
            path(other.getPath());
            className(other.getClassName());
            return this;
        }

        @JsonSetter("path")
        public Builder path(@Nonnull String path) {
            checkNotBuilt();
            this.path = Preconditions.checkNotNull(path, "path cannot be null");
            return this;
        }

        @JsonSetter("className")
        public Builder className(@Nonnull String className) {
            checkNotBuilt();
            this.className = Preconditions.checkNotNull(className, "className cannot be null");
            return this;
        }

        public JdbcDriver build() {
            checkNotBuilt();
            _buildInvoked = true;
            return new JdbcDriver(path, className);
        }

        private void checkNotBuilt() {
            Preconditions.checkState(!_buildInvoked, "Build has already been called");
        }
    }
}
