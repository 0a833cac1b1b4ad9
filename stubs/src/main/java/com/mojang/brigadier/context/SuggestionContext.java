// Stand-in for Brigadier's com.mojang.brigadier.context.SuggestionContext (node whose children complete at a position).
package com.mojang.brigadier.context;

import com.mojang.brigadier.tree.CommandNode;

public record SuggestionContext<S>(CommandNode<S> parent, int startPos) {
}
