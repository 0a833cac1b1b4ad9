// Stand-in for Minecraft's net.minecraft.commands.arguments.EntityArgument (a player given by name, @s or @p).
package net.minecraft.commands.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.DynamicCommandExceptionType;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;

import java.util.Locale;
import java.util.concurrent.CompletableFuture;

/** Parses to the typed text (a name or selector); the player is looked up when the command runs. */
public class EntityArgument implements ArgumentType<String> {
    private static final SimpleCommandExceptionType NO_PLAYERS_FOUND =
            new SimpleCommandExceptionType(Component.literal("No player was found"));
    private static final SimpleCommandExceptionType INVALID_NAME =
            new SimpleCommandExceptionType(Component.literal("Invalid name or UUID"));
    private static final DynamicCommandExceptionType UNKNOWN_SELECTOR =
            new DynamicCommandExceptionType(selector -> Component.literal("Unknown selector type '" + selector + "'"));

    private EntityArgument() {
    }

    public static EntityArgument player() {
        return new EntityArgument();
    }

    /**
     * "@s" is the source's own player, "@p" the online player nearest to the source's position;
     * anything else is an online player's name. None found: "No player was found".
     */
    public static ServerPlayer getPlayer(CommandContext<CommandSourceStack> context, String name) throws CommandSyntaxException {
        String text = context.getArgument(name, String.class);
        CommandSourceStack source = context.getSource();
        ServerPlayer found;
        if (text.equals("@s")) {
            found = source.getPlayer();
        } else if (text.equals("@p")) {
            found = nearestPlayer(source);
        } else {
            found = source.getServer().getPlayerList().getPlayerByName(text);
        }
        if (found == null) {
            throw NO_PLAYERS_FOUND.create();
        }
        return found;
    }

    private static ServerPlayer nearestPlayer(CommandSourceStack source) {
        Vec3 from = source.getPosition();
        ServerPlayer nearest = null;
        double nearestDistance = Double.MAX_VALUE;
        for (ServerPlayer player : source.getServer().getPlayerList().getPlayers()) {
            Vec3 at = player.position();
            double distance = (at.x - from.x) * (at.x - from.x) + (at.y - from.y) * (at.y - from.y) + (at.z - from.z) * (at.z - from.z);
            if (distance < nearestDistance) {
                nearest = player;
                nearestDistance = distance;
            }
        }
        return nearest;
    }

    @Override
    public String parse(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        if (reader.canRead() && reader.peek() == '@') {
            reader.skip();
            String selector = "@" + (reader.canRead() ? reader.read() : "");
            // Only @s and @p are accepted here, whereas the game's selector parser also takes @a,
            // @e, @r and bracketed options.
            if (!selector.equals("@s") && !selector.equals("@p")) {
                reader.setCursor(start);
                throw UNKNOWN_SELECTOR.createWithContext(reader, selector);
            }
            return selector;
        }
        while (reader.canRead() && reader.peek() != ' ') {
            reader.skip();
        }
        String name = reader.getString().substring(start, reader.getCursor());
        // Empty or over-long text fails at once here, whereas the game would then try to read it
        // as a UUID.
        if (name.isEmpty() || name.length() > 16) {
            reader.setCursor(start);
            throw INVALID_NAME.createWithContext(reader);
        }
        return name;
    }

    // Online players' names and the two selectors, those starting with what is typed.
    @Override
    public <S> CompletableFuture<Suggestions> listSuggestions(CommandContext<S> context, SuggestionsBuilder builder) {
        if (context.getSource() instanceof CommandSourceStack source) {
            for (ServerPlayer player : source.getServer().getPlayerList().getPlayers()) {
                String name = player.getGameProfile().getName();
                if (name.toLowerCase(Locale.ROOT).startsWith(builder.getRemainingLowerCase())) {
                    builder.suggest(name);
                }
            }
        }
        for (String selector : new String[] {"@p", "@s"}) {
            if (selector.startsWith(builder.getRemainingLowerCase())) {
                builder.suggest(selector);
            }
        }
        return builder.buildFuture();
    }
}
