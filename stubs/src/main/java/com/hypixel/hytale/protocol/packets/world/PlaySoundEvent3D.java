// Stand-in for the Hytale server API, written from the plugin's calls; used only to build and try the plugin here.
package com.hypixel.hytale.protocol.packets.world;

import com.hypixel.hytale.protocol.Position;
import com.hypixel.hytale.protocol.SoundCategory;

public record PlaySoundEvent3D(int soundEventIndex, SoundCategory category, Position position,
                               float volume, float pitch) {
}
