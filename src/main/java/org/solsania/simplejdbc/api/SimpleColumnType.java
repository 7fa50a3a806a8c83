/*
 * Field-less marker type whose one shared instance is returned by of(), which is also registered
 * as Jackson's delegating creator.
 */
package org.solsania.simplejdbc.api;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

@JsonSerialize
public final class SimpleColumnType {
    private static final SimpleColumnType INSTANCE = new SimpleColumnType();

    private SimpleColumnType() {}

    @Override
    public String toString() {
        return "SimpleColumnType{}";
    }

    @JsonCreator(mode = JsonCreator.Mode.DELEGATING)
    public static SimpleColumnType of() {
        return INSTANCE;
    }
}
