// Stand-in for Minecraft's net.minecraft.world.phys.HitResult (where a look or click landed).
package net.minecraft.world.phys;

public abstract class HitResult {
    protected final Vec3 location;

    protected HitResult(Vec3 location) {
        this.location = location;
    }
}
