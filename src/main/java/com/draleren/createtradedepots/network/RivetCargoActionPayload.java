/*
 * Encodes a single cargo move request: the container and rivet block, an Action and an Amount, a
 * player inventory slot and an optional ItemKey. STREAM_CODEC routes through write and read, which
 * must keep the same field order, and the key is preceded by a presence flag so it may be null.
 */
package com.draleren.createtradedepots.network;

import com.draleren.createtradedepots.rivet.ItemKey;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record RivetCargoActionPayload(
        int containerId,
        BlockPos rivetPos,
        Action action,
        Amount amount,
        int playerSlot,
        ItemKey key
) implements CustomPacketPayload {
    public static final Type<RivetCargoActionPayload> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("create_trade_depots", "rivet_cargo_action"));

    public static final StreamCodec<RegistryFriendlyByteBuf, RivetCargoActionPayload> STREAM_CODEC = StreamCodec.of(
            (buffer, payload) -> write(buffer, payload),
            RivetCargoActionPayload::read
    );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    private static void write(RegistryFriendlyByteBuf buffer, RivetCargoActionPayload payload) {
        buffer.writeVarInt(payload.containerId);
        buffer.writeBlockPos(payload.rivetPos);
        // writeEnum sends the constant's ordinal, so the declaration order of Action and Amount is
        // the wire format; reordering constants changes how existing values decode.
        buffer.writeEnum(payload.action);
        buffer.writeEnum(payload.amount);
        buffer.writeVarInt(payload.playerSlot);
        // Presence flag: when it is false no ItemKey bytes follow, and read yields a null key
        // instead of calling ItemKey.read.
        buffer.writeBoolean(payload.key != null);
        if (payload.key != null) {
            payload.key.write(buffer);
        }
    }

    private static RivetCargoActionPayload read(RegistryFriendlyByteBuf buffer) {
        int containerId = buffer.readVarInt();
        BlockPos rivetPos = buffer.readBlockPos();
        Action action = buffer.readEnum(Action.class);
        Amount amount = buffer.readEnum(Amount.class);
        int playerSlot = buffer.readVarInt();
        ItemKey key = buffer.readBoolean() ? ItemKey.read(buffer) : null;
        return new RivetCargoActionPayload(containerId, rivetPos, action, amount, playerSlot, key);
    }

    public enum Action {
        PICKUP_CARGO,
        PLACE_CARGO,
        PICKUP_PLAYER,
        PLACE_PLAYER
    }

    public enum Amount {
        ONE,
        STACK,
        ALL
    }
}
