// Stand-in for NeoForge's net.neoforged.neoforge.network.handling.IPayloadContext (who sent a payload, and the main-thread queue).
package net.neoforged.neoforge.network.handling;

import java.util.concurrent.CompletableFuture;

import net.minecraft.world.entity.player.Player;

public interface IPayloadContext {
    Player player();

    /** Runs the work on the receiving side's main thread, after its current tick. */
    CompletableFuture<Void> enqueueWork(Runnable task);
}
