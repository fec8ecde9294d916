// Stand-in for Minecraft's MinecraftServer: one overworld, the players, the commands, the tick counter and the task queue.
package net.minecraft.server;

import com.mojang.datafixers.DataFixer;
import com.mojang.datafixers.NoOpDataFixer;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.commands.Commands;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.LevelResource;

public class MinecraftServer {
    private final Path gameDir;
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final PlayerList playerList = new PlayerList();
    private final Commands commands = new Commands();
    private final RegistryAccess registryAccess = new RegistryAccess();
    private final DataFixer fixerUpper = new NoOpDataFixer();
    private final List<Runnable> tasks = new ArrayList<>();
    private int tickCount;

    /** Creates the world folder, {@code <game dir>/world}, if it is not there yet. */
    public MinecraftServer(Path gameDir) {
        this.gameDir = gameDir;
        try {
            Files.createDirectories(getWorldPath(LevelResource.ROOT));
        } catch (IOException e) {
            throw new UncheckedIOException("Cannot create the world folder in " + gameDir, e);
        }
        levels.put(Level.OVERWORLD, new ServerLevel(this, Level.OVERWORLD));
    }

    public Path getGameDir() {
        return gameDir;
    }

    /** A path in the world folder, {@code <game dir>/world/<resource>}. */
    public Path getWorldPath(LevelResource resource) {
        return gameDir.resolve("world").resolve(resource.getId()).normalize();
    }

    public ServerLevel overworld() {
        return levels.get(Level.OVERWORLD);
    }

    /** Null for a dimension this server does not have. */
    public ServerLevel getLevel(ResourceKey<Level> dimension) {
        return levels.get(dimension);
    }

    public PlayerList getPlayerList() {
        return playerList;
    }

    public String[] getPlayerNames() {
        return playerList.getPlayers().stream().map(p -> p.getName().getString()).toArray(String[]::new);
    }

    public Commands getCommands() {
        return commands;
    }

    public RegistryAccess registryAccess() {
        return registryAccess;
    }

    public DataFixer getFixerUpper() {
        return fixerUpper;
    }

    public int getTickCount() {
        return tickCount;
    }

    /** Queues a task for the start of the next tick. */
    public void execute(Runnable task) {
        tasks.add(task);
    }

    /** One tick: the counter goes up, the queued tasks run (tasks they queue wait for the next tick), then each level ticks. */
    public void tickServer() {
        tickCount++;
        List<Runnable> due = List.copyOf(tasks);
        tasks.clear();
        due.forEach(Runnable::run);
        levels.values().forEach(ServerLevel::tick);
    }
}
