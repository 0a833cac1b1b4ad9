// Stand-in for Mojang DataFixerUpper's com.mojang.serialization.MapCodec: decodes a value from the fields of a JSON object.
package com.mojang.serialization;

import java.util.function.Function;
import java.util.function.Supplier;

import com.google.gson.JsonObject;

public final class MapCodec<A> {
    private final Function<JsonObject, A> decoder;

    private MapCodec(Function<JsonObject, A> decoder) {
        this.decoder = decoder;
    }

    /** A codec with no fields: each decode gives the supplier's value. */
    public static <A> MapCodec<A> unit(Supplier<A> value) {
        return new MapCodec<>(json -> value.get());
    }

    public A decode(JsonObject json) {
        return decoder.apply(json);
    }
}
