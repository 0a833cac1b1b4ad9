// Stand-in for NeoForge's net.neoforged.neoforge.common.ItemAbility (what a tool can do to a block).
package net.neoforged.neoforge.common;

public record ItemAbility(String name) {
}
