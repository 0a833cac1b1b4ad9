// Stand-in for Minecraft's net.minecraft.nbt.NumericTag (common base of the number tags).
package net.minecraft.nbt;

public abstract class NumericTag implements Tag {
    public abstract Number getAsNumber();

    /**
     * These casts truncate toward zero, while the game's double and float tags floor, so -1.5
     * gives -2 there.
     */
    public long getAsLong() {
        return getAsNumber().longValue();
    }

    public int getAsInt() {
        return getAsNumber().intValue();
    }

    public short getAsShort() {
        return getAsNumber().shortValue();
    }

    public byte getAsByte() {
        return getAsNumber().byteValue();
    }

    public double getAsDouble() {
        return getAsNumber().doubleValue();
    }

    public float getAsFloat() {
        return getAsNumber().floatValue();
    }

    @Override
    public String toString() {
        return getAsString();
    }
}
