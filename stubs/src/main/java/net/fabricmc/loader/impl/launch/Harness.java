// Part of the Fabric-loader stand-in: a dedicated server's start, its console lines and its stop; the console and the tests share it.
package net.fabricmc.loader.impl.launch;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.message.v1.ServerMessageEvents;
import net.fabricmc.fabric.api.networking.v1.PacketSender;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.PlayerChatMessage;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.GameType;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class Harness {
    private static final Logger LOGGER = LoggerFactory.getLogger("Server");

    /** What one kind of console line does; `player` is null for lines that do not start with a player name. */
    @FunctionalInterface
    interface Action {
        void run(ServerPlayer player, Words words);
    }

    private record Line(String usage, Action action) {}

    private final MinecraftServer server;
    private final Map<String, Line> consoleLines = new LinkedHashMap<>();
    private final Map<String, Line> playerLines = new LinkedHashMap<>();
    private boolean stopped;

    /**
     * Boots like a dedicated server with the mods: initializes every `main` entrypoint, creates the server, lets the mods
     * register their commands, then reports the server started.
     */
    public static Harness start(Path gameDir) {
        if (!MixinAgent.started) LOGGER.warn("Started without -javaagent: the mods' mixins are not applied");
        FabricLoader.getInstance().setGameDir(gameDir);
        Event.unregisterAll();
        for (ModMetadata mod : ModMetadata.all()) {
            for (String entrypoint : mod.mainEntrypoints()) {
                try {
                    ((ModInitializer) Class.forName(entrypoint).getDeclaredConstructor().newInstance()).onInitialize();
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException("Cannot create entrypoint " + entrypoint + " of mod " + mod.id(), e);
                }
            }
        }
        MinecraftServer server = new MinecraftServer(gameDir);
        // The mod never reads the build context, and the stand-in commands need none.
        CommandRegistrationCallback.EVENT.invoker().register(server.getCommands().getDispatcher(), null, Commands.CommandSelection.DEDICATED);
        ServerLifecycleEvents.SERVER_STARTED.invoker().onServerStarted(server);
        LOGGER.info("Server started in {}", gameDir.toAbsolutePath());
        return new Harness(server);
    }

    private Harness(MinecraftServer server) {
        this.server = server;
        console("join", "join <player> [op]", this::join);
        console("leave", "leave <player>", (p, words) -> leave(online(words.next()), words));
        console("tick", "tick [<n>]", this::tick);
        console("stop", "stop", (p, words) -> {
            words.end();
            stop();
        });
        player("pos", "<player> pos <x> <y> <z> [<yaw> <pitch>]", this::pos);
        player("sneak", "<player> sneak on|off", (p, words) -> {
            boolean on = words.nextOnOff();
            words.end();
            p.setShiftKeyDown(on);
        });
        player("creative", "<player> creative on|off", (p, words) -> {
            boolean on = words.nextOnOff();
            words.end();
            p.setGameMode(on ? GameType.CREATIVE : GameType.SURVIVAL);
        });
        player("say", "<player> say <text>", this::say);
        player("complete", "<player> complete <partial command>", this::complete);
        WorldLines.register(this);
        ScreenLines.register(this);
    }

    /** Adds a line that starts with `verb`. */
    void console(String verb, String usage, Action action) {
        consoleLines.put(verb, new Line(usage, action));
    }

    /** Adds a line of the form `<player> verb ...`. */
    void player(String verb, String usage, Action action) {
        playerLines.put(verb, new Line(usage, action));
    }

    public MinecraftServer server() {
        return server;
    }

    public boolean isStopped() {
        return stopped;
    }

    /** Runs one console line. */
    public void line(String text) {
        if (stopped) {
            Output.print("The server has stopped");
            return;
        }
        Words words = new Words(text);
        if (!words.hasNext() || words.peek().startsWith("#")) return;
        if (words.peek().startsWith("/")) {
            server.getCommands().performPrefixedCommand(new CommandSourceStack(server, null), words.rest().strip());
            return;
        }
        String first = words.next();
        Line line = consoleLines.get(first);
        if (line != null) {
            run(line, null, words);
            return;
        }
        boolean command = words.hasNext() && words.peek().startsWith("/");
        line = command || !words.hasNext() ? null : playerLines.get(words.next());
        if (!command && line == null) {
            Output.print("Unknown line: " + text.strip() + " (lines: " + usages() + ")");
            return;
        }
        ServerPlayer player = server.getPlayerList().getPlayerByName(first);
        if (player == null) {
            Output.print("No player named " + first + " is online");
        } else if (command) {
            server.getCommands().performPrefixedCommand(player.createCommandSourceStack(), words.rest().strip());
        } else {
            run(line, player, words);
        }
    }

    /** Fires SERVER_STOPPING once; later lines are refused. */
    public void stop() {
        if (stopped) return;
        stopped = true;
        ServerLifecycleEvents.SERVER_STOPPING.invoker().onServerStopping(server);
        server.saveBlocks();
        server.saveEntities();
        LOGGER.info("Server stopped");
    }

    private void run(Line line, ServerPlayer player, Words words) {
        try {
            line.action().run(player, words);
        } catch (UsageException e) {
            Output.print(e.getMessage() != null ? e.getMessage() : "Usage: " + line.usage());
        }
    }

    private String usages() {
        List<String> all = new ArrayList<>(List.of("/<command>", "<player> /<command>"));
        consoleLines.values().forEach(line -> all.add(line.usage()));
        playerLines.values().forEach(line -> all.add(line.usage()));
        return String.join(" | ", all);
    }

    /** An online player, or a usage message naming the missing one. */
    ServerPlayer online(String name) {
        ServerPlayer player = server.getPlayerList().getPlayerByName(name);
        if (player == null) throw new UsageException("No player named " + name + " is online");
        return player;
    }

    // --- The lines ----------------------------------------------------------

    private void join(ServerPlayer unused, Words words) {
        String name = words.next();
        boolean op = words.hasNext();
        if (op && !words.next().equals("op")) throw new UsageException(null);
        words.end();
        if (server.getPlayerList().getPlayerByName(name) != null) throw new UsageException(name + " is already online");
        // Offline-mode id: the same name always gets the same UUID, so a player who comes back is recognised.
        UUID uuid = WorldLines.account(name);
        ServerPlayer player = new ServerPlayer(server, server.overworld(), name, uuid);
        if (op) player.setPermissionLevel(4);
        // A player joins at the world spawn: on the grass of the flat overworld, facing south.
        player.snapTo(0.5, 64.0, 0.5, 0.0F, 0.0F);
        server.getPlayerList().add(player);
        ServerPlayConnectionEvents.JOIN.invoker().onPlayReady(player.connection, new PacketSender() {}, server);
    }

    private void leave(ServerPlayer player, Words words) {
        words.end();
        ServerPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(player.connection, server);
        // A leaving client's open screen closes with it.
        player.closeContainer();
        server.getPlayerList().remove(player);
    }

    private void tick(ServerPlayer unused, Words words) {
        int ticks = words.hasNext() ? words.nextInt() : 1;
        words.end();
        if (ticks < 1) throw new UsageException(null);
        // A tick's worth of real time (50 ms) for work the mods hand back from other threads, such as a log read.
        server.waitForTasks(50);
        for (int i = 0; i < ticks; i++) {
            server.tickServer();
            ServerTickEvents.END_SERVER_TICK.invoker().onEndTick(server);
        }
    }

    private void pos(ServerPlayer player, Words words) {
        double x = words.nextDouble(), y = words.nextDouble(), z = words.nextDouble();
        float yaw = player.getYRot(), pitch = player.getXRot();
        if (words.hasNext()) {
            yaw = (float) words.nextDouble();
            pitch = (float) words.nextDouble();
        }
        words.end();
        player.snapTo(x, y, z, yaw, pitch);
    }

    private void say(ServerPlayer player, Words words) {
        String text = words.rest().strip();
        if (text.isEmpty()) throw new UsageException(null);
        if (!ServerMessageEvents.ALLOW_CHAT_MESSAGE.invoker().allowChatMessage(PlayerChatMessage.system(text), player, null)) return;
        Component shown = Component.literal("<" + player.getName().getString() + "> " + text);
        for (ServerPlayer receiver : server.getPlayerList().getPlayers()) receiver.sendSystemMessage(shown);
    }

    /** Prints what tab completion would offer; a trailing space asks for the next word. */
    private void complete(ServerPlayer player, Words words) {
        List<String> suggestions = server.getCommands().complete(player.createCommandSourceStack(), words.rest());
        Output.print(player.getName().getString() + " complete", suggestions.isEmpty() ? "(no suggestions)" : String.join(" ", suggestions));
    }

    // --- Reading a line -----------------------------------------------------

    /** Thrown while reading a line: prints its message, or the line's usage when it has none. */
    static final class UsageException extends RuntimeException {
        UsageException(String message) {
            super(message, null, false, false);
        }
    }

    /** The words of a line, read left to right; `rest()` keeps the remaining text as typed. */
    static final class Words {
        private final String text;
        private int index;

        Words(String text) {
            this.text = text;
        }

        private void skipSpaces() {
            while (index < text.length() && Character.isWhitespace(text.charAt(index))) index++;
        }

        boolean hasNext() {
            skipSpaces();
            return index < text.length();
        }

        String peek() {
            int start = index;
            String word = next();
            index = start;
            return word;
        }

        String next() {
            if (!hasNext()) throw new UsageException(null);
            int start = index;
            while (index < text.length() && !Character.isWhitespace(text.charAt(index))) index++;
            return text.substring(start, index);
        }

        int nextInt() {
            try {
                return Integer.parseInt(next());
            } catch (NumberFormatException e) {
                throw new UsageException(null);
            }
        }

        double nextDouble() {
            try {
                return Double.parseDouble(next());
            } catch (NumberFormatException e) {
                throw new UsageException(null);
            }
        }

        boolean nextOnOff() {
            return switch (next()) {
                case "on" -> true;
                case "off" -> false;
                default -> throw new UsageException(null);
            };
        }

        /** The rest of the line after the separating spaces, trailing spaces kept. */
        String rest() {
            skipSpaces();
            String rest = text.substring(index);
            index = text.length();
            return rest;
        }

        void end() {
            if (hasNext()) throw new UsageException(null);
        }
    }
}
