// Stand-in for NeoForge's net.neoforged.neoforge.network.registration.PayloadRegistrar: payload types with their codecs and handlers.
package net.neoforged.neoforge.network.registration;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadHandler;

public class PayloadRegistrar {
    /** Every registered payload, by id: which way it travels, its codec and its handler. */
    public static final Map<ResourceLocation, Registration<?>> REGISTRATIONS = new HashMap<>();
    private final String version;

    public PayloadRegistrar(String version) {
        this.version = version;
    }

    public PayloadRegistrar versioned(String version) {
        return new PayloadRegistrar(version);
    }

    public <T extends CustomPacketPayload> PayloadRegistrar playToClient(CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> handler) {
        return add(type, codec, handler, true);
    }

    public <T extends CustomPacketPayload> PayloadRegistrar playToServer(CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> handler) {
        return add(type, codec, handler, false);
    }

    private <T extends CustomPacketPayload> PayloadRegistrar add(CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> handler, boolean toClient) {
        // This stub puts every registration into one static map shared by all registrars. The
        // version is stored but never compared between sides, unlike NeoForge, which negotiates
        // versions when a connection opens.
        if (REGISTRATIONS.putIfAbsent(type.id(), new Registration<>(codec, handler, toClient, version)) != null) {
            throw new IllegalStateException("Payload " + type.id() + " registered twice");
        }
        return this;
    }

    public record Registration<T extends CustomPacketPayload>(StreamCodec<? super RegistryFriendlyByteBuf, T> codec,
                                                              IPayloadHandler<T> handler, boolean toClient, String version) {
    }
}
