// Stand-in for the Hytale server API, written from the plugin's calls; used only to build and try the plugin here.
package com.hypixel.hytale.protocol;

/** The movement values a client applies to its player. */
public final class MovementSettings {
    public float baseSpeed;
    public float acceleration;
    public float jumpForce;
    public float swimJumpForce;

    public MovementSettings(float baseSpeed, float acceleration, float jumpForce, float swimJumpForce) {
        this.baseSpeed = baseSpeed;
        this.acceleration = acceleration;
        this.jumpForce = jumpForce;
        this.swimJumpForce = swimJumpForce;
    }

    public MovementSettings copy() {
        return new MovementSettings(baseSpeed, acceleration, jumpForce, swimJumpForce);
    }

    @Override
    public String toString() {
        return "MovementSettings[baseSpeed=" + baseSpeed + ", acceleration=" + acceleration
                + ", jumpForce=" + jumpForce + ", swimJumpForce=" + swimJumpForce + "]";
    }
}
