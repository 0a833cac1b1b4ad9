// Stand-in for Minecraft's net.minecraft.network.protocol.common.custom.CustomPacketPayload (a mod's network message).
package net.minecraft.network.protocol.common.custom;

import net.minecraft.resources.ResourceLocation;

public interface CustomPacketPayload {
    Type<? extends CustomPacketPayload> type();

    // The channel id a payload is registered and sent under.
    record Type<T extends CustomPacketPayload>(ResourceLocation id) {
    }
}
