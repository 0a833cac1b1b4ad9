// Stand-in for Brigadier's com.mojang.brigadier.context.ParsedCommandNode (a node matched by parsing and its range).
package com.mojang.brigadier.context;

import com.mojang.brigadier.tree.CommandNode;

public record ParsedCommandNode<S>(CommandNode<S> node, StringRange range) {
}
