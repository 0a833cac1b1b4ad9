// Stand-in for NeoForge's net.neoforged.neoforge.network.PacketDistributor: each payload is encoded with its codec,
// decoded on the other side and handed to the registered handler there.
package net.neoforged.neoforge.network;

import java.util.concurrent.CompletableFuture;

import io.netty.buffer.Unpooled;
import net.minecraft.client.Minecraft;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

public final class PacketDistributor {
    private PacketDistributor() {
    }

    /** To the player's client; a player whose client the stand-in does not run receives nothing. */
    public static void sendToPlayer(ServerPlayer player, CustomPacketPayload payload) {
        PayloadRegistrar.Registration<?> registration = registration(payload, true);
        if (!player.connection.isClient()) {
            return;
        }
        Minecraft minecraft = Minecraft.getInstance();
        deliver(registration, payload, minecraft.player, minecraft::queueClientWork);
    }

    /** From the client to the server, as the client's player. */
    public static void sendToServer(CustomPacketPayload payload) {
        PayloadRegistrar.Registration<?> registration = registration(payload, false);
        ServerPlayer player = Minecraft.getInstance().player.serverPlayer();
        deliver(registration, payload, player, player.getServer()::execute);
    }

    private static PayloadRegistrar.Registration<?> registration(CustomPacketPayload payload, boolean toClient) {
        PayloadRegistrar.Registration<?> registration = PayloadRegistrar.REGISTRATIONS.get(payload.type().id());
        if (registration == null || registration.toClient() != toClient) {
            throw new IllegalStateException("Payload " + payload.type().id() + " is not registered to go to the "
                    + (toClient ? "client" : "server"));
        }
        return registration;
    }

    @SuppressWarnings("unchecked")
    private static <T extends CustomPacketPayload> void deliver(PayloadRegistrar.Registration<T> registration, CustomPacketPayload payload,
                                                                Player receiver, java.util.function.Consumer<Runnable> mainThread) {
        RegistryFriendlyByteBuf buffer = new RegistryFriendlyByteBuf(Unpooled.buffer());
        registration.codec().encode(buffer, (T) payload);
        // Unlike NeoForge, nothing crosses a connection. The payload is encoded and decoded in
        // memory, so the handler gets the decoded copy rather than the sent object. The handler
        // then runs at once on the sender's thread.
        T decoded = registration.codec().decode(buffer);
        registration.handler().handle(decoded, new IPayloadContext() {
            @Override
            public Player player() {
                return receiver;
            }

            @Override
            public CompletableFuture<Void> enqueueWork(Runnable task) {
                CompletableFuture<Void> done = new CompletableFuture<>();
                mainThread.accept(() -> {
                    task.run();
                    done.complete(null);
                });
                return done;
            }
        });
    }
}
