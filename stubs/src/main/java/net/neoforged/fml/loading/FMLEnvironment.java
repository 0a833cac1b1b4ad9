// Stand-in for FML's net.neoforged.fml.loading.FMLEnvironment (the side the game runs as).
package net.neoforged.fml.loading;

import net.neoforged.api.distmarker.Dist;

public final class FMLEnvironment {
    /** Set by ModLoader.loadMod; a single-player game (client and server in one process) is CLIENT. */
    public static Dist dist = Dist.CLIENT;

    private FMLEnvironment() {
    }
}
