// Stand-in for Minecraft's EntityArgument, for players only: an online player's name or a selector @s, @p, @a.
package net.minecraft.commands.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

public class EntityArgument implements ArgumentType<EntityArgument.Selector> {
    private final boolean single;

    private EntityArgument(boolean single) {
        this.single = single;
    }

    public static EntityArgument player() {
        return new EntityArgument(true);
    }

    public static EntityArgument players() {
        return new EntityArgument(false);
    }

    public static ServerPlayer getPlayer(CommandContext<CommandSourceStack> context, String name) throws CommandSyntaxException {
        return getPlayers(context, name).iterator().next();
    }

    public static Collection<ServerPlayer> getPlayers(CommandContext<CommandSourceStack> context, String name)
        throws CommandSyntaxException {
        List<ServerPlayer> found = context.getArgument(name, Selector.class).find(context.getSource());
        if (found.isEmpty()) throw new SimpleCommandExceptionType(Component.literal("No player was found")).create();
        return found;
    }

    /** What was typed: a player name, or a selector kind ('s', 'p' or 'a') with a null name. */
    public record Selector(String name, char kind) {
        List<ServerPlayer> find(CommandSourceStack source) {
            List<ServerPlayer> online = source.getServer().getPlayerList().getPlayers();
            if (name != null) {
                ServerPlayer player = source.getServer().getPlayerList().getPlayerByName(name);
                return player == null ? List.of() : List.of(player);
            }
            return switch (kind) {
                case 's' -> source.getPlayer() == null ? List.of() : List.of(source.getPlayer());
                case 'p' -> online.stream().min(Comparator.comparingDouble(p -> p.distanceToSqr(source.getPosition())))
                    .map(List::of).orElse(List.of());
                default -> new ArrayList<>(online);
            };
        }
    }

    @Override
    public Selector parse(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        if (reader.canRead() && reader.peek() == '@') {
            reader.skip();
            char kind = reader.canRead() ? reader.peek() : ' ';
            // Only @s, @p and @a are accepted, and nothing after the letter is read, unlike
            // Minecraft, which also takes other selector kinds and bracketed filters such as
            // @a[limit=1].
            if (kind != 's' && kind != 'p' && kind != 'a') {
                reader.setCursor(start);
                throw reader.error("Unknown selector type '@" + (kind == ' ' ? "" : kind) + "'");
            }
            if (single && kind == 'a') {
                reader.setCursor(start);
                throw reader.error("Only one player is allowed, but the provided selector allows more than one");
            }
            reader.skip();
            return new Selector(null, kind);
        }
        while (reader.canRead() && reader.peek() != ' ') reader.skip();
        if (reader.getCursor() == start) throw reader.error("Invalid name or UUID");
        return new Selector(reader.getString().substring(start, reader.getCursor()), ' ');
    }

    @Override
    public <S> CompletableFuture<Suggestions> listSuggestions(CommandContext<S> context, SuggestionsBuilder builder) {
        List<String> names = new ArrayList<>(List.of("@a", "@p", "@s"));
        if (single) names.remove("@a");
        if (context.getSource() instanceof CommandSourceStack source) names.addAll(List.of(source.getServer().getPlayerNames()));
        return SharedSuggestionProvider.suggest(names, builder);
    }
}
