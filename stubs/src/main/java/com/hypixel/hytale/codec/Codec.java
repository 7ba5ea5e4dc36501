// Stand-in for the Hytale server API, written from the plugin's calls; used only to build and try the plugin here.
package com.hypixel.hytale.codec;

/** Turns the text of one key/value pair into a value. */
public interface Codec<T> {
    Codec<String> STRING = value -> value;
    Codec<Integer> INTEGER = Integer::valueOf;

    T decode(String value);
}
