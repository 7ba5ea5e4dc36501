// Stand-in for the Hytale server API, written from the plugin's calls; used only to build and try the plugin here.
package com.hypixel.hytale.codec.builder;

import com.hypixel.hytale.codec.KeyedCodec;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.Supplier;

/** Builds an object from key/value pairs: the constructor first, then each known key's setter. */
public final class BuilderCodec<T> {
    private final Supplier<T> constructor;
    private final Map<String, BiConsumer<T, String>> fields;

    private BuilderCodec(Supplier<T> constructor, Map<String, BiConsumer<T, String>> fields) {
        this.constructor = constructor;
        this.fields = fields;
    }

    public static <T> Builder<T> builder(Class<T> type, Supplier<T> constructor) {
        return new Builder<>(constructor);
    }

    public T decode(Map<String, String> values) {
        T result = constructor.get();
        fields.forEach((key, setter) -> {
            if (values.containsKey(key)) setter.accept(result, values.get(key));
        });
        return result;
    }

    public static final class Builder<T> {
        private final Supplier<T> constructor;
        private final Map<String, BiConsumer<T, String>> fields = new LinkedHashMap<>();

        private Builder(Supplier<T> constructor) {
            this.constructor = constructor;
        }

        public <F> FieldBuilder<T, F> append(KeyedCodec<F> key, BiConsumer<T, F> setter, Function<T, F> getter) {
            return new FieldBuilder<>(this, key, setter);
        }

        public BuilderCodec<T> build() {
            return new BuilderCodec<>(constructor, fields);
        }
    }

    public static final class FieldBuilder<T, F> {
        private final Builder<T> owner;
        private final KeyedCodec<F> key;
        private final BiConsumer<T, F> setter;

        private FieldBuilder(Builder<T> owner, KeyedCodec<F> key, BiConsumer<T, F> setter) {
            this.owner = owner;
            this.key = key;
            this.setter = setter;
        }

        public Builder<T> add() {
            owner.fields.put(key.key(), (target, text) -> setter.accept(target, key.codec().decode(text)));
            return owner;
        }
    }
}
