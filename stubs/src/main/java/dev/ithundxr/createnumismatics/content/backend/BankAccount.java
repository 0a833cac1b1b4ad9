// Stand-in for Numismatics' dev.ithundxr.createnumismatics.content.backend.BankAccount: a balance in spurs.
package dev.ithundxr.createnumismatics.content.backend;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;

public class BankAccount {
    private final UUID id;
    private final Type type;
    private final Runnable onChange;
    private int balance;

    BankAccount(UUID id, Type type, int balance, Runnable onChange) {
        this.id = id;
        this.type = type;
        this.balance = balance;
        this.onChange = onChange;
    }

    public int getBalance() {
        return balance;
    }

    public void deposit(int amount) {
        if (amount < 0) {
            throw new IllegalArgumentException("Cannot deposit a negative amount: " + amount);
        }
        balance = Math.addExact(balance, amount);
        onChange.run();
    }

    /** Takes the amount; false (nothing taken) when the balance is short of it. */
    public boolean deduct(int amount) {
        if (amount < 0) {
            throw new IllegalArgumentException("Cannot deduct a negative amount: " + amount);
        }
        if (balance < amount) {
            return false;
        }
        balance -= amount;
        onChange.run();
        return true;
    }

    CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.putUUID("id", id);
        tag.putString("type", type.name());
        tag.putInt("balance", balance);
        return tag;
    }

    public enum Type {
        PLAYER
    }
}
