/*
 * Holds the list of JdbcDriver entries as an immutable value, assembled through a single-use
 * Builder that JSON deserialization also uses. The builder starts with an empty list, so a
 * Configuration with no drivers is valid. Builder methods either replace the collected list or
 * append to it. build hands that list to the constructor, which exposes it through an unmodifiable
 * view, and the hash code is computed lazily and then cached.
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

@JsonDeserialize(builder = Configuration.Builder.class)
public final class Configuration {
    private final List<JdbcDriver> drivers;

    /**
     * Zero doubles as "not yet computed"; if the list's hash really is 0, it is recomputed on each
     * call and gives the same result.
     */
    private int memoizedHashCode;

    private Configuration(List<JdbcDriver> drivers) {
        validateFields(drivers);
        // The view wraps the builder's own list without copying it; after build, checkNotBuilt
        // stops the builder's methods from changing that list.
        this.drivers = Collections.unmodifiableList(drivers);
    }

    @JsonProperty("drivers")
    public List<JdbcDriver> getDrivers() {
        return drivers;
    }

    @Override
    public boolean equals(Object other) {
        return this == other
                || (other instanceof Configuration && this.equalTo((Configuration) other));
    }

    private boolean equalTo(Configuration other) {
        // List equality compares drivers in order, so the same drivers in a different order are
        // not equal.
        return drivers.equals(other.drivers);
    }

    @Override
    public int hashCode() {
        int result = memoizedHashCode;
        if (result == 0) {
            result = Objects.hashCode(drivers);
            memoizedHashCode = result;
        }
        return result;
    }

    @Override
    public String toString() {
        return "Configuration{" + "drivers: " + drivers + "}";
    }

    public static Configuration of(List<JdbcDriver> drivers) {
        return builder().drivers(drivers).build();
    }

    private static void validateFields(List<JdbcDriver> drivers) {
        List<String> missingFields = null;
        missingFields = addFieldIfMissing(missingFields, drivers, "drivers");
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
        private List<JdbcDriver> drivers = new ArrayList<>();

        private Builder() {
        }

        public Builder from(Configuration other) {
            checkNotBuilt();
            drivers(other.getDrivers());
            return this;
        }

        /**
         * Nulls.SKIP means a JSON null for drivers leaves the default empty list in place rather
         * than calling this setter with null.
         */
        @JsonSetter(
                value = "drivers",
                nulls = Nulls.SKIP
        )
        public Builder drivers(@Nonnull Iterable<JdbcDriver> drivers) {
            checkNotBuilt();
            // Clearing first makes this a replace: drivers([a]) followed by drivers([b]) leaves
            // [b], whereas addAllDrivers would leave [a, b].
            this.drivers.clear();
            ConjureCollections.addAll(this.drivers, Preconditions.checkNotNull(drivers, "drivers cannot be null"));
            return this;
        }

        public Builder addAllDrivers(@Nonnull Iterable<JdbcDriver> drivers) {
            checkNotBuilt();
            ConjureCollections.addAll(this.drivers, Preconditions.checkNotNull(drivers, "drivers cannot be null"));
            return this;
        }

        /**
         * Appends one driver to whatever is already collected and, unlike drivers(Iterable), does
         * not clear first.
         */
        public Builder drivers(JdbcDriver drivers) {
            checkNotBuilt();
            this.drivers.add(drivers);
            return this;
        }

        public Configuration build() {
            checkNotBuilt();
            _buildInvoked = true;
            return new Configuration(drivers);
        }

        private void checkNotBuilt() {
            Preconditions.checkState(!_buildInvoked, "Build has already been called");
        }

        boolean _buildInvoked;
    }
}
