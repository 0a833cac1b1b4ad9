/*
 * Pays players, charges them, reads their balances and formats amounts through the Numismatics
 * bank, reached entirely by reflection. Every account call goes through getOrCreatePlayerAccount,
 * which reads the static BANK and asks it for the player's PLAYER-type account. Reflection and
 * linkage failures are caught in each public path and turned into false, zero or a plain-text
 * amount plus a log line. Amounts are plain ints in whatever unit the bank's methods take.
 */
package com.draleren.createtradedepots.integration.numismatics;

import com.draleren.createtradedepots.CreateTradeDepots;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

// Talks to Numismatics through reflection so the mod works without it installed.
public final class NumismaticsPaymentHelper {
    private NumismaticsPaymentHelper() {
    }

    public static boolean payPlayer(ServerPlayer player, int amount) {
        // Zero or negative payments are refused with a chat message to the player instead of being
        // sent to the bank.
        if (amount <= 0) {
            player.sendSystemMessage(Component.literal("Create: Trade Depots payment amount must be positive."));
            return false;
        }

        if (depositToBankAccount(player, amount)) {
            return true;
        }

        // Reached only when the deposit failed; the amount is just logged, and false tells the
        // caller the player was not paid.
        CreateTradeDepots.LOGGER.info("Create: Trade Depots dev payment fallback: would pay {} Numismatics units to {} ({})",
                amount, player.getGameProfile().getName(), player.getUUID());
        return false;
    }

    public static String formatAmount(int amount) {
        if (amount <= 0) {
            return "0 coins";
        }

        try {
            Class<?> coinClass = Class.forName("dev.ithundxr.createnumismatics.content.backend.Coin");
            Method valuesMethod = coinClass.getMethod("values");
            Field valueField = coinClass.getField("value");
            Method getNameMethod = coinClass.getMethod("getName", int.class);

            // Keeps only coins with a positive value and sorts them largest first, so the loop
            // below breaks the amount down greedily.
            Object[] coins = (Object[]) valuesMethod.invoke(null);
            List<CoinValue> coinValues = new ArrayList<>();
            for (Object coin : coins) {
                int value = valueField.getInt(coin);
                if (value > 0) {
                    coinValues.add(new CoinValue(coin, value));
                }
            }
            coinValues.sort(Comparator.comparingInt(CoinValue::value).reversed());

            int remaining = amount;
            List<String> parts = new ArrayList<>();
            // With coin values 10 and 3 and an amount of 25: two 10-coins leave 5, then one 3-coin
            // leaves 2, and that leftover 2 does not appear in the text.
            for (CoinValue coinValue : coinValues) {
                int count = remaining / coinValue.value();
                if (count <= 0) {
                    continue;
                }
                remaining -= count * coinValue.value();
                parts.add(count + " " + getNameMethod.invoke(coinValue.coin(), count));
            }

            // If the amount is smaller than every coin, no part is produced and the method falls
            // through to the plain "money" text.
            if (!parts.isEmpty()) {
                return String.join(", ", parts);
            }
        } catch (ReflectiveOperationException | LinkageError exception) {
            CreateTradeDepots.LOGGER.debug("Could not format Numismatics coin amount {}; using fallback.", amount, exception);
        }

        return amount + " money";
    }

    public static int getPlayerBalanceSpurs(ServerPlayer player) {
        try {
            Object account = getOrCreatePlayerAccount(player);
            Method getBalance = account.getClass().getMethod("getBalance");
            // A negative balance is reported as zero.
            return Math.max(0, (Integer) getBalance.invoke(account));
        } catch (ReflectiveOperationException | LinkageError exception) {
            CreateTradeDepots.LOGGER.debug("Create: Trade Depots could not read Numismatics balance for {} ({}); using zero.",
                    player.getGameProfile().getName(), player.getUUID(), exception);
            return 0;
        }
    }

    public static boolean chargePlayer(ServerPlayer player, int amount) {
        // A zero or negative charge counts as success and never touches the account.
        if (amount <= 0) {
            return true;
        }

        try {
            Object account = getOrCreatePlayerAccount(player);
            Method deduct = account.getClass().getMethod("deduct", int.class);
            // The Boolean from deduct is passed straight back, so the caller sees the bank's own
            // answer.
            return (Boolean) deduct.invoke(account, amount);
        } catch (ReflectiveOperationException | LinkageError exception) {
            CreateTradeDepots.LOGGER.warn("Create: Trade Depots could not charge {} Numismatics units from {} ({}).",
                    amount, player.getGameProfile().getName(), player.getUUID(), exception);
            return false;
        }
    }

    private static boolean depositToBankAccount(ServerPlayer player, int amount) {
        try {
            Object account = getOrCreatePlayerAccount(player);
            Method deposit = account.getClass().getMethod("deposit", int.class);
            // Any return value of deposit is ignored; reaching the next line counts as success.
            deposit.invoke(account, amount);
            return true;
        } catch (ReflectiveOperationException | LinkageError exception) {
            CreateTradeDepots.LOGGER.warn("Create: Trade Depots could not deposit {} Numismatics units to {} ({}); using dev fallback.",
                    amount, player.getGameProfile().getName(), player.getUUID(), exception);
            return false;
        }
    }

    private static Object getOrCreatePlayerAccount(ServerPlayer player) throws ReflectiveOperationException {
        Class<?> numismaticsClass = Class.forName("dev.ithundxr.createnumismatics.Numismatics");
        Field bankField = numismaticsClass.getField("BANK");
        Object bank = bankField.get(null);

        Class<?> accountTypeClass = Class.forName("dev.ithundxr.createnumismatics.content.backend.BankAccount$Type");
        // Resolves the PLAYER constant by name, because the enum class is only known at run time.
        Object playerAccountType = Enum.valueOf(accountTypeClass.asSubclass(Enum.class), "PLAYER");

        Method getOrCreateAccount = bank.getClass().getMethod("getOrCreateAccount", UUID.class, accountTypeClass);
        return getOrCreateAccount.invoke(bank, player.getUUID(), playerAccountType);
    }

    /**
     * Pairs a coin constant with its value, so the coins can be sorted and the constant still
     * passed back to getName.
     */
    private record CoinValue(Object coin, int value) {
    }
}
