// Stand-in for Minecraft's net.minecraft.nbt.NbtAccounter (limits on reading NBT: here, nesting depth).
package net.minecraft.nbt;

public class NbtAccounter {
    private final int maxDepth;
    private int depth;

    private NbtAccounter(int maxDepth) {
        this.maxDepth = maxDepth;
    }

    // No size limit; nesting stops at Tag.MAX_DEPTH like the game's.
    public static NbtAccounter unlimitedHeap() {
        return new NbtAccounter(Tag.MAX_DEPTH);
    }

    public void pushDepth() {
        if (++depth > maxDepth) {
            throw new IllegalStateException("Tried to read NBT tag with too high complexity, depth > " + maxDepth);
        }
    }

    public void popDepth() {
        depth--;
    }
}
