// Stand-in for Numismatics' dev.ithundxr.createnumismatics.content.backend.Coin: the coins and their worth in spurs.
package dev.ithundxr.createnumismatics.content.backend;

import java.util.Locale;

public enum Coin {
    SPUR(1),
    BEVEL(8),
    SPROCKET(16),
    COG(64),
    CROWN(512),
    SUN(4096);

    /** Worth in spurs. */
    public final int value;

    Coin(int value) {
        this.value = value;
    }

    /** The coin's name for that many coins, without the count: "spur" for one, "spurs" for any other amount. */
    public String getName(int amount) {
        String name = name().toLowerCase(Locale.ROOT);
        return amount == 1 ? name : name + "s";
    }
}
