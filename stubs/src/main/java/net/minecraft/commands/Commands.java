// Stand-in for Minecraft's net.minecraft.commands.Commands (the server's command dispatcher and runner).
package net.minecraft.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.network.chat.MutableComponent;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Commands {
    private static final Logger LOGGER = LoggerFactory.getLogger(Commands.class);
    private static final int CONTEXT_AMOUNT = 10;

    private final CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();

    public Commands() {
    }

    public CommandDispatcher<CommandSourceStack> getDispatcher() {
        return dispatcher;
    }

    public static LiteralArgumentBuilder<CommandSourceStack> literal(String name) {
        return LiteralArgumentBuilder.literal(name);
    }

    public static <T> RequiredArgumentBuilder<CommandSourceStack, T> argument(String name, ArgumentType<T> type) {
        return RequiredArgumentBuilder.argument(name, type);
    }

    /**
     * Runs a command line (the leading "/" is optional) and returns its result, 0 on failure. A
     * syntax, permission or command error reaches the source as red failure text: the message,
     * then the line up to the error with the rest underlined and "<--[HERE]".
     */
    public int performPrefixedCommand(CommandSourceStack source, String commandLine) {
        String command = commandLine.startsWith("/") ? commandLine.substring(1) : commandLine;
        try {
            return dispatcher.execute(dispatcher.parse(command, source));
        } catch (CommandSyntaxException exception) {
            source.sendFailure(exception.getRawMessage() instanceof Component message
                    ? message : Component.literal(exception.getRawMessage().getString()));
            if (exception.getInput() != null && exception.getCursor() >= 0) {
                source.sendFailure(errorContext(exception.getInput(), exception.getCursor()));
            }
            return 0;
        } catch (RuntimeException exception) {
            LOGGER.error("Command exception: /{}", command, exception);
            String detail = exception.getMessage() == null ? exception.getClass().getName() : exception.getMessage();
            source.sendFailure(Component.literal("An unexpected error occurred trying to execute that command")
                    .withStyle(style -> style.withHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT, Component.literal(detail)))));
            return 0;
        }
    }

    private static Component errorContext(String input, int cursor) {
        int end = Math.min(input.length(), cursor);
        // Unlike the game's context text, this one has no click event that puts the command back
        // into the chat box.
        MutableComponent context = Component.empty().withStyle(ChatFormatting.GRAY);
        if (end > CONTEXT_AMOUNT) {
            context.append("...");
        }
        context.append(input.substring(Math.max(0, end - CONTEXT_AMOUNT), end));
        if (end < input.length()) {
            context.append(Component.literal(input.substring(end)).withStyle(ChatFormatting.RED, ChatFormatting.UNDERLINE));
        }
        return context.append(Component.literal("<--[HERE]").withStyle(ChatFormatting.RED, ChatFormatting.ITALIC));
    }
}
