/*
 * Wraps a container id and a ContractSlipMenu.Data snapshot as a custom packet under the
 * contract_slip_sync type id. The id is written as a varint and the data encodes itself, so
 * Data.read must consume exactly what Data.write produced for the buffer to stay aligned.
 */
package com.draleren.createtradedepots.network;

import com.draleren.createtradedepots.contract.ContractSlipMenu;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record ContractSlipSyncPayload(int containerId, ContractSlipMenu.Data data)
        implements CustomPacketPayload {
    public static final CustomPacketPayload.Type<ContractSlipSyncPayload> TYPE = new CustomPacketPayload.Type<>(
            ResourceLocation.fromNamespaceAndPath("create_trade_depots", "contract_slip_sync"));
    public static final StreamCodec<RegistryFriendlyByteBuf, ContractSlipSyncPayload> STREAM_CODEC = StreamCodec
            .of(ContractSlipSyncPayload::write, ContractSlipSyncPayload::read);

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    private static void write(RegistryFriendlyByteBuf buffer, ContractSlipSyncPayload payload) {
        // The container id lets the receiving side discard the snapshot when a different menu is
        // open.
        buffer.writeVarInt(payload.containerId);
        payload.data.write(buffer);
    }

    private static ContractSlipSyncPayload read(RegistryFriendlyByteBuf buffer) {
        return new ContractSlipSyncPayload(buffer.readVarInt(), ContractSlipMenu.Data.read(buffer));
    }
}
