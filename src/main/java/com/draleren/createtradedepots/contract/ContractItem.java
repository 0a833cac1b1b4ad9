/*
 * Defines the contract slip item, which carries a snapshot of a depot contract's fields in its
 * custom data and shows them as its name and lore. create and refresh write that snapshot from a
 * DepotContract, and contractId and depotId read the two ids back. Using a slip on the server
 * looks up the live contract by id, checks ownership and opens a ContractSlipMenu for it.
 */
package com.draleren.createtradedepots.contract;

import com.draleren.createtradedepots.integration.numismatics.NumismaticsPaymentHelper;
import com.draleren.createtradedepots.registry.ModBlocks;

import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.component.ItemLore;
import net.minecraft.world.level.Level;

public final class ContractItem extends Item {
    /**
     * Keys of the custom data tag that refresh writes; contractId and depotId read back only the
     * two UUID keys.
     */
    private static final String CONTRACT_ID = "contract_id";
    private static final String DEPOT_ID = "depot_id";
    private static final String CORP_ID = "corp_id";
    private static final String DEPOT_NAME = "depot_name";
    private static final String ITEM_ID = "item_id";
    private static final String REQUESTED = "requested";
    private static final String DELIVERED = "delivered";
    private static final String REWARD = "reward";
    private static final String REPUTATION = "reputation";
    private static final String STATE = "state";

    public ContractItem(Properties properties) {
        super(properties);
    }

    /**
     * Builds a new slip stack and fills it through refresh, so a fresh slip and an updated one
     * carry the same fields.
     */
    public static ItemStack create(DepotContract contract, String depotName) {
        ItemStack stack = new ItemStack(ModBlocks.CONTRACT_SLIP_ITEM.get());
        refresh(stack, contract, depotName);
        return stack;
    }

    public static void refresh(ItemStack stack, DepotContract contract, String depotName) {
        // A new tag is built on each call, so setting it replaces all earlier custom data on the
        // stack rather than merging into it.
        CompoundTag tag = new CompoundTag();
        tag.putUUID(CONTRACT_ID, contract.contractId());
        tag.putUUID(DEPOT_ID, contract.depotId());
        tag.putString(CORP_ID, contract.corpId().toString());
        tag.putString(DEPOT_NAME, depotName);
        tag.putString(ITEM_ID, contract.itemId().toString());
        tag.putInt(REQUESTED, contract.requestedCount());
        tag.putInt(DELIVERED, contract.deliveredCount());
        tag.putInt(REWARD, contract.rewardEstimate());
        tag.putInt(REPUTATION, contract.reputationEstimate());
        // Locale.ROOT keeps the lowercase state name the same on every server locale, e.g.
        // ACCEPTED becomes accepted.
        tag.putString(STATE, contract.state().name().toLowerCase(Locale.ROOT));
        stack.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
        // The name is the item's display name followed by x and the requested count, so a request
        // for 64 ends in x 64.
        stack.set(DataComponents.CUSTOM_NAME, Component.literal(itemDisplayName(contract.itemId()) + " x " + contract.requestedCount()));
        // Four lore lines: the depot name, delivered/requested progress such as 12/64, the reward
        // formatted by NumismaticsPaymentHelper together with the reputation, and the state.
        stack.set(DataComponents.LORE, new ItemLore(List.of(
                Component.literal("Depot: " + depotName),
                Component.literal("Request: " + contract.deliveredCount() + "/" + contract.requestedCount() + " " + itemDisplayName(contract.itemId())),
                Component.literal("Reward: " + NumismaticsPaymentHelper.formatAmount(contract.rewardEstimate()) + ", " + contract.reputationEstimate() + " rep"),
                Component.literal("State: " + contract.state().name().toLowerCase(Locale.ROOT))
        )));
    }

    /**
     * Returns empty for a stack without custom data or without a contract_id UUID, such as a blank
     * slip.
     */
    public static Optional<UUID> contractId(ItemStack stack) {
        CustomData data = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY);
        CompoundTag tag = data.copyTag();
        return tag.hasUUID(CONTRACT_ID) ? Optional.of(tag.getUUID(CONTRACT_ID)) : Optional.empty();
    }

    /**
     * Same lookup as contractId, for the depot_id key.
     */
    public static Optional<UUID> depotId(ItemStack stack) {
        CustomData data = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY);
        CompoundTag tag = data.copyTag();
        return tag.hasUUID(DEPOT_ID) ? Optional.of(tag.getUUID(DEPOT_ID)) : Optional.empty();
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        // The client reports success at once without acting; every check and the menu opening
        // happen on the server.
        if (level.isClientSide()) {
            return InteractionResultHolder.success(stack);
        }
        if (player instanceof ServerPlayer serverPlayer) {
            Optional<UUID> contractId = contractId(stack);
            if (contractId.isEmpty()) {
                serverPlayer.sendSystemMessage(Component.literal("This contract slip is blank."));
                return InteractionResultHolder.success(stack);
            }
            // The slip only holds a snapshot, so the live contract is fetched from
            // DepotContractManager by id and the menu shows its current state.
            Optional<DepotContract> foundContract = DepotContractManager.get(serverPlayer.getServer(), contractId.get());
            if (foundContract.isEmpty()) {
                serverPlayer.sendSystemMessage(Component.literal("This contract no longer exists."));
                // A slip whose contract is gone is consumed: one item is removed from the held
                // stack.
                stack.shrink(1);
                return InteractionResultHolder.success(stack);
            }
            DepotContract contract = foundContract.get();
            // A null owner lets any player open the slip; otherwise only the owning player's UUID
            // passes.
            if (contract.ownerPlayerId() != null && !serverPlayer.getUUID().equals(contract.ownerPlayerId())) {
                serverPlayer.sendSystemMessage(Component.literal("This contract belongs to another player."));
                return InteractionResultHolder.success(stack);
            }
            // The opening-data writer sends the contract snapshot to the client, where
            // ContractSlipMenu is built from that buffer.
            serverPlayer.openMenu(new MenuProvider() {
                @Override
                public Component getDisplayName() {
                    return Component.literal("Contract Slip");
                }

                @Override
                public AbstractContainerMenu createMenu(int containerId, Inventory inventory, Player ignored) {
                    return new ContractSlipMenu(containerId, inventory, contract);
                }
            }, buffer -> ContractSlipMenu.writeOpeningData(buffer, serverPlayer, contract));
            return InteractionResultHolder.success(stack);
        }
        // Reached only on the server side, for a player that is not a ServerPlayer.
        return InteractionResultHolder.pass(stack);
    }

    /**
     * Resolves the id through the item registry and uses the resulting stack's hover name as the
     * shown text.
     */
    private static String itemDisplayName(ResourceLocation itemId) {
        return new ItemStack(BuiltInRegistries.ITEM.get(itemId)).getHoverName().getString();
    }
}
