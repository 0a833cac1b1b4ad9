// Stand-in for NeoForge's net.neoforged.neoforge.common.ItemAbilities: the block-changing tool uses.
package net.neoforged.neoforge.common;

/**
 * Only three of NeoForge's item abilities are defined here.
 */
public final class ItemAbilities {
    public static final ItemAbility AXE_STRIP = new ItemAbility("axe_strip");
    public static final ItemAbility HOE_TILL = new ItemAbility("till");
    public static final ItemAbility SHOVEL_FLATTEN = new ItemAbility("shovel_flatten");

    private ItemAbilities() {
    }
}
