// Stand-in for Numismatics' bank (dev.ithundxr.createnumismatics.content.backend): the accounts of the open world,
// kept as saved data of its overworld, so balances come back after quitting and starting again.
package dev.ithundxr.createnumismatics.content.backend;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;

public class GlobalBankManager {
    private static final String DATA_NAME = "numismatics_bank";

    public BankAccount getOrCreateAccount(UUID id, BankAccount.Type type) {
        Accounts accounts = accounts();
        BankAccount account = accounts.byId.get(id);
        if (account == null) {
            account = new BankAccount(id, type, 0, accounts::setDirty);
            accounts.byId.put(id, account);
            accounts.setDirty();
        }
        return account;
    }

    private static Accounts accounts() {
        MinecraftServer server = MinecraftServer.current();
        if (server == null) {
            throw new IllegalStateException("The bank is only open while a world is");
        }
        return server.overworld().getDataStorage().computeIfAbsent(new SavedData.Factory<>(Accounts::new, Accounts::load), DATA_NAME);
    }

    private static final class Accounts extends SavedData {
        private final Map<UUID, BankAccount> byId = new LinkedHashMap<>();

        @Override
        public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
            ListTag list = new ListTag();
            byId.values().forEach(account -> list.add(account.save()));
            tag.put("accounts", list);
            return tag;
        }

        private static Accounts load(CompoundTag tag, HolderLookup.Provider registries) {
            Accounts accounts = new Accounts();
            ListTag list = tag.getList("accounts", Tag.TAG_COMPOUND);
            for (int i = 0; i < list.size(); i++) {
                CompoundTag entry = list.getCompound(i);
                UUID id = entry.getUUID("id");
                accounts.byId.put(id, new BankAccount(id, BankAccount.Type.valueOf(entry.getString("type")), entry.getInt("balance"),
                        accounts::setDirty));
            }
            return accounts;
        }
    }
}
