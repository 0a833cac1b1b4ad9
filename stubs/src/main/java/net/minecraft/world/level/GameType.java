// Stand-in for Minecraft's net.minecraft.world.level.GameType (game modes).
package net.minecraft.world.level;

import java.util.Locale;

import net.minecraft.world.entity.player.Abilities;

public enum GameType {
    SURVIVAL, CREATIVE, ADVENTURE, SPECTATOR;

    public String getName() {
        return name().toLowerCase(Locale.ROOT);
    }

    /**
     * Leaves flying alone; Minecraft sets it too.
     */
    public void updatePlayerAbilities(Abilities abilities) {
        abilities.instabuild = this == CREATIVE;
        abilities.invulnerable = this == CREATIVE || this == SPECTATOR;
        abilities.mayfly = abilities.invulnerable;
        abilities.mayBuild = this == SURVIVAL || this == CREATIVE;
    }

    public static GameType byName(String name) {
        for (GameType type : values()) {
            if (type.getName().equals(name)) {
                return type;
            }
        }
        // Unknown names give null here; Minecraft gives SURVIVAL.
        return null;
    }
}
