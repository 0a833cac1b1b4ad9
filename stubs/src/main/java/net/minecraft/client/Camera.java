// Stand-in for Minecraft's net.minecraft.client.Camera (where the frame is seen from).
package net.minecraft.client;

import net.minecraft.world.phys.Vec3;

public class Camera {
    private Vec3 position = Vec3.ZERO;

    public Vec3 getPosition() {
        return position;
    }

    void setPosition(Vec3 position) {
        this.position = position;
    }
}
