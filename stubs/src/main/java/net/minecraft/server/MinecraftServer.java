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
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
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
        loadBlocks();
        loadEntities();
    }

    /** {@code world/entities.dat}: each level's saved entities. */
    private Path entitiesFile() {
        return getWorldPath(LevelResource.ROOT).resolve("entities.dat");
    }

    private void loadEntities() {
        Path file = entitiesFile();
        if (!Files.exists(file)) return;
        try {
            CompoundTag saved = NbtIo.readCompressed(file, NbtAccounter.unlimitedHeap());
            for (Map.Entry<ResourceKey<Level>, ServerLevel> level : levels.entrySet()) {
                if (saved.get(level.getKey().identifier().toString()) instanceof ListTag list) level.getValue().loadEntities(list);
            }
        } catch (IOException e) {
            throw new UncheckedIOException("Cannot read the world's entities from " + file, e);
        }
    }

    /** Writes every level's entities that are to be saved, as a server saves its world when it stops. */
    public void saveEntities() {
        CompoundTag saved = new CompoundTag();
        levels.forEach((key, level) -> saved.put(key.identifier().toString(), level.saveEntities()));
        try {
            NbtIo.writeCompressed(saved, entitiesFile());
        } catch (IOException e) {
            throw new UncheckedIOException("Cannot write the world's entities to " + entitiesFile(), e);
        }
    }

    /** {@code world/blocks.dat}: each level's changed blocks and their block entities (container contents, sign text). */
    private Path blocksFile() {
        return getWorldPath(LevelResource.ROOT).resolve("blocks.dat");
    }

    private void loadBlocks() {
        Path file = blocksFile();
        if (!Files.exists(file)) return;
        try {
            CompoundTag saved = NbtIo.readCompressed(file, NbtAccounter.unlimitedHeap());
            for (Map.Entry<ResourceKey<Level>, ServerLevel> level : levels.entrySet()) {
                if (saved.get(level.getKey().identifier().toString()) instanceof ListTag blocks) level.getValue().loadBlocks(blocks);
            }
        } catch (IOException e) {
            throw new UncheckedIOException("Cannot read the world's blocks from " + file, e);
        }
    }

    /** Writes every level's changed blocks, as a server saves its world when it stops. */
    public void saveBlocks() {
        CompoundTag saved = new CompoundTag();
        levels.forEach((key, level) -> saved.put(key.identifier().toString(), level.saveBlocks()));
        try {
            NbtIo.writeCompressed(saved, blocksFile());
        } catch (IOException e) {
            throw new UncheckedIOException("Cannot write the world's blocks to " + blocksFile(), e);
        }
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

    /** Queues a task for the start of the next tick; any thread may queue one. */
    public void execute(Runnable task) {
        synchronized (tasks) {
            tasks.add(task);
            tasks.notifyAll();
        }
    }

    /** Waits between ticks, as a server waits for its next tick's time: until a task is queued, at most {@code millis}. */
    public void waitForTasks(long millis) {
        long end = System.currentTimeMillis() + millis;
        synchronized (tasks) {
            for (long left = millis; tasks.isEmpty() && left > 0; left = end - System.currentTimeMillis()) {
                try {
                    tasks.wait(left);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return;
                }
            }
        }
    }

    /** One tick: the counter goes up, the queued tasks run (tasks they queue wait for the next tick), then each level ticks. */
    public void tickServer() {
        tickCount++;
        List<Runnable> due;
        synchronized (tasks) {
            due = List.copyOf(tasks);
            tasks.clear();
        }
        due.forEach(Runnable::run);
        levels.values().forEach(ServerLevel::tick);
    }
}
