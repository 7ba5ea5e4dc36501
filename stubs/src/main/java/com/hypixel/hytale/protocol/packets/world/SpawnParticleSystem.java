// Stand-in for the Hytale server API, written from the plugin's calls; used only to build and try the plugin here.
package com.hypixel.hytale.protocol.packets.world;

import com.hypixel.hytale.protocol.Color;
import com.hypixel.hytale.protocol.Direction;
import com.hypixel.hytale.protocol.Position;

public record SpawnParticleSystem(String particleSystemId, Position position, Direction direction,
                                  float scale, Color color, float delay) {
}
