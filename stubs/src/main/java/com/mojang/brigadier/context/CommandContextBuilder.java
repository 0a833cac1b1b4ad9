// Stand-in for Brigadier's com.mojang.brigadier.context.CommandContextBuilder (context gathered while parsing).
package com.mojang.brigadier.context;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.tree.CommandNode;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Unlike Brigadier's builder, this one keeps no dispatcher, no child context for redirects, and no
 * modifier or fork.
 */
public class CommandContextBuilder<S> {
    private final S source;
    private final CommandNode<S> rootNode;
    private final Map<String, ParsedArgument<S, ?>> arguments = new LinkedHashMap<>();
    private final List<ParsedCommandNode<S>> nodes = new ArrayList<>();
    private Command<S> command;
    private StringRange range;

    public CommandContextBuilder(S source, CommandNode<S> rootNode, int start) {
        this.source = source;
        this.rootNode = rootNode;
        this.range = StringRange.at(start);
    }

    public S getSource() {
        return source;
    }

    public CommandContextBuilder<S> withArgument(String name, ParsedArgument<S, ?> argument) {
        arguments.put(name, argument);
        return this;
    }

    public CommandContextBuilder<S> withCommand(Command<S> command) {
        this.command = command;
        return this;
    }

    public CommandContextBuilder<S> withNode(CommandNode<S> node, StringRange nodeRange) {
        nodes.add(new ParsedCommandNode<>(node, nodeRange));
        range = StringRange.encompassing(range, nodeRange);
        return this;
    }

    public StringRange getRange() {
        return range;
    }

    public CommandContextBuilder<S> copy() {
        CommandContextBuilder<S> copy = new CommandContextBuilder<>(source, rootNode, range.getStart());
        copy.arguments.putAll(arguments);
        copy.nodes.addAll(nodes);
        copy.command = command;
        copy.range = range;
        return copy;
    }

    public CommandContext<S> build(String input) {
        return new CommandContext<>(source, input, Map.copyOf(arguments), command);
    }

    /**
     * The node whose children complete the text at the cursor: with the cursor inside or at the end
     * of a parsed node, that node's parent and start; past the last node, that node, one space on.
     */
    public SuggestionContext<S> findSuggestionContext(int cursor) {
        CommandNode<S> parent = rootNode;
        int start = range.getStart();
        // A cursor before the range start falls to the first node here, while Brigadier throws
        // IllegalStateException for it.
        for (ParsedCommandNode<S> parsed : nodes) {
            if (cursor <= parsed.range().getEnd()) {
                return new SuggestionContext<>(parent, parsed.range().getStart());
            }
            parent = parsed.node();
            start = parsed.range().getEnd() + 1;
        }
        return new SuggestionContext<>(parent, start);
    }
}
