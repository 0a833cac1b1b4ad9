// Stand-in for Minecraft's net.minecraft.client.sounds.SoundManager: no audio; each sound played is recorded.
package net.minecraft.client.sounds;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundSource;

public class SoundManager {
    private final List<String> played = new ArrayList<>();

    public void play(ResourceLocation soundId, SoundSource source, float volume, float pitch) {
        played.add(soundId + " (" + source.name().toLowerCase(Locale.ROOT) + ", vol " + volume + ", pitch " + pitch + ")");
    }

    /** Stand-in helper: the sounds played since the last call. */
    public List<String> takePlayed() {
        List<String> sounds = List.copyOf(played);
        played.clear();
        return sounds;
    }
}
