// Stand-in for the Hytale server API, written from the plugin's calls; used only to build and try the plugin here.
package com.hypixel.hytale.codec;

/** A codec bound to the key its value is stored under. */
public record KeyedCodec<T>(String key, Codec<T> codec) {
}
