// Stand-in for Minecraft's net.minecraft.sounds.SoundEvent (a sound id with its hearing range).
package net.minecraft.sounds;

import java.util.Optional;

import net.minecraft.resources.ResourceLocation;

public final class SoundEvent {
    private final ResourceLocation location;
    private final Optional<Float> fixedRange;

    private SoundEvent(ResourceLocation location, Optional<Float> fixedRange) {
        this.location = location;
        this.fixedRange = fixedRange;
    }

    public static SoundEvent createVariableRangeEvent(ResourceLocation location) {
        return new SoundEvent(location, Optional.empty());
    }

    public ResourceLocation getLocation() {
        return location;
    }

    /** How far away the sound is heard: 16 blocks per unit of volume above 1, unless the range is fixed. */
    public float getRange(float volume) {
        return fixedRange.orElse(volume > 1.0F ? 16.0F * volume : 16.0F);
    }

    @Override
    public String toString() {
        return location.toString();
    }
}
