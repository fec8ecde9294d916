// Stand-in for Minecraft's Commands: the server's command dispatcher, running typed lines and reporting errors as the game does.
package net.minecraft.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.List;

import net.minecraft.network.chat.Component;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Commands {
    private static final Logger LOGGER = LoggerFactory.getLogger("Commands");
    /** Operators: permission level 2 and up. */
    public static final PermissionCheck LEVEL_GAMEMASTERS = permissions -> permissions.level() >= 2;

    /** Which kind of server the commands are registered for. */
    public enum CommandSelection { ALL, DEDICATED, INTEGRATED }

    private final CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();

    public static LiteralArgumentBuilder<CommandSourceStack> literal(String name) {
        return LiteralArgumentBuilder.literal(name);
    }

    public static <T> RequiredArgumentBuilder<CommandSourceStack, T> argument(String name, ArgumentType<T> type) {
        return RequiredArgumentBuilder.argument(name, type);
    }

    public CommandDispatcher<CommandSourceStack> getDispatcher() { return dispatcher; }

    /** Runs a typed line (the leading "/" optional); errors go to the source, a bad line with where it went wrong. */
    public void performPrefixedCommand(CommandSourceStack source, String line) {
        String command = line.startsWith("/") ? line.substring(1) : line;
        try {
            dispatcher.execute(command, source);
        } catch (CommandSyntaxException e) {
            source.sendFailure(Component.literal(e.getRawMessage().getString()));
            if (e.getInput() != null) source.sendFailure(Component.literal(context(e.getInput(), e.getCursor())));
        } catch (RuntimeException e) {
            LOGGER.error("Command exception: /{}", command, e);
            source.sendFailure(Component.literal("An unexpected error occurred trying to execute that command"));
        }
    }

    /** What tab completion shows for a partial line (the leading "/" optional). */
    public List<String> complete(CommandSourceStack source, String partialLine) {
        String command = partialLine.startsWith("/") ? partialLine.substring(1) : partialLine;
        return dispatcher.getCompletionSuggestions(command, source).join().getList();
    }

    /** The game's pointer line: up to ten characters before the error, the rest of the line, then "<--[HERE]". */
    private static String context(String input, int cursor) {
        int at = Math.min(input.length(), cursor);
        return (at > 10 ? "..." : "") + input.substring(Math.max(0, at - 10)) + "<--[HERE]";
    }
}
