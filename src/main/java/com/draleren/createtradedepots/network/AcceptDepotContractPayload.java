/*
 * Carries a block position and a contract UUID as a custom packet under the accept_depot_contract
 * type id. The stream codec pairs write and read, which must keep the same field order: position
 * first, then UUID.
 */
package com.draleren.createtradedepots.network;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record AcceptDepotContractPayload(BlockPos interfacePos, UUID contractId) implements CustomPacketPayload {
    /**
     * This type id is what routes the payload to its registered handler, so it has to be identical
     * on both sides.
     */
    public static final CustomPacketPayload.Type<AcceptDepotContractPayload> TYPE = new CustomPacketPayload.Type<>(
            ResourceLocation.fromNamespaceAndPath("create_trade_depots", "accept_depot_contract"));
    public static final StreamCodec<RegistryFriendlyByteBuf, AcceptDepotContractPayload> STREAM_CODEC = StreamCodec
            .of(AcceptDepotContractPayload::write, AcceptDepotContractPayload::read);

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    private static void write(RegistryFriendlyByteBuf buffer, AcceptDepotContractPayload payload) {
        buffer.writeBlockPos(payload.interfacePos);
        buffer.writeUUID(payload.contractId);
    }

    private static AcceptDepotContractPayload read(RegistryFriendlyByteBuf buffer) {
        // Reads in the order write produced; swapping the two calls would misread the bytes.
        return new AcceptDepotContractPayload(buffer.readBlockPos(), buffer.readUUID());
    }
}
