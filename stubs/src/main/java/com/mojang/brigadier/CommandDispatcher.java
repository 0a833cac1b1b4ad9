// Stand-in for Brigadier's com.mojang.brigadier.CommandDispatcher (command tree, parser, executor).
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.context.CommandContextBuilder;
import com.mojang.brigadier.context.SuggestionContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;
import com.mojang.brigadier.tree.RootCommandNode;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

public class CommandDispatcher<S> {
    private static final SimpleCommandExceptionType UNKNOWN_COMMAND =
            new SimpleCommandExceptionType(new LiteralMessage("Unknown or incomplete command, see below for error"));
    private static final SimpleCommandExceptionType UNKNOWN_ARGUMENT =
            new SimpleCommandExceptionType(new LiteralMessage("Incorrect argument for command"));
    private static final SimpleCommandExceptionType EXPECTED_SEPARATOR =
            new SimpleCommandExceptionType(new LiteralMessage("Expected whitespace to end one argument, but found trailing data"));

    private final RootCommandNode<S> root = new RootCommandNode<>();

    // A second registration under the same literal merges into the first one's tree.
    public LiteralCommandNode<S> register(LiteralArgumentBuilder<S> command) {
        LiteralCommandNode<S> node = command.build();
        root.addChild(node);
        return node;
    }

    public ParseResults<S> parse(String command, S source) {
        return parse(new StringReader(command), source);
    }

    public ParseResults<S> parse(StringReader command, S source) {
        return parseNodes(root, command, new CommandContextBuilder<>(source, root, command.getCursor()));
    }

    /**
     * Tries every child the source may use at the reader's position; a child that parses and has
     * more input after a single space goes on to its own children. Of the ways found, the one
     * that read the whole line without errors wins.
     */
    private ParseResults<S> parseNodes(CommandNode<S> node, StringReader originalReader, CommandContextBuilder<S> contextSoFar) {
        S source = contextSoFar.getSource();
        Map<CommandNode<S>, CommandSyntaxException> errors = new LinkedHashMap<>();
        List<ParseResults<S>> potentials = new ArrayList<>();
        for (CommandNode<S> child : node.getRelevantNodes(originalReader)) {
            if (!child.canUse(source)) {
                continue;
            }
            CommandContextBuilder<S> context = contextSoFar.copy();
            StringReader reader = new StringReader(originalReader);
            try {
                // A RuntimeException thrown while a child parses escapes from this stub, whereas
                // Brigadier turns it into a CommandSyntaxException for the dispatcher.
                child.parse(reader, context);
                if (reader.canRead() && reader.peek() != ' ') {
                    throw EXPECTED_SEPARATOR.createWithContext(reader);
                }
            } catch (CommandSyntaxException exception) {
                errors.put(child, exception);
                continue;
            }
            context.withCommand(child.getCommand());
            // Brigadier asks for only one more character when the child redirects and then goes on
            // at the redirect target, but this stub has no redirects and always needs two.
            if (reader.canRead(2)) {
                reader.skip();
                potentials.add(parseNodes(child, reader, context));
            } else {
                potentials.add(new ParseResults<>(context, reader, Map.of()));
            }
        }
        if (potentials.isEmpty()) {
            return new ParseResults<>(contextSoFar, originalReader, errors);
        }
        potentials.sort(Comparator
                .comparing((ParseResults<S> result) -> result.getReader().canRead())
                .thenComparing(result -> !result.getExceptions().isEmpty()));
        return potentials.getFirst();
    }

    public int execute(ParseResults<S> parse) throws CommandSyntaxException {
        if (parse.getReader().canRead()) {
            if (parse.getExceptions().size() == 1) {
                throw parse.getExceptions().values().iterator().next();
            }
            if (parse.getContext().getRange().isEmpty()) {
                throw UNKNOWN_COMMAND.createWithContext(parse.getReader());
            }
            throw UNKNOWN_ARGUMENT.createWithContext(parse.getReader());
        }
        CommandContext<S> context = parse.getContext().build(parse.getReader().getString());
        if (context.getCommand() == null) {
            throw UNKNOWN_COMMAND.createWithContext(parse.getReader());
        }
        // The one command found runs directly, without Brigadier's redirects, forks or result
        // consumer.
        return context.getCommand().run(context);
    }

    public CompletableFuture<Suggestions> getCompletionSuggestions(ParseResults<S> parse) {
        return getCompletionSuggestions(parse, parse.getReader().getTotalLength());
    }

    // Asks each usable child of the node before the cursor for completions of the text typed so far.
    public CompletableFuture<Suggestions> getCompletionSuggestions(ParseResults<S> parse, int cursor) {
        CommandContextBuilder<S> context = parse.getContext();
        SuggestionContext<S> before = context.findSuggestionContext(cursor);
        String fullInput = parse.getReader().getString();
        String typed = fullInput.substring(0, cursor);
        int start = Math.min(before.startPos(), cursor);
        List<Suggestions> found = new ArrayList<>();
        for (CommandNode<S> child : before.parent().getChildren()) {
            if (!child.canUse(context.getSource())) {
                continue;
            }
            try {
                // Each child's suggestion future is joined at once here, while Brigadier waits for
                // all of them together before it merges them.
                found.add(child.listSuggestions(context.build(typed), new SuggestionsBuilder(typed, start)).join());
            } catch (CommandSyntaxException ignored) {
                // A child that cannot suggest here adds nothing.
            }
        }
        return CompletableFuture.completedFuture(Suggestions.merge(fullInput, found));
    }
}
