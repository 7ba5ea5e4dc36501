// Stand-in for the Hytale server API, written from the plugin's calls; used only to build and try the plugin here.
package com.hypixel.hytale.protocol;

public record Position(double x, double y, double z) {
}
