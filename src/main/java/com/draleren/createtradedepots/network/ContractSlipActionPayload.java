/*
 * Packs a contract UUID and one of the slip actions into a custom packet under the
 * contract_slip_action type id. Write and read keep the order UUID, then action.
 */
package com.draleren.createtradedepots.network;

import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record ContractSlipActionPayload(UUID contractId, Action action) implements CustomPacketPayload {
    public static final CustomPacketPayload.Type<ContractSlipActionPayload> TYPE = new CustomPacketPayload.Type<>(
            ResourceLocation.fromNamespaceAndPath("create_trade_depots", "contract_slip_action"));
    public static final StreamCodec<RegistryFriendlyByteBuf, ContractSlipActionPayload> STREAM_CODEC = StreamCodec
            .of(ContractSlipActionPayload::write, ContractSlipActionPayload::read);

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    private static void write(RegistryFriendlyByteBuf buffer, ContractSlipActionPayload payload) {
        buffer.writeUUID(payload.contractId);
        // writeEnum sends the constant's ordinal as a varint, so the order of the constants in
        // Action is part of the wire format.
        buffer.writeEnum(payload.action);
    }

    private static ContractSlipActionPayload read(RegistryFriendlyByteBuf buffer) {
        return new ContractSlipActionPayload(buffer.readUUID(), buffer.readEnum(Action.class));
    }

    /**
     * Reordering or inserting constants changes which action a given ordinal decodes to on the
     * receiving side.
     */
    public enum Action {
        SUBMIT,
        FORFEIT,
        REPRINT_MAP
    }
}
